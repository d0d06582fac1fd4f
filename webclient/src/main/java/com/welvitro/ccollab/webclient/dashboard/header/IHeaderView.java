/*
 * Contract through which the header activity pushes settings, links and recent-review markup into
 * its view, and registers itself to receive click callbacks.
 */
package com.welvitro.ccollab.webclient.dashboard.header;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.client.ui.IsWidget;

import java.util.LinkedHashMap;

public interface IHeaderView extends IsWidget
{
    /**
     * Takes markup rather than plain text, and an empty string clears the list.
     */
    void setRecentReviewsInline( String html );

    void setWhyNotAllowedToCreateNewReview( String whyNot );

    void setPresenter( HeaderActivity presenter );

    void setLinkItems( LinkedHashMap<String, SafeUri> links );

    void setRssLink( String href );

    void setClientLink( String href );

    void setReportAccess( boolean accessReport );

}
