/*
 * An event posted on an event bus to announce that a review's summary changed, carrying only the
 * review's numeric id. Handlers register against the single static TYPE key, and dispatch passes
 * the event to each handler's reviewSummaryChanged method.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.web.bindery.event.shared.Event;

/**
 * Event that is fired after a review has been updated.
 */
public class ReviewSummaryChangedEvent extends Event<ReviewSummaryChangedEvent.IReviewSummaryChangedHandler> {
  public interface IReviewSummaryChangedHandler {
    void reviewSummaryChanged(ReviewSummaryChangedEvent event);
  }

  public static final Event.Type<IReviewSummaryChangedHandler> TYPE = new Event.Type<>();

  private final int reviewId;

  public ReviewSummaryChangedEvent(int reviewId) {
    this.reviewId = reviewId;
  }

  public int getReviewId() {
    return reviewId;
  }

  @Override
  public Type<IReviewSummaryChangedHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(IReviewSummaryChangedHandler reviewInfoChangedHandler) {
    reviewInfoChangedHandler.reviewSummaryChanged(this);
  }
}
