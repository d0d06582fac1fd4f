/*
 * Mutable tally of per-user counts built by getUsersStatistic, which sets usersCount through its
 * setter and increments the other fields directly through package access. Every counter starts at
 * 0 and nothing resets it, so each tally needs a fresh instance.
 */
package com.welvitro.ccollab.statistic;

/**
 * User activity statistic
 */
public class UsersStatistic {
    /**
     * Package access lets code in this package increment the fields without setters.
     */
    int usersCount;
    int adminsCount;
    int groupAdminsCount;
    int disabledUsersCount;
    /**
     * Counted from isFloatingSeat() and exposed only here, since UsersActivityEvent does not copy
     * it.
     */
    int loggedInNowUsersCount;
    int loggedInUsersCount;
    /**
     * Only users with positive idle time under one day are counted; the 30-day field below
     * includes them as well.
     */
    int activeLast24HoursUsersCount;
    int activeLast30DaysUsersCount;

    public int getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    public int getAdminsCount() {
        return adminsCount;
    }

    public void setAdminsCount(int adminsCount) {
        this.adminsCount = adminsCount;
    }

    public int getGroupAdminsCount() {
        return groupAdminsCount;
    }

    public void setGroupAdminsCount(int groupAdminsCount) {
        this.groupAdminsCount = groupAdminsCount;
    }

    public int getDisabledUsersCount() {
        return disabledUsersCount;
    }

    public void setDisabledUsersCount(int disabledUsersCount) {
        this.disabledUsersCount = disabledUsersCount;
    }

    public int getLoggedInNowUsersCount() {
        return loggedInNowUsersCount;
    }

    public void setLoggedInNowUsersCount(int loggedInNowUsersCount) {
        this.loggedInNowUsersCount = loggedInNowUsersCount;
    }

    public int getLoggedInUsersCount() {
        return loggedInUsersCount;
    }

    public void setLoggedInUsersCount(int loggedInUsersCount) {
        this.loggedInUsersCount = loggedInUsersCount;
    }

    public int getActiveLast24HoursUsersCount() {
        return activeLast24HoursUsersCount;
    }

    public void setActiveLast24HoursUsersCount(int activeLast24HoursUsersCount) {
        this.activeLast24HoursUsersCount = activeLast24HoursUsersCount;
    }

    public int getActiveLast30DaysUsersCount() {
        return activeLast30DaysUsersCount;
    }

    public void setActiveLast30DaysUsersCount(int activeLast30DaysUsersCount) {
        this.activeLast30DaysUsersCount = activeLast30DaysUsersCount;
    }
}
