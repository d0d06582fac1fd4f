/*
 * Review-created statistics event that adds only its name and no properties of its own.
 */
package com.welvitro.ccollab.statistic;

public class ReviewCreatedEvent
        extends CollaboratorEvent {

    private final static String EVENT_NAME = "Review Created";

    @Override
    public String getName() {
        return EVENT_NAME;
    }
}
