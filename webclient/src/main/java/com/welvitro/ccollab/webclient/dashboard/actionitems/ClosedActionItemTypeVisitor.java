/*
 * Classifies an action item type as closed or open by visiting it: complete, canceled and rejected
 * answer true, and every other visited type, unrecognized ones included, answers false. The review
 * column uses this answer to show a check icon instead of a direction arrow.
 */
package com.welvitro.ccollab.webclient.dashboard.actionitems;

import com.welvitro.ccollab.datamodel.client.ActionItemType;

/**
 * A single-constant enum, so one stateless visitor instance is shared wherever the check is
 * needed.
 */
enum ClosedActionItemTypeVisitor implements ActionItemType.IActionItemTypeVisitor<Boolean> {
    INSTANCE;

    @Override
    public Boolean visitComplete() {
        return true;
    }

    @Override
    public Boolean visitCanceled() {
        return true;
    }

    @Override
    public Boolean visitRejected() {
        return true;
    }

    /**
     * Types still waiting on a commit, signature, comment, rework, reviewers or other work count
     * as open.
     */
    @Override
    public Boolean visitNeedsCommit() {
        return false;
    }

    @Override
    public Boolean visitNeedsSignature() {
        return false;
    }

    @Override
    public Boolean visitWaitingForSignature() {
        return false;
    }

    @Override
    public Boolean visitWaitingForComment() {
        return false;
    }

    @Override
    public Boolean visitWaitingForRework() {
        return false;
    }

    @Override
    public Boolean visitWaitingForReviewers() {
        return false;
    }

    @Override
    public Boolean visitInPlanning() {
        return false;
    }

    @Override
    public Boolean visitAnnotatingRequest() {
        return false;
    }

    @Override
    public Boolean visitAnnotatingRespond() {
        return false;
    }

    @Override
    public Boolean visitReviewPoolRequest() {
        return false;
    }

    @Override
    public Boolean visitReviewPoolRespond() {
        return false;
    }

    @Override
    public Boolean visitInRework() {
        return false;
    }

    @Override
    public Boolean visitInProgressRespond() {
        return false;
    }

    @Override
    public Boolean visitInProgressAttack() {
        return false;
    }

    @Override
    public Boolean visitUserNotConfigured() {
        return false;
    }

    /**
     * Unrecognized types are treated as open, so they keep an arrow icon.
     */
    @Override
    public Boolean visitUnrecognized() {
        return false;
    }
}
