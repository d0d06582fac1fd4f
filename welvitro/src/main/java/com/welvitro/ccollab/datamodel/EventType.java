/*
 * Enumerates the kinds of review event as constants that each override accept. Each constant pulls
 * the fields its kind uses from the ReviewEvent and passes them to the matching visitor method, so
 * callers branch on the event kind without a switch.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.DefectState;

/**
 * The kinds of recorded review events (ReviewEvent, stored by name); each hands its event's
 * details to the matching method of a visitor.
 */
public enum EventType
{
    /** A user changed the state of a defect. */
    DEFECT_STATE_CHANGED
    {
        @Override
        public <R> R accept( ReviewEvent event, IEventVisitor<R> visitor )
        {
            return visitor.visitDefectStateChanged( event.getDefect(), event.getDefectState(), event.getUser() );
        }
    };

    /** Does something different for each kind of event. */
    public interface IEventVisitor<R>
    {
        /** The defect went to the state by the actor's change. */
        R visitDefectStateChanged( Defect defect, DefectState state, User actor );
    }

    /** A visitor that returns null for each kind of event it doesn't override. */
    public abstract static class AbstractEventVisitor<R> implements IEventVisitor<R>
    {
        public R visitDefectStateChanged( Defect defect, DefectState state, User actor )
        {
            return null;
        }
    }

    /**
     * Abstract, so every new constant must supply its own dispatch; a new kind also needs a method
     * in IEventVisitor.
     */
    public abstract <R> R accept( ReviewEvent event, IEventVisitor<R> visitor );
}
