package com.welvitro.ccollab.datamodel;

/**
 * The settings that decide how review notifications are mailed (SystemGlobals holds them).
 */
public interface IReviewSettings
{
    /** The sender address of notifications. */
    String getDefaultFromAddress();

    /** Addresses, separated by commas, that receive a copy of every notification; "" for none. */
    String getNotificationEmailList();

    /** Whether notifications are sent in the name of the user who caused them. */
    boolean getSendEmailFromUser();
}
