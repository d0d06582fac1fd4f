/*
 * Table cell that pokes a review participant. A subclass supplies onPokeSuccess, and this class
 * fills in the base action cell's hooks with the poke icons, label, reason text and server call.
 * performAction builds one callback chain and picks the server call by whether the participant is
 * a named user or a pool group. The subclass hook runs only once that call succeeds.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

abstract class PokeCell extends AbstractActionCell {
  public PokeCell(final Resources resources, final Style style, final AbstractActionCell.Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context) {
    // Passes the enabled and disabled poke images, the label and the single poke style class up to
    // the base cell.
    super(resources.pokeImage(), resources.pokeDisabledImage(), "Poke", style.poke(), templates, api, errorHandler, context);
  }

  protected String getWhyNotAllowedToPerformAction(final IReviewParticipant participant) {
    return participant.getWhyNotAllowedToPoke();
  }

  protected void performAction(final IReviewParticipant participant) {
    // The success handler is wrapped first by the error handler's default failure handling and
    // then by the refresh context. A failed poke therefore goes to the error handler instead of
    // reaching onPokeSuccess.
    final AsyncCallback<Void> callback = context.refreshAfter(errorHandler.defaultError(new SuccessCallback<Void>() {
      public void onSuccess(final Void result) {
        onPokeSuccess(participant);
      }
    }));

    final int reviewId = participant.getReviewSummary().getReviewId();
    if (participant.getUser() != null)
      api.reviewParticipantPoke(reviewId, participant.getUser().getId(), callback);
    else
      api.pokeReviewPoolParticipant(reviewId, participant.getPoolGroup().getGuid(), callback);
  }

  /** This is called after a poke is attempted and the attempt succeeds */
  protected abstract void onPokeSuccess(IReviewParticipant participant);

  interface Style extends CssResource {
    String poke();
  }

  interface Resources extends ClientBundle {
    @Source("icon_poke_16px.png")
    ImageResource pokeImage();

    @Source("icon_poke-disabled_16px.png")
    ImageResource pokeDisabledImage();
  }
}
