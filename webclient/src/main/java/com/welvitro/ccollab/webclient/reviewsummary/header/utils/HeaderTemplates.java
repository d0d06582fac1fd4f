/*
 * Holds the one GWT-generated IHeaderTemplates instance for shared use.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.utils;

import com.google.gwt.core.client.GWT;

public class HeaderTemplates {
    public static final IHeaderTemplates TEMPLATES = GWT.create(IHeaderTemplates.class);
}
