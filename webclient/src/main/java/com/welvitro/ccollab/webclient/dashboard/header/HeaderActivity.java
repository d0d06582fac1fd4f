/*
 * Runs the dashboard header. On start it pushes the system-global settings into the view,
 * registers itself as the presenter and fetches the current user's recent reviews asynchronously.
 * It then renders them as an HTML list. When the view forwards a new-review click, createNewReview
 * asks the server for a review and navigates to that review's summary place. Both server calls go
 * through the error handler's default wrapping, so only the success paths are written here.
 */
package com.welvitro.ccollab.webclient.dashboard.header;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;

import java.util.Map;
import java.util.logging.Logger;

public class HeaderActivity extends AbstractActivity
{
    private static final Logger LOGGER = Logger.getLogger( HeaderActivity.class.getName() );

    /**
     * All collaborators arrive by injection and are kept for the activity's lifetime.
     */
    private final IHeaderView view;
    private final IUnversionedClientSystemGlobals systemGlobals;
    private final IUnversionedClientApiAsync api;
    private final IErrorHandler errorHandler;
    private final PlaceController placeController;

    @Inject
    public HeaderActivity( IUnversionedClientSystemGlobals systemGlobals,
                           IHeaderView view,
                           IUnversionedClientApiAsync api,
                           IErrorHandler errorHandler,
                           PlaceController placeController )
    {
        this.view = view;
        this.systemGlobals = systemGlobals;
        this.api = api;
        this.errorHandler = errorHandler;
        this.placeController = placeController;
    }

    @Override
    public void start( AcceptsOneWidget panel, EventBus eventBus )
    {
        view.setWhyNotAllowedToCreateNewReview( systemGlobals.getWhyNotAllowedToCreateReview() );
        view.setPresenter( this );
        view.setReportAccess( systemGlobals.hasReportsAccess() );
        // This only starts the request. The list appears later, when the response arrives.
        initRecentReviewsHtml();
    }

    private void initRecentReviewsHtml()
    {
        // The call is keyed by the current user's id and returns a map from review id to a text
        // label.
        api.getRecentReviewInfo( systemGlobals.getSelf().getId(),
            errorHandler.<Map<Integer, String>> defaultError( new SuccessCallback<Map<Integer, String>>()
            {
                @Override
                public void onSuccess( Map<Integer, String> recentReviewInfo )
                {
                    // An empty map clears the inline list with an empty string instead of leaving
                    // old markup.
                    if( !recentReviewInfo.isEmpty() )
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append( "<ul class=\"dropdownList\">" );
                        // Items appear in the order the returned map iterates.
                        for( Map.Entry<Integer, String> reviewInfo : recentReviewInfo.entrySet() )
                        {
                            builder.append( "<li><a class=\"actionButton\" href=\"" );
                            builder.append( WebClientUtils.getReviewHref( reviewInfo.getKey() ) );
                            builder.append( "\" >" );
                            // The id is an integer and is inserted as is, while the label is
                            // HTML-escaped. String.valueOf turns a null label into the text
                            // "null". For example, id 42 with label A<B renders as "#42 A&lt;B".
                            builder.append( "#" ).append( reviewInfo.getKey() ).append( " " ).append(
                                SafeHtmlUtils.htmlEscape( String.valueOf( reviewInfo.getValue() ) ) );
                            builder.append( "</a></li>" );
                        }
                        builder.append( "</ul>" );

                        view.setRecentReviewsInline( builder.toString() );
                    }
                    else
                        view.setRecentReviewsInline( "" );
                }
            } ) );
    }

    public void createNewReview()
    {
        // The argument passed is null. On success the new review's id drives navigation.
        api.createReview( null, errorHandler.defaultError( new SuccessCallback<Integer>()
        {
            @Override
            public void onSuccess( Integer reviewId )
            {
                // Going to a new place makes the place controller switch away from the current
                // view.
                placeController.goTo( new ReviewSummaryPlace( reviewId ) );
            }
        } ) );
    }
}
