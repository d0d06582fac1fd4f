/*
 * Builds the review summary page from a UiBinder template with a docked header and a scrolling
 * body of section widgets. Its getters return those section widgets to the Gin module, which hands
 * them to presenters. The header dock is resized to the header's measured height after the page
 * loads and again on each window resize. Scrolling the body highlights the header anchor for the
 * lowest tracked section whose top has passed the header's bottom edge, then passes the scroll
 * event on to the root panel. setError switches between the normal content and an error panel.
 */
package com.welvitro.ccollab.webclient.reviewsummary;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasScrolling;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IHasDebugName;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.WebclientStyleConstants;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.ChecklistViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.IChecklistView;
import com.welvitro.ccollab.webclient.reviewsummary.defectlog.DefectLogViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.defectlog.IDefectLogView;
import com.welvitro.ccollab.webclient.reviewsummary.generalchat.GeneralChatViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.generalchat.IGeneralChatView;
import com.welvitro.ccollab.webclient.reviewsummary.generalinfo.GeneralInfoViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.generalinfo.IGeneralInfoView;
import com.welvitro.ccollab.webclient.reviewsummary.header.HeaderViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.header.IHeaderView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.IMaterialsView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.MaterialsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.overview.IOverviewView;
import com.welvitro.ccollab.webclient.reviewsummary.participants.IParticipantsView;
import com.welvitro.ccollab.webclient.reviewsummary.participants.ParticipantsViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.pcf.IPCFView;
import com.welvitro.ccollab.webclient.reviewsummary.pcf.PCFViewImpl;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.IRemoteSystemItemsView;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.RemoteSystemItemsViewImpl;

public class ReviewSummaryViewImpl extends Composite implements IReviewSummaryView, IHasDebugName
{
    interface ReviewSummaryViewImplUiBinder extends UiBinder<Widget, ReviewSummaryViewImpl>
    {
    }

    private static ReviewSummaryViewImplUiBinder uiBinder = GWT.create( ReviewSummaryViewImplUiBinder.class );

    private static final int mainDockingRecalculateRetryDelayMs = 100;

    @UiField
    Panel mainPanel;

    @UiField
    HeaderViewImpl headerSection;

    @UiField
    PCFViewImpl pcfSection;

    @UiField
    GeneralChatViewImpl chatSection;

    @UiField
    GeneralInfoViewImpl generalInfoSection;

    @UiField
    ChecklistViewImpl checklistSection;

    @UiField
    ParticipantsViewImpl participantsSection;

    @UiField
    RemoteSystemItemsViewImpl remoteSystemItemsSection;

    @UiField
    DefectLogViewImpl defectLogSection;

    @UiField
    MaterialsViewImpl materialsSection;

    @UiField
    Panel errorPanel;

    @UiField
    HTML errorMessageHtml;

    @UiField
    DockLayoutPanel mainDockingPanel;

    /**
     * Header zone of mainDockingPanel; recalculateDockZoneSize sets its docked size from the
     * header's measured height.
     */
    @UiField
    FlowPanel headerSectionContainer;

    /**
     * Body that holds the sections; its scroll events drive which header anchor is active.
     */
    @UiField
    ScrollPanel scrollPanel;

    public ReviewSummaryViewImpl()
    {
        // The @UiField fields are only filled by createAndBindUi, so this must run before any of
        // them is used below.
        initWidget( uiBinder.createAndBindUi( this ) );

        // Fixed DOM ids for the header and content elements, set apart from the debug ids given in
        // onEnsureDebugId.
        headerSectionContainer.getElement().setId("reviewPageHeader");
        scrollPanel.getElement().setId("reviewPageContent");
        
        // A resize can change the header's rendered height, so the dock zone is measured and set
        // again on each resize.
        Window.addResizeHandler( new ResizeHandler()
        {
            @Override
            public void onResize( ResizeEvent event )
            {
                recalculateDockZoneSize();
            }
        } );

        // The page starts at the top, so the summary anchor is active until the first scroll.
        headerSection.setSummaryAnchorActive();

        scrollPanel.addScrollHandler( new ScrollHandler()
        {
            @Override
            public void onScroll( ScrollEvent event )
            {
                // At the bottom of the scroll range, the handler returns early unless the
                // materials section has reached the header line. The anchor then stays unchanged
                // and the event is not passed on to the root panel.
                if ( isScrolledToMaximum( scrollPanel ) && !isSectionOnTop( materialsSection ) )
                {
                    return;
                }

                // Checks run from the lowest section upward, and any section past the header line
                // has all sections above it past it too, so the first match is the lowest. For
                // example, with the header bottom at 120 and the chat top at 40, chat is chosen.
                // If even general info is below the line, no anchor changes.
                if ( isSectionOnTop( materialsSection ))
                {
                    headerSection.setReviewMaterialsAnchorActive();
                }
                else if ( isSectionOnTop( chatSection ) )
                {
                    headerSection.setChatAnchorActive();
                }
                else if ( isSectionOnTop( defectLogSection ) )
                {
                    headerSection.setDefectLogAnchorActive();
                }
                else if ( isSectionOnTop( remoteSystemItemsSection ) )
                {
                    headerSection.setSystemLinksAnchorActive();
                }
                else if ( isSectionOnTop( participantsSection ) )
                {
                    headerSection.setParticipantsAnchorActive();
                }
                else if ( isSectionOnTop( generalInfoSection ) )
                {
                    headerSection.setSummaryAnchorActive();
                }
                
                // The same scroll event is fired on the root panel, so handlers there also see
                // scrolling inside this panel.
                RootPanel.get().fireEvent(event);
            }
        } );
    }

    @Override
    public String getDebugName()
    {
        return "reviewSummary";
    }

    @Override
    public void setError( String error )
    {
        // A null or empty error shows the main panel and hides the error panel; any other text
        // does the reverse.
        mainPanel.setVisible(Strings.isNullOrEmpty(error));
        errorPanel.setVisible(!Strings.isNullOrEmpty(error));
        // nullToEmpty lets a null error clear the message; appendEscapedLines escapes HTML and
        // turns line breaks into br tags.
        errorMessageHtml.setHTML(new SafeHtmlBuilder().appendEscapedLines(Strings.nullToEmpty(error)).toSafeHtml());
    }

    @Override
    public int getScrollPosition()
    {
        return scrollPanel.getVerticalScrollPosition();
    }

    @Override
    public void preserveScroll( Runnable runnable )
    {
        WebClientUtils.preserveScroll( runnable );
    }
    
    @Override
    public float getChangelistTableCharWidth()
    {
        // Width of one monospace character at the changelist table's font size in points, measured
        // by WebClientUtils.
        return WebClientUtils.getMonospaceCharWidth(WebclientStyleConstants.getChangelistTableFontSizePt(), Style.Unit.PT);
    }

    @Override
    public void scrollTo( int scrollPosition )
    {
        scrollPanel.setVerticalScrollPosition( scrollPosition );
    }

    @Override
    public IHeaderView getHeader()
    {
        return headerSection;
    }

    @Override
    public IOverviewView getOverview()
    {
        return generalInfoSection.getOverview();
    }

    @Override
    public IGeneralInfoView getGeneralInfo()
    {
        return generalInfoSection;
    }

    @Override
    public IChecklistView getChecklist()
    {
        return checklistSection;
    }

    @Override
    public IParticipantsView getParticipants()
    {
        return participantsSection;
    }

    @Override
    public IRemoteSystemItemsView getRemoteSystemItem()
    {
        return remoteSystemItemsSection;
    }

    @Override
    public IPCFView getPCF()
    {
        return pcfSection;
    }

    @Override
    public IDefectLogView getDefectLog()
    {
        return defectLogSection;
    }

    @Override
    public IGeneralChatView getChat()
    {
        return chatSection;
    }

    @Override
    public IMaterialsView getMaterials()
    {
        return materialsSection;
    }

    @Override
    protected void onLoad()
    {
        super.onLoad();
        // Deferred so the header is measured after the browser has laid out the newly attached
        // page; in onLoad itself its height may not be final yet.
        Scheduler.get().scheduleDeferred( new Command()
        {
            @Override
            public void execute()
            {
                recalculateDockZoneSize();
            }
        } );
    }

    @Override
    protected void onEnsureDebugId( String baseID )
    {
        super.onEnsureDebugId( baseID );
        // Child debug ids extend the base id; a base of "page" gives "page.header", "page.chat"
        // and so on.
        headerSection.ensureDebugId( baseID + ".header" );
        generalInfoSection.ensureDebugId( baseID + ".generalInfo" );
        checklistSection.ensureDebugId( baseID + ".checklist" );
        participantsSection.ensureDebugId( baseID + ".participants" );
        remoteSystemItemsSection.ensureDebugId( baseID + ".remoteSystemItemsSection" );
        pcfSection.ensureDebugId( baseID + ".participantCustomFields" );
        defectLogSection.ensureDebugId( baseID + ".defectLog" );
        chatSection.ensureDebugId( baseID + ".chat" );
        materialsSection.ensureDebugId( baseID + ".materials" );
        errorPanel.ensureDebugId( baseID + ".error" );
        errorMessageHtml.ensureDebugId( baseID + ".errorMessage" );
    }

    private void recalculateDockZoneSize()
    {
        // Uses the header's full height as measured by WebClientUtils; the dock size is set in
        // whatever unit the template gives mainDockingPanel.
        int fullHeight = WebClientUtils.getWidgetFullHeight(headerSection);

        // Set desired size
        mainDockingPanel.setWidgetSize( headerSectionContainer, fullHeight );

        // Force recalculation
        mainDockingPanel.forceLayout();
    }

    private boolean isSectionOnTop( Composite composite )
    {
        // Compares page coordinates: a section counts as on top once its top edge is at or above
        // the header's bottom edge. The test uses <=, so a section exactly on the line counts.
        return composite.getElement().getAbsoluteTop() <= getTopOffset();
    }

    private boolean isScrolledToMaximum( HasScrolling scrollPanel )
    {
        int currentVerticalScrollPosition = scrollPanel.getVerticalScrollPosition();
        int maximumVerticalScrollPosition = scrollPanel.getMaximumVerticalScrollPosition();
        // The test uses >= rather than ==, so a position at or past the reported maximum counts as
        // the bottom.
        return currentVerticalScrollPosition >= maximumVerticalScrollPosition;
    }

    private int getTopOffset()
    {
        // Bottom edge of the header in page coordinates; for example, a header at top 0 and 120
        // pixels tall gives 120.
        return headerSection.getAbsoluteTop()+ headerSection.getOffsetHeight();
    }
}
