/*
 * Five rules for who may access a review, set through BaseReview's accessPolicy.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public enum AccessPolicy {
    ANYONE, GROUP, GROUP_AND_PARTICIPANTS, GROUP_OR_PARTICIPANTS, PARTICIPANTS
}
