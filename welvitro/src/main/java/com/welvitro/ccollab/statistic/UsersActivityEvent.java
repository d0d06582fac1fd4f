/*
 * Carries user, group, seat and denied-access counts as one statistics event, named by getName.
 * Each getter carries StatisticCollectionSystemEventProperty with one of the label constants,
 * pairing every counter with its display label; the setters carry none. The UsersStatistic
 * constructor fills seven counters, and the rest stay 0 until their setters run, as
 * registerUsersActivityEvent does for groups, seats and denied access.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

/**
 * This class is used to store information about Collaborator Server users.
 */
public class UsersActivityEvent extends CollaboratorEvent {

    /**
     * Returned by getName as the fixed name of this event.
     */
    private static final String EVENT_NAME = "Users Activity";
    /**
     * These private labels are used only in the annotations on the matching getters below, so
     * changing one changes only the label of that counter.
     */
    private static final String ADMINS_COUNT_NAME = "Number of admins";
    private static final String GROUP_ADMINS_COUNT_NAME = "Number of group admins";
    private static final String USERS_COUNT_NAME = "Number of users";
    private static final String GROUPS_COUNT_NAME = "Number of groups";
    private static final String LOGGED_IN_USERS_COUNT_NAME = "Number of logged-in users";
    private static final String DISABLED_USERS_COUNT_NAME = "Number of disabled users";
    private static final String ACTIVE_LAST_30_DAYS_USERS_COUNT_NAME = "Number of users active for last 30 days";
    private static final String ACTIVE_LAST_24_HOURS_USERS_COUNT_NAME = "Number of users active for last 24 hours";
    private static final String FIXED_SEATS_IN_USE_COUNT_NAME = "Number of fixed seats in use";
    private static final String FLOATING_SEATS_IN_USE_COUNT_NAME = "Number of floating seats in use";
    private static final String FIXED_SEATS_COUNT_NAME = "Number of fixed seats";
    private static final String FLOATING_SEATS_COUNT_NAME = "Number of floating seats";
    private static final String USERS_DENIED_ACCESS_COUNT_NAME = "Number of denied access users";
    private static final String SIGN_IN_DENIED_ACCESS_COUNT_NAME = "Number of sign in attempts denied";

    /**
     * Plain int counters that start at 0; no setter checks for negative values.
     */
    private int adminsCount;
    private int groupAdminsCount;
    private int usersCount;
    private int groupsCount;
    private int loggedInUsersCount;
    private int disabledUsersCount;
    private int activeLast30DaysUsersCount;
    private int activeLast24HoursUsersCount;
    private int fixedSeatsInUseCount;
    private int floatingSeatsInUseCount;
    private int fixedSeatsCount;
    private int floatingSeatsCount;
    private int usersDeniedAccessCount;
    private int signInDeniedAccessCount;

    /**
     * Leaves every counter at 0.
     */
    public UsersActivityEvent() {
    }

    /**
     * Copies seven counts; loggedInNowUsersCount is not taken, and a null argument throws
     * NullPointerException.
     */
    public UsersActivityEvent(UsersStatistic usersStatistic) {
        usersCount = usersStatistic.getUsersCount();
        adminsCount = usersStatistic.getAdminsCount();
        groupAdminsCount = usersStatistic.getGroupAdminsCount();
        loggedInUsersCount = usersStatistic.getLoggedInUsersCount();
        disabledUsersCount = usersStatistic.getDisabledUsersCount();
        activeLast24HoursUsersCount = usersStatistic.getActiveLast24HoursUsersCount();
        activeLast30DaysUsersCount = usersStatistic.getActiveLast30DaysUsersCount();
    }

    @Override
    public String getName() {
        // The same name is returned for every instance.
        return EVENT_NAME;
    }


    /**
     * Counts active users for whom isAdministrator() is true; disabled administrators are not
     * included.
     */
    @StatisticCollectionSystemEventProperty(name = ADMINS_COUNT_NAME)
    public int getAdminsCount() {
        return adminsCount;
    }

    public void setAdminsCount(int adminsCount) {
        this.adminsCount = adminsCount;
    }

    @StatisticCollectionSystemEventProperty(name = GROUP_ADMINS_COUNT_NAME)
    public int getGroupAdminsCount() {
        return groupAdminsCount;
    }

    public void setGroupAdminsCount(int groupAdminsCount) {
        this.groupAdminsCount = groupAdminsCount;
    }

    @StatisticCollectionSystemEventProperty(name = USERS_COUNT_NAME)
    public int getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    /**
     * Set from the engine's count of GroupGroupsData objects, not from UsersStatistic.
     */
    @StatisticCollectionSystemEventProperty(name = GROUPS_COUNT_NAME)
    public int getGroupsCount() {
        return groupsCount;
    }

    public void setGroupsCount(int groupsCount) {
        this.groupsCount = groupsCount;
    }

    /**
     * Filled from active users for whom hasLoggedInBefore() is true, not from the floating-seat
     * count.
     */
    @StatisticCollectionSystemEventProperty(name = LOGGED_IN_USERS_COUNT_NAME)
    public int getLoggedInUsersCount() {
        return loggedInUsersCount;
    }

    public void setLoggedInUsersCount(int loggedInUsersCount) {
        this.loggedInUsersCount = loggedInUsersCount;
    }

    @StatisticCollectionSystemEventProperty(name = DISABLED_USERS_COUNT_NAME)
    public int getDisabledUsersCount() {
        return disabledUsersCount;
    }

    public void setDisabledUsersCount(int disabledUsersCount) {
        this.disabledUsersCount = disabledUsersCount;
    }

    /**
     * Every user counted in the 24-hour figure is also counted here, so this is never below that
     * figure when both come from getUsersStatistic.
     */
    @StatisticCollectionSystemEventProperty(name = ACTIVE_LAST_30_DAYS_USERS_COUNT_NAME)
    public int getActiveLast30DaysUsersCount() {
        return activeLast30DaysUsersCount;
    }

    public void setActiveLast30DaysUsersCount(int activeLast30DaysUsersCount) {
        this.activeLast30DaysUsersCount = activeLast30DaysUsersCount;
    }

    @StatisticCollectionSystemEventProperty(name = ACTIVE_LAST_24_HOURS_USERS_COUNT_NAME)
    public int getActiveLast24HoursUsersCount() {
        return activeLast24HoursUsersCount;
    }

    public void setActiveLast24HoursUsersCount(int activeLast24HoursUsersCount) {
        this.activeLast24HoursUsersCount = activeLast24HoursUsersCount;
    }

    /**
     * Both in-use figures are set after construction, so an event built only from UsersStatistic
     * reports 0 for them.
     */
    @StatisticCollectionSystemEventProperty(name = FIXED_SEATS_IN_USE_COUNT_NAME)
    public int getFixedSeatsInUseCount() {
        return fixedSeatsInUseCount;
    }

    public void setFixedSeatsInUseCount(int fixedSeatsInUseCount) {
        this.fixedSeatsInUseCount = fixedSeatsInUseCount;
    }

    @StatisticCollectionSystemEventProperty(name = FLOATING_SEATS_IN_USE_COUNT_NAME)
    public int getFloatingSeatsInUseCount() {
        return floatingSeatsInUseCount;
    }

    public void setFloatingSeatsInUseCount(int floatingSeatsInUseCount) {
        this.floatingSeatsInUseCount = floatingSeatsInUseCount;
    }

    /**
     * Stays 0 when no stored license exists, as does the floating total.
     */
    @StatisticCollectionSystemEventProperty(name = FIXED_SEATS_COUNT_NAME)
    public int getFixedSeatsCount() {
        return fixedSeatsCount;
    }

    public void setFixedSeatsCount(int fixedSeatsCount) {
        this.fixedSeatsCount = fixedSeatsCount;
    }

    @StatisticCollectionSystemEventProperty(name = FLOATING_SEATS_COUNT_NAME)
    public int getFloatingSeatsCount() {
        return floatingSeatsCount;
    }

    public void setFloatingSeatsCount(int floatingSeatsCount) {
        this.floatingSeatsCount = floatingSeatsCount;
    }

    /**
     * Both denied counts cover the previous 30 days and differ only by the boolean passed to
     * getLicenseCountReachedForDaysInterval.
     */
    @StatisticCollectionSystemEventProperty(name = USERS_DENIED_ACCESS_COUNT_NAME)
    public int getUsersDeniedAccessCount() {
        return usersDeniedAccessCount;
    }

    public void setUsersDeniedAccessCount(int usersDeniedAccessCount) {
        this.usersDeniedAccessCount = usersDeniedAccessCount;
    }

    @StatisticCollectionSystemEventProperty(name = SIGN_IN_DENIED_ACCESS_COUNT_NAME)
    public int getSignInDeniedAccessCount() {
        return signInDeniedAccessCount;
    }

    public void setSignInDeniedAccessCount(int signInDeniedAccessCount) {
        this.signInDeniedAccessCount = signInDeniedAccessCount;
    }
}
