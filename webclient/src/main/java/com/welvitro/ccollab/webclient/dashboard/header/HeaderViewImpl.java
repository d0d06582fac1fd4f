/*
 * Header widget built from a UiBinder template with five dropdown sections: action items, recent
 * reviews, new review, tools and links. The constructor binds the fields, moves each section's
 * icon into its anchor and defers capping the widths of the links and tools lists. The presenter
 * fills the view through the setters. A click on the new-review anchor either shows a dialog with
 * the stored refusal reason or calls the presenter's createNewReview. setPresenter must therefore
 * be called before that click.
 */
package com.welvitro.ccollab.webclient.dashboard.header;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.builder.client.DomBuilderFactory;
import com.google.gwt.dom.builder.client.DomLIBuilder;
import com.google.gwt.dom.builder.shared.AnchorBuilder;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.UListElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.WebclientStyleConstants;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;

import java.util.LinkedHashMap;
import java.util.Map;

public class HeaderViewImpl extends Composite implements IHeaderView
{

    private static HeaderViewImplUiBinder uiBinder = GWT.create( HeaderViewImplUiBinder.class );
    /**
     * The resource bundle's style supplies the class name given to each anchor built in
     * newListItem.
     */
    private static IWebclientResources COMMON_RESOURCES = GWT.create( IWebclientResources.class );
    private static IWebclientStyle COMMON_STYLE = COMMON_RESOURCES.style();

    @UiField Anchor actionItemsAnchor;
    @UiField InlineHTML actionItemsIcon;
    @UiField HTMLPanel actionItemsHtml;

    @UiField Anchor recentReviewsAnchor;
    @UiField HTMLPanel recentReviewsIcon;
    @UiField InlineHTML recentReviewsInline;
    @UiField HTMLPanel recentReviewsHtml;

    @UiField Anchor newReviewAnchor;
    @UiField InlineHTML newReviewIcon;
    @UiField HTMLPanel newReviewHtml;

    @UiField Anchor toolsAnchor;
    @UiField HTMLPanel toolsIcon;
    @UiField HTMLPanel toolsHtml;
    /**
     * This is a raw DOM list rather than a widget, so its children are built and replaced
     * directly.
     */
    @UiField UListElement toolItems;
    @UiField Anchor myActivityToolAnchor;
    @UiField Anchor rssToolAnchor;
    @UiField Anchor clientToolAnchor;

    @UiField Anchor linksAnchor;
    @UiField HTMLPanel linksIcon;
    @UiField HTMLPanel linksHtml;
    @UiField UListElement linkItems;

    /**
     * Null or empty allows review creation. Any other text blocks it and is shown to the user.
     */
    private String cantCreateReviewReason;
    /**
     * This stays null until setPresenter is called, and onNewReviewClick relies on it being set.
     */
    private HeaderActivity presenter;


    @Override
    protected void onEnsureDebugId( String baseID )
    {
        super.onEnsureDebugId( baseID );

        // Only the action items anchor gets a debug id, with the suffix ".actionItemsAnchor".
        actionItemsAnchor.ensureDebugId( baseID + ".actionItemsAnchor" );
    }

    interface HeaderViewImplUiBinder extends UiBinder<Widget, HeaderViewImpl>
    {
    }

    public HeaderViewImpl()
    {
        initWidget( uiBinder.createAndBindUi( this ) );

        // The My Activity link is a fixed relative address.
        myActivityToolAnchor.setHref( "go?page=UserDetailReport" );

        // Each icon element is re-parented into its anchor, so it renders inside the link and its
        // clicks bubble to the anchor.
        DOM.appendChild( actionItemsAnchor.getElement(), actionItemsIcon.getElement() );
        DOM.appendChild( recentReviewsAnchor.getElement(), recentReviewsIcon.getElement() );
        DOM.appendChild( newReviewAnchor.getElement(), newReviewIcon.getElement() );
        DOM.appendChild( toolsAnchor.getElement(), toolsIcon.getElement() );
        DOM.appendChild( linksAnchor.getElement(), linksIcon.getElement() );

        // Limit the dropdown widths once the layout has been computed
        Scheduler.get().scheduleDeferred( new Scheduler.ScheduledCommand()
        {
            @Override
            public void execute()
            {
                // Each list may reach at most the right edge of the new-review section. For
                // example, with that edge at 900 and the links section starting at 600, the links
                // list gets a maxWidth of 300px.
                linkItems.getStyle().setProperty( "maxWidth",
                    String.valueOf( newReviewHtml.getElement().getAbsoluteRight()
                        - linksHtml.getAbsoluteLeft() ) + "px" );
                // The tools list gets one pixel less than its gap. A tools section starting at 600
                // would get 299px.
                toolItems.getStyle().setProperty( "maxWidth",
                    String.valueOf( newReviewHtml.getElement().getAbsoluteRight()
                        - toolsHtml.getAbsoluteLeft() - 1 ) + "px" );
            }
        } );
    }

    @Override
    public void setPresenter( HeaderActivity presenter )
    {
        this.presenter = presenter;
    }

    @Override
    public void setRecentReviewsInline( String html )
    {
        // The string is inserted as markup, so any user text in it must already be escaped.
        recentReviewsInline.setHTML( html );
    }

    @Override
    public void setWhyNotAllowedToCreateNewReview( String whyNot )
    {
        // The reason is only stored here and is checked when the new-review anchor is clicked.
        cantCreateReviewReason = whyNot;
    }

    @Override
    public void setRssLink( String href )
    {
        rssToolAnchor.setHref( href );
    }

    @Override
    public void setClientLink( String href )
    {
        clientToolAnchor.setHref( href );
    }

    @Override
    public void setLinkItems( LinkedHashMap<String, SafeUri> links )
    {
        // Clearing first makes repeated calls replace the items rather than append to them.
        linkItems.removeAllChildren();

        // A LinkedHashMap keeps insertion order, which becomes the on-screen order. Each key is
        // the link text and each value its target.
        for( Map.Entry<String, SafeUri> link : links.entrySet() )
        {
            newListItem( linkItems, link.getKey(), link.getValue() );
        }
    }

    /**
     * Builds one li holding an anchor that opens url in a new browsing context, with title set as
     * text rather than HTML, then appends the li to parent.
     */
    private void newListItem( UListElement parent, String title, SafeUri url )
    {
        DomBuilderFactory builderFactory = DomBuilderFactory.get();
        DomLIBuilder builder = builderFactory.createLIBuilder();
        AnchorBuilder anchorBuilder = builder.startAnchor();
        anchorBuilder.className( COMMON_STYLE.actionButton() );
        anchorBuilder.href( url );
        anchorBuilder.target( "_blank" );
        anchorBuilder.text( title );
        builder.endAnchor();
        builder.endLI();
        // finish returns the root li element built above.
        Element result = builder.finish();
        parent.appendChild( result );
    }

    @Override
    public void setReportAccess( boolean accessReport )
    {
        // Hides the My Activity link when the user has no report access.
        myActivityToolAnchor.setVisible( accessReport );
    }

    private boolean canCreateNewReview()
    {
        // A non-empty reason opens a modal dialog and returns false. Null or empty returns true
        // with no dialog.
        if( !Strings.isNullOrEmpty( cantCreateReviewReason ) )
        {
            StandardDialog dialog = new StandardDialog();
            dialog.setGlassEnabled( true );
            dialog.setText( "Unable to create a review" );
            // The label wraps long reasons. With the cancel button hidden, the dialog acts as a
            // notice only.
            dialog.setWidget( new Label( cantCreateReviewReason, true ) );
            dialog.getCancelButton().setVisible( false );
            // The dialog uses the global popup z-index so it shows above other popups.
            dialog.setZIndex( WebclientStyleConstants.getGlobalPopupIndex() );
            dialog.center();
            return false;
        }
        else
        {
            return true;
        }
    }

    @UiHandler("newReviewAnchor")
    void onNewReviewClick( ClickEvent event )
    {
        // The presenter is asked to create a review only when no refusal reason is set.
        if( canCreateNewReview() )
        {
            presenter.createNewReview();
        }
    }
}
