/*
 * Wraps an HTML widget so that its text is linkified only while the widget is attached. setText
 * stores the text and registers it with the linkifier when attached, onLoad registers the stored
 * text on each attach, and onUnload unregisters the widget.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasText;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;

public class UserTextWidget extends Composite implements HasText
{
    private final IHtmlLinkifier linkifier;
    private final IAsyncContext linkifyContext;
    /**
     * The last text set, kept so it can be registered again on each attach; getText returns it
     * rather than the rendered html.
     */
    private String text;

    public UserTextWidget(IHtmlLinkifier linkifier, IAsyncContext linkifyContext, HTML textWidget)
    {
        this.linkifier = linkifier;
        this.linkifyContext = linkifyContext;
        initWidget(textWidget);
    }

    @Override
    protected HTML getWidget()
    {
        return (HTML) super.getWidget();
    }

    @Override
    protected void onLoad()
    {
        super.onLoad();
        // If no text has been set yet, there is nothing to register.
        if(text != null)
            linkifier.setUserText(getWidget(), linkifyContext, text, new TextContainerCleaner(text));
    }

    @Override
    public void setText(String text)
    {
        this.text = text;
        if(isAttached())
            linkifier.setUserText(getWidget(), linkifyContext, text, new TextContainerCleaner(text));
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    protected void onUnload()
    {
        linkifier.unregisterUserText(getWidget());
    }
}
