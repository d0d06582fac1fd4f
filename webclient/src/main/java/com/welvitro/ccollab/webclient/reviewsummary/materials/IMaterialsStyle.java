/*
 * Gives the CSS class names the materials panel applies to its upload controls, images, captions
 * and URL input.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials;

import com.google.gwt.resources.client.CssResource;

public interface IMaterialsStyle extends CssResource {
    String uploadUrl();

    String uploadFile();

    String uploadChangelist();

    String image();

    String caption();

    String inputUrl();
}
