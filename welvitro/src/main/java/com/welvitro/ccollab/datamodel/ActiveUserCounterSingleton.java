/*
 * Keeps one process-wide table of logged-in users keyed by user id, which is what licence seats
 * are counted from. Every method synchronizes on the single instance, so acquire checks for a free
 * seat and takes it as one step. Readers get a snapshot copy rather than the live map.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The users logged in to this server now, each holding a seat of the licence, by user id. A user
 * gets in through {@link LicenseManager#checkLicenseForUserLogin(User, String)} and leaves on
 * log-out ({@link #release(User)}); the seats live as long as the server runs.
 */
public final class ActiveUserCounterSingleton {
    private static final ActiveUserCounterSingleton INSTANCE = new ActiveUserCounterSingleton();

    /**
     * Insertion-ordered for getActiveUsersMap. Putting an id that is already present replaces its
     * stamp but keeps its first position.
     */
    private final Map<Integer, UserActivityStamp> activeUsers = new LinkedHashMap<Integer, UserActivityStamp>();

    private ActiveUserCounterSingleton() {
    }

    public static ActiveUserCounterSingleton getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isUserLogged(User user) {
        return user != null && activeUsers.containsKey(user.getId());
    }

    /** A copy of the logged-in users and their latest activity, in log-in order. */
    public synchronized Map<Integer, UserActivityStamp> getActiveUsersMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<Integer, UserActivityStamp>(activeUsers));
    }

    /**
     * Gives the user a seat unless all are taken (a user who holds one keeps it).
     *
     * @param seats the seats there are; -1 for as many as there are users
     * @return whether the user holds a seat now
     */
    synchronized boolean acquire(User user, String source, int seats) {
        // A user already holding a seat always passes, and a negative seat count never limits.
        // E.g. with seats 5 and five others logged in, a new user is refused.
        if (!activeUsers.containsKey(user.getId()) && seats >= 0 && activeUsers.size() >= seats) {
            return false;
        }
        // The stamp is refreshed with the current login and source even for a user who already
        // held a seat.
        activeUsers.put(user.getId(), new UserActivityStamp(user.getLogin(), source));
        return true;
    }

    /** The user logged out: the seat is free again. */
    public synchronized void release(User user) {
        // Removing an id that is not present changes nothing, so a repeated log-out has no effect.
        activeUsers.remove(user.getId());
    }
}
