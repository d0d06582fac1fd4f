/*
 * One dated, described occurrence on a review; a review's timeline is built from these.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Date;

/**
 * Something that happened to a review, as its timeline lists it.
 */
public interface IReviewEvent
{
    Review getReview();

    /** What happened, in plain text. */
    String getTimelineMessage();

    /** When it happened. */
    Date getTimestamp();
}
