/*
 * Runs the review-level actions of a review summary page against the server. Each method reads the
 * review id from the context's model and makes one asynchronous client API call. Delete, cancel
 * and reject go to the dashboard on success. Un-cancel, reopen and comment stay on the page and
 * pass their callback through the context's refreshAfter. The check methods first fetch pull
 * request info for closing, only while the context is active. They then start reading a server
 * option into a shared flag and ask the view to show the matching confirmation.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.overview;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.place.DashboardPlace;
import com.welvitro.ccollab.webclient.reviewsummary.copyreview.CopyReviewDialogImpl;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionsActivity
{

  private final IUnversionedClientApiAsync api;
  private final IErrorHandler errorHandler;
  private final PlaceController placeController;
  private final IUnversionedClientSystemGlobals systemGlobals;
  private final IActionView view;
  /**
   * Starts false and is written only by the reply in getChatMessageAllowed, so it stays false
   * until a reply arrives and afterwards holds the most recent reply.
   */
  private boolean chatMessageAllowed = false;

  public ActionsActivity(IUnversionedClientApiAsync api, IErrorHandler errorHandler, PlaceController placeController,
                         IUnversionedClientSystemGlobals systemGlobals, IActionView view)
  {
    this.api = api;
    this.errorHandler = errorHandler;
    this.placeController = placeController;
    this.systemGlobals = systemGlobals;
    this.view = view;
  }

  /**
   * Reads the reject reasons from the template of the review currently held in the context's
   * model; checkAndReject treats a null or empty result as "no reasons defined".
   */
  public ArrayList<String> getValidRejectReasons(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    IUnversionedReviewSummary roReviewSummary = context.getModel();
    return roReviewSummary.getGeneralInfo().getTemplate().getReviewRejectReasons();
  }

  /**
   * On success the user leaves the summary page for the dashboard; failures are left to the error
   * handler's default handling.
   */
  public void deleteReview(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    api.deleteReview(context.getModel().getReviewId(), errorHandler.defaultError(new SuccessCallback<Void>()
        {
          @Override
          public void onSuccess(Void v)
          {
            placeController.goTo(DashboardPlace.INSTANCE);
          }
        }));
  }

  /**
   * Same flow as deleteReview: default error handling, and navigation to the dashboard only after
   * the server reports success.
   */
  public void cancelReview(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    api.cancelReview(context.getModel().getReviewId(), errorHandler.defaultError(new SuccessCallback<Void>()
        {
          @Override
          public void onSuccess(Void param)
          {
            placeController.goTo(DashboardPlace.INSTANCE);
          }
        }));
  }

  /**
   * Unlike delete and cancel this does not navigate away; the default error callback is wrapped by
   * the context's refreshAfter instead.
   */
  public void unCancelReview(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    api.uncancelReview(context.getModel().getReviewId(), context.refreshAfter(errorHandler.defaultError()));
  }

  public void reopenReview(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    api.reopenReview(context.getModel().getReviewId(), context.refreshAfter(errorHandler.defaultError()));
  }

  /**
   * The reason is sent as given; the plain confirmation path in ActionsViewImpl passes an empty
   * string.
   */
  public void rejectReview(IModelRefreshContext<? extends IUnversionedReviewSummary> context, String rejectReason)
  {
    api.rejectReview(context.getModel().getReviewId(), rejectReason, errorHandler.defaultError(new SuccessCallback<Void>()
        {
          @Override
          public void onSuccess(Void param)
          {
            placeController.goTo(DashboardPlace.INSTANCE);
          }
        }));
  }

  /**
   * Fetches the review's general info as a string map, wrapped in ifActive. On success it opens
   * the copy dialog with that map and the current user's id from the system globals. Failures show
   * a popup directly instead of going through the default error handler.
   */
  public void doCopyReview(final IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    api.getReviewGeneralInfo(context.getModel().getReviewId(), context.ifActive(new AsyncCallback<HashMap<String, String>>()
    {
      @Override
      public void onFailure(Throwable caught)
      {
        PopupErrorHandler.popupError("GetReviewGeneralInfo error",
                                     "Unexpected error while getting Review General Information.",
                                     caught);
      }

      @Override
      public void onSuccess(HashMap<String, String> reviewGeneralInfo)
      {
        CopyReviewDialogImpl dialog = new CopyReviewDialogImpl(
            context,
            api, errorHandler, placeController, reviewGeneralInfo, systemGlobals.getSelf().getId());
        dialog.show();
      }
    }));
  }

  /**
   * Wraps the callback in ifActive before fetching pull request info. On success it starts the
   * option read and opens the cancel confirmation in the same turn. The flag is not read until the
   * user confirms.
   */
  public void checkAndCancel(final IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    AsyncCallback<IPullRequestInfo> callback = new AsyncCallback<IPullRequestInfo>()
    {
      @Override
      public void onFailure(Throwable caught)
      {
      }

      @Override
      public void onSuccess(IPullRequestInfo pullRequestInfo)
      {
        getChatMessageAllowed();
        view.showCancelConfirmation(pullRequestInfo);
      }
    };
    api.getPullRequestInfoForClose(context.getModel().getReviewId(), context.ifActive(callback));
  }

  /**
   * Same sequence as checkAndCancel, ending in the delete confirmation.
   */
  public void checkAndDelete(final IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    AsyncCallback<IPullRequestInfo> callback = new AsyncCallback<IPullRequestInfo>()
    {
      @Override
      public void onFailure(Throwable caught)
      {
      }

      @Override
      public void onSuccess(IPullRequestInfo pullRequestInfo)
      {
        getChatMessageAllowed();
        view.showDeleteConfirmation(pullRequestInfo);
      }
    };
    api.getPullRequestInfoForClose(context.getModel().getReviewId(), context.ifActive(callback));
  }

  /**
   * Picks the view method before the call. If the template's reasons are null or an empty list, it
   * shows the plain reject confirmation. Otherwise, for example with one reason, it shows the
   * reject dialog. The pull request info is fetched the same way in both cases.
   */
  public void checkAndReject(final IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    ArrayList<String> reasons = getValidRejectReasons(context);
    AsyncCallback<IPullRequestInfo> callback;

    if (reasons == null || reasons.isEmpty())
    {
      callback = new AsyncCallback<IPullRequestInfo>()
      {
        @Override
        public void onFailure(Throwable caught)
        {
        }

        @Override
        public void onSuccess(IPullRequestInfo pullRequestInfo)
        {
          getChatMessageAllowed();
          view.showRejectConfirmation(pullRequestInfo);
        }
      };
    }
    else
    {
      callback = new AsyncCallback<IPullRequestInfo>()
      {
        @Override
        public void onFailure(Throwable caught)
        {
        }

        @Override
        public void onSuccess(IPullRequestInfo pullRequestInfo)
        {
          getChatMessageAllowed();
          view.showRejectReviewDialog(pullRequestInfo);
        }
      };
    }
    api.getPullRequestInfoForClose(context.getModel().getReviewId(), context.ifActive(callback));
  }

  /**
   * Posts the comment text to the review and passes the default error callback through the
   * context's refreshAfter.
   */
  public void createComment(final IModelRefreshContext<? extends IUnversionedReviewSummary> context,
                            String comment)
  {
    api.createComment(context.getModel().getReviewId(), comment, context.refreshAfter(errorHandler.defaultError()));
  }

  /**
   * Asks the server for one named VM option. Boolean.parseBoolean treats any reply other than
   * "true" (ignoring case), including null, as false. A failed call leaves the flag unchanged.
   */
  private void getChatMessageAllowed()
  {
    IUnversionedClientApiAsync api = this.api;

    api.getVMOption("com.welvitro.web.review.enable.auto.merge.not.allowed.chat.message", new AsyncCallback<String>()
    {
      @Override
      public void onFailure(Throwable caught)
      {
      }

      @Override
      public void onSuccess(String result)
      {
        chatMessageAllowed = Boolean.parseBoolean(result);
      }
    });
  }

  /**
   * Returns the flag's current value, as last set by an option reply.
   */
  public boolean isChatMessageAllowed()
  {
    return chatMessageAllowed;
  }
}
