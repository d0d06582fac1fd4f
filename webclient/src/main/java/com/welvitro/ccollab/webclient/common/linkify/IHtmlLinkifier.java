package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.ContainerCleaner;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

/**
 * Linkifies <code>innerHTML</code> using registered link factories.
 * 
 * Texts to be linkified are set via {@link #setUserText(HasHTML, IAsyncContext, String, ContainerCleaner)}.
 * Link factories are added via {@link #addLinkFactory(ILinkFactory, IModelRefreshContext)}.
 * 
 * Linked <code>innerHTML</code> will be replaced as needed.
 */
public interface IHtmlLinkifier {

    boolean isEnabled();

    /**
     * HtmlLinkifier accepts a null context. Its commands then run on the plain scheduler.
     */
    void addLinkFactory(ILinkFactory linkFactory, IModelRefreshContext<?> context);

    void removeLinkFactory(ILinkFactory linkFactory);

    /**
     * Text is treated as plain text and escaped before display. Links are added afterwards by the
     * registered factories.
     */
    void setUserText(HasHTML userText, IAsyncContext context, String text, ContainerCleaner containerCleaner);

    void unregisterUserText(HasHTML userText);

    /**
     * Checks data integrity in the linkifier's data structures and cleans up.
     */
    void debugAuditAndCleanup();
}
