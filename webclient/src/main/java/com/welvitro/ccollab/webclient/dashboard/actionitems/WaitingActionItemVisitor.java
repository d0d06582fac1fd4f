/*
 * Sorts each action item type into waiting or not waiting by implementing the type visitor with a
 * single constant. Each of the nineteen visit methods returns a fixed Boolean with no state or
 * side effects, and exactly four of them return true.
 */
package com.welvitro.ccollab.webclient.dashboard.actionitems;

import com.welvitro.ccollab.datamodel.client.ActionItemType;

/**
 * Tells whether an action item type means the user is waiting on someone else.
 */
enum WaitingActionItemVisitor implements ActionItemType.IActionItemTypeVisitor<Boolean>
{
    /**
     * This is a stateless singleton, so one shared instance can serve every lookup.
     */
    INSTANCE;

    /**
     * Finished, canceled and rejected items are never counted as waiting.
     */
    @Override public Boolean visitComplete()           { return false; }
    @Override public Boolean visitCanceled()           { return false; }
    @Override public Boolean visitRejected()           { return false; }

    /**
     * These two types also return false, so they are not treated as waiting.
     */
    @Override public Boolean visitNeedsCommit()        { return false; }
    @Override public Boolean visitNeedsSignature()     { return false; }

    /**
     * Only these four types yield true. A caller that counts waiting items counts just these.
     */
    @Override public Boolean visitWaitingForSignature(){ return true;  }
    @Override public Boolean visitWaitingForComment()  { return true;  }
    @Override public Boolean visitWaitingForRework()   { return true;  }
    @Override public Boolean visitWaitingForReviewers(){ return true;  }

    /**
     * Planning, annotating, pool and in-progress types all fall into the not-waiting group.
     */
    @Override public Boolean visitInPlanning()         { return false; }
    @Override public Boolean visitAnnotatingRequest()  { return false; }
    @Override public Boolean visitAnnotatingRespond()  { return false; }
    @Override public Boolean visitReviewPoolRequest()  { return false; }
    @Override public Boolean visitReviewPoolRespond()  { return false; }
    @Override public Boolean visitInRework()           { return false; }
    @Override public Boolean visitInProgressRespond()  { return false; }
    @Override public Boolean visitInProgressAttack()   { return false; }

    /**
     * Unconfigured and unrecognized types return false rather than failing.
     */
    @Override public Boolean visitUserNotConfigured()  { return false; }
    @Override public Boolean visitUnrecognized()       { return false; }
}
