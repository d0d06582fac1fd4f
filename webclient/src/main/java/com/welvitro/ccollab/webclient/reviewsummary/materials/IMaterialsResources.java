/*
 * Bundles the materials panel's icons, one per upload kind and SCM type, together with its CSS
 * style. Each @Source path is resolved relative to this package, so the file icon comes from a
 * shared folder two levels up.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface IMaterialsResources extends ClientBundle {
    @Source("icon_url.png")
    ImageResource urlIcon();

    @Source("../../common/icon_file_16px.png")
    ImageResource fileIcon();

    @Source("perforce.png")
    ImageResource perforceIcon();

    @Source("git.png")
    ImageResource gitIcon();

    @Source("svn.png")
    ImageResource svnIcon();

    @Source("clearcase.png")
    ImageResource clearcaseIcon();

    IMaterialsStyle style();
}
