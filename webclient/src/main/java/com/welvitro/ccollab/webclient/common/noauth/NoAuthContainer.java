/*
 * Widget frame for pages shown without authentication. UiBinder builds a layout with a content
 * panel, a login-fields container and a product logo label. Every HasWidgets call is forwarded to
 * the content panel, so children added to this container end up inside that panel. The shared
 * style resource is injected once when the class loads.
 */
package com.welvitro.ccollab.webclient.common.noauth;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;

import java.util.Iterator;

public class NoAuthContainer extends Composite implements HasWidgets, HasWidgets.ForIsWidget
{
    private static final IWebclientStyle style = GWT.< IWebclientResources >create(
            IWebclientResources.class ).style();

    /**
     * Runs once per class load, so the styles exist before the first instance builds its layout.
     */
    static
    {
        style.ensureInjected();
    }

    interface NoAuthContainerUiBinder extends UiBinder< Widget, NoAuthContainer >
    {
    }

    private static NoAuthContainerUiBinder uiBinder = GWT.create( NoAuthContainerUiBinder.class );

    @UiField
    SimplePanel contentPanel;
    @UiField
    FlowPanel loginFieldsContainer;
    @UiField
    Label productLogo;

    private void prepareForTest()
    {
        // Every instance gives this element the same fixed id, so lookups by id find the login
        // fields container.
        loginFieldsContainer.getElement().setId( "login-fields-container-id" );
    }

    public NoAuthContainer()
    {
        initWidget( uiBinder.createAndBindUi( this ) );

        // Must follow initWidget, since the UiField members are only assigned by createAndBindUi.
        prepareForTest();
    }

    @Override
    protected void onEnsureDebugId( String baseID )
    {
        super.onEnsureDebugId( baseID );

        // Child ids derive from the base id: base "login" gives "login.content" and
        // "login.productLogo". The login fields container gets no debug id here.
        contentPanel.ensureDebugId( baseID + ".content" );
        productLogo.ensureDebugId( baseID + ".productLogo" );
    }

    public void setProductName( String primaryName, String secondaryName )
    {
        // The names are joined with no separator, so "Foo" and "Bar" give the tooltip "FooBar"; a
        // null part is written as "null".
        productLogo.setTitle( primaryName + secondaryName );
    }

    public void setCompanyLogoVisible( boolean isVisible )
    {
        // Toggles the product logo label, the only logo widget this container has.
        productLogo.setVisible( isVisible );
    }

    /*
     * Delegate SimplePanel's HasWidgets.ForIsWidget methods
     */

    public void add( Widget w )
    {
        // A SimplePanel holds at most one child and throws if a second is added, so callers must
        // clear or remove the current content first.
        contentPanel.add( w );
    }

    public void add( IsWidget w )
    {
        contentPanel.add( w );
    }

    public void clear()
    {
        contentPanel.clear();
    }

    public Iterator< Widget > iterator()
    {
        return contentPanel.iterator();
    }

    public boolean remove( Widget w )
    {
        // Returns false when the widget is not the panel's current child.
        return contentPanel.remove( w );
    }

    public boolean remove( IsWidget w )
    {
        return contentPanel.remove( w );
    }
}
