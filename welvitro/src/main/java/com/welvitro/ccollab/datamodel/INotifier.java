package com.welvitro.ccollab.datamodel;

/**
 * Delivers notifications (e.g. by e-mail); an engine hands the notifications of its changes to
 * the notifier it was built with.
 */
public interface INotifier
{
    /** Delivers the notification, at once and on this thread with waitForSend, else later. */
    void sendNotification( Notification notification, boolean waitForSend );
}
