/*
 * Implements the linkifier contract without producing any links. It reports itself disabled and
 * ignores link factories, widget unregistration and audits, so it keeps no state; setUserText just
 * hands the given text straight to the widget.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.ContainerCleaner;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

public class NoopLinkifier implements IHtmlLinkifier
{
    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public void addLinkFactory(ILinkFactory linkFactory, IModelRefreshContext<?> context)
    {
        return;
    }

    @Override
    public void removeLinkFactory(ILinkFactory linkFactory)
    {
        return;
    }

    @Override
    public void setUserText(HasHTML userText, IAsyncContext context, String text, ContainerCleaner containerCleaner)
    {
        // Goes through setText rather than setHTML, so the widget receives the text as plain text,
        // and the container cleaner is not consulted.
        userText.setText(text);
    }

    @Override
    public void unregisterUserText(HasHTML userText)
    {
        return;
    }

    @Override
    public void debugAuditAndCleanup()
    {
        return;
    }
}
