/*
 * Builds the confirmation dialogs for review actions and turns action links on or off together
 * with a reason. Each show method builds a message and, for cancel, delete and reject, appends the
 * pull request state text when it is not empty. On OK it hides the dialog and calls the presenter.
 * For cancel, delete and reject it first posts that same text as a comment, but only when the
 * presenter allows chat messages. A debug id derived from baseID is set only when baseID is
 * non-null, and each dialog is shown by centering it.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.overview;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Anchor;
import com.welvitro.ccollab.datamodel.client.unversioned.IPullRequestInfo;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.reviewsummary.common.PullRequestStateHelper;

public class ActionsViewImpl
{
  /**
   * Titles used both for the dialogs and as the base tooltip text of the action links.
   */
  public static final String CANCEL_REVIEW_TITLE = "Cancel Review";
  public static final String DELETE_REVIEW_TITLE = "Delete Review";
  public static final String REJECT_REVIEW_TITLE = "Reject Review";
  public static final String ARCHIVE_REVIEW_TITLE = "Archive Review";
  public static final String CREATE_REVIEW_TICKET_TITLE = "Create JIRA ticket";
  public static final String REOPEN_REVIEW_TITLE = "Reopen Review";
  public static final String UNCANCEL_REVIEW_TITLE = "Un-cancel Review";

  private final IActionsActivity presenter;
  /**
   * Prefix for dialog debug ids; when null, no debug ids are set.
   */
  private final String baseID;

  public ActionsViewImpl(IActionsActivity presenter, String baseID)
  {
    this.presenter = presenter;
    this.baseID = baseID;
  }

  /**
   * A non-empty reason both disables the link and is appended to its title. For example, "Cancel
   * Review" with "Review is closed" gives the title "Cancel Review - Review is closed" and a
   * disabled link. A null or empty reason keeps the bare title and enables the link.
   */
  public void setButtonWhyNot(Anchor button, String titleBase, String whyNot)
  {
    boolean emptyReason = Strings.isNullOrEmpty(whyNot);
    button.setTitle(titleBase + (emptyReason ? "" : " - " + whyNot));
    button.setEnabled(emptyReason);
  }

  public void showCancelConfirmation(final IPullRequestInfo pullRequestInfo)
  {
    String message = "Are you sure you want to cancel this Review?\n\n"
                     + "This operation can only be undone by an administrator.";

    // Kept final so performOk can post exactly the text that was shown in the dialog.
    final String pullRequestMessage = PullRequestStateHelper.getPullRequestStateMessageForCancel(pullRequestInfo);

    if (!pullRequestMessage.isEmpty())
    {
      message += "\n\n" + pullRequestMessage;
    }

    ConfirmDialog dialog = new ConfirmDialog(CANCEL_REVIEW_TITLE, message)
    {
      @Override
      protected void performOk()
      {
        // The dialog is hidden first, then the optional comment and the cancel call are sent in
        // that order.
        hide();
        if (presenter.isChatMessageAllowed())
        {
          presenter.createComment(pullRequestMessage);
        }
        presenter.cancelReview();
      }
    };
    if (baseID != null)
    {
      dialog.ensureDebugId(baseID + ".cancelDialog");
    }
    dialog.center();
  }

  /**
   * Carries no pull request info and posts no comment; OK goes straight to unCancelReview.
   */
  public void showUnCancelConfirmation()
  {
    ConfirmDialog dialog = new ConfirmDialog(UNCANCEL_REVIEW_TITLE, "This Review is currently cancelled.\n\n"
                                                                 + "Are you sure you want to restore this Review to the Inspection phase?")
    {
      @Override
      protected void performOk()
      {
        hide();
        presenter.unCancelReview();
      }
    };
    if (baseID != null)
    {
      dialog.ensureDebugId(baseID + ".unCancelDialog");
    }
    dialog.center();
  }

  public void showDeleteConfirmation(final IPullRequestInfo pullRequestInfo)
  {
    String message = "Do you really want to delete this Review? This action cannot be undone.";

    // Uses the same pull request state text as the cancel dialog, both for display and for the
    // optional comment.
    final String pullRequestMessage = PullRequestStateHelper.getPullRequestStateMessageForCancel(pullRequestInfo);

    if (!pullRequestMessage.isEmpty())
    {
      message += "\n\n" + pullRequestMessage;
    }

    ConfirmDialog dialog = new ConfirmDialog(DELETE_REVIEW_TITLE, message)
    {
      @Override
      protected void performOk()
      {
        hide();
        if (presenter.isChatMessageAllowed())
        {
          presenter.createComment(pullRequestMessage);
        }
        presenter.deleteReview();
      }
    };
    if (baseID != null)
    {
      dialog.ensureDebugId(baseID + ".deleteDialog");
    }
    dialog.center();
  }

  /**
   * Like the un-cancel dialog, this has no pull request text and no comment step.
   */
  public void showReopenConfirmation()
  {
    ConfirmDialog dialog = new ConfirmDialog(REOPEN_REVIEW_TITLE, "This Review has been completed.\n\n"
                                                                 + "Are you sure you want to restore this Review to the Inspection phase?")
    {
      @Override
      protected void performOk()
      {
        hide();
        presenter.reopenReview();
      }
    };
    if (baseID != null)
    {
      dialog.ensureDebugId(baseID + ".reopenDialog");
    }
    dialog.center();
  }

  /**
   * Reached from checkAndReject when the template defines no reject reasons.
   */
  public void showRejectConfirmation(final IPullRequestInfo pullRequestInfo)
  {
    String message = "Are you sure you want to reject this Review?";

    final String pullRequestMessage = PullRequestStateHelper.getPullRequestStateMessageForCancel(pullRequestInfo);

    if (!pullRequestMessage.isEmpty())
    {
      message += "\n\n" + pullRequestMessage;
    }

    ConfirmDialog dialog = new ConfirmDialog(REJECT_REVIEW_TITLE, message)
    {
      @Override
      protected void performOk()
      {
        hide();
        if (presenter.isChatMessageAllowed())
        {
          presenter.createComment(pullRequestMessage);
        }
        // An empty reason is passed because this dialog offers no reason choice.
        presenter.rejectReview("");
      }
    };
    if (baseID != null)
    {
      dialog.ensureDebugId(baseID + ".deleteDialog");
    }
    dialog.center();
  }
}
