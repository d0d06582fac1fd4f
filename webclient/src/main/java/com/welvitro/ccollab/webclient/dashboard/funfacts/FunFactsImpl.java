/*
 * Wraps a UiBinder template as a widget and hands its bound HTML panel to callers as the writable
 * content area.
 */
package com.welvitro.ccollab.webclient.dashboard.funfacts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.Widget;

public class FunFactsImpl extends Composite implements IFunFactsView
{
    /**
     * The binder is generated once and shared by every instance.
     */
    private static FunFactsImplUiBinder uiBinder = GWT.create(FunFactsImplUiBinder.class);

    /**
     * This is injected by createAndBindUi and stays null until the constructor has run.
     */
    @UiField HTML contentPanel;

    @Override
    protected void onEnsureDebugId( String baseID )
    {
        super.onEnsureDebugId( baseID );

        // The content panel's debug id extends the base id, so a base of "facts" gives
        // "facts.content".
        contentPanel.ensureDebugId( baseID + ".content" );
    }

    interface FunFactsImplUiBinder extends UiBinder<Widget, FunFactsImpl>
    {
    }

    public FunFactsImpl()
    {
        // Binding fills contentPanel before initWidget adopts the template root.
        initWidget( uiBinder.createAndBindUi( this ) );
    }

    @Override
    public HasHTML getContentWidget()
    {
        return contentPanel;
    }
}
