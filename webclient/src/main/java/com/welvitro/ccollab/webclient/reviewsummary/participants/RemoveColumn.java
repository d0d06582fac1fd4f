/*
 * Column with a per-row button that removes a participant from the review, built as an anonymous
 * action cell that uses the shared cancel icon. During planning, pressing it removes the
 * participant at once. In any other phase a confirmation dialog appears first, and removal runs
 * only on its OK. Removal calls one of two server methods, depending on whether the row is a named
 * user or a pool assignment, and the model is refreshed after the call.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.dialog.ConfirmDialog;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

class RemoveColumn extends IdentityColumn<IReviewParticipant> {
  public RemoveColumn(final IWebclientResources commonResources, final AbstractActionCell.Templates templates, final Style style, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context) {
    super(createCell(commonResources, templates, style, api, errorHandler, context));
    setCellStyleNames(style.remove());
  }

  static Cell<IReviewParticipant> createCell(final IWebclientResources commonResources, final AbstractActionCell.Templates templates, final Style style, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context) {
    // The same cancel image serves as both the enabled and the disabled icon. Unlike the poke and
    // take cells, two style classes are passed here, one for each state.
    return new AbstractActionCell(commonResources.cancel(), commonResources.cancel(), "Remove from Review", style.removeEnabled(), style.removeDisabled(), templates, api, errorHandler, context) {
      @Override
      protected String getWhyNotAllowedToPerformAction(final IReviewParticipant participant) {
        return participant.getWhyNotAllowedToRemove();
      }

      @Override
      protected void performAction(final IReviewParticipant participant) {
        // Any phase other than PLANNING asks for confirmation before removing, with a message
        // saying the participant was already notified. PLANNING skips the dialog.
        if (participant.getReviewSummary().getMovingOn().getPhase() != Phase.PLANNING) {
          final ConfirmDialog confirmPopup = new ConfirmDialog("Confirm Remove Participant", "Participant has already been notified about this Review.  Are you sure you want to remove them?", "Remove", "Cancel") {
            @Override
            protected void performOk() {
              // The dialog's own OK handling runs before the removal request is sent.
              super.performOk();
              removeParticipant(participant);
            }
          };
          confirmPopup.center();
        } else {
          removeParticipant(participant);
        }
      }

      void removeParticipant(final IReviewParticipant participant) {
        final int reviewId = participant.getReviewSummary().getReviewId();
        final IContributor user = participant.getUser();
        final AsyncCallback<Void> callback = context.refreshAfter(errorHandler.defaultError());
        if (user != null) {
          api.participantRemove(reviewId, user.getId(), callback);
        } else {
          // A pool assignment is identified by both the pool group's GUID and the role's system
          // name. The assert is checked only when assertions are enabled; otherwise a null pool
          // fails at getGuid.
          final IGroup pool = participant.getPoolGroup();
          assert pool != null;
          final IRole role = participant.getRole();
          api.removeReviewPoolAssignment(reviewId, pool.getGuid(), role.getSystemName(), callback);
        }
      }
    };
  }

  interface Style extends CssResource {
    String remove();

    String removeEnabled();

    String removeDisabled();
  }
}
