/*
 * Defines four review roles. fromSystemName upper-cases its input with Locale.ROOT, so "reviewer"
 * gives REVIEWER, and an unknown name throws IllegalArgumentException.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.Locale;

public enum Role {
    AUTHOR, MODERATOR, REVIEWER, OBSERVER;
    public static Role fromSystemName(String systemName) {
        return valueOf(systemName.toUpperCase(Locale.ROOT));
    }
}
