package com.welvitro.ccollab.cache;

import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.collections.StatisticsAccumulator;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton holding servlet uptime, hit and login statistics.
 */
@Mutable
@ThreadSafe
public enum ServletStateManager {

    INSTANCE;

    /**
     * Field initializers run before this body, so the atomics already exist here. The reset stamps
     * the start of the first statistics period. initTimeMillis stays 0 until
     * registerServletInitialization is called.
     */
    ServletStateManager() {
        resetServletStatistics();
    }

    private final AtomicLong initTimeMillis = new AtomicLong();
    private final AtomicLong lastResetTimeMillis = new AtomicLong();
    private final AtomicLong webAppServletHitCount = new AtomicLong();
    private final AtomicLong loginAuthenticatedCount = new AtomicLong();
    private final AtomicLong loginFailureOverLicenseCount = new AtomicLong();
    private final transient StatisticsAccumulator servletExecutionTime = new StatisticsAccumulator();

    /**
     * @return count of milliseconds since registerServletInitialization was called
     */
    public long getServletUptimeMillis() {
        // Before registerServletInitialization runs, initTimeMillis is 0, so this returns the full
        // current epoch time in milliseconds.
        return (System.currentTimeMillis() - initTimeMillis.longValue());
    }


    public void registerServletInitialization() {
        initTimeMillis.set(System.currentTimeMillis());
    }


    /**
     * @return count of registered servlet hits since last reset
     */
    public long getWebAppServletHitCount() {
        return webAppServletHitCount.longValue();
    }

    /**
     * The count and the accumulator are updated separately, so a reader can briefly see a hit
     * counted whose time is not yet accumulated.
     */
    public void registerWebAppServletHit(long millisToComplete) {
        webAppServletHitCount.incrementAndGet();
        servletExecutionTime.accumulate(millisToComplete);
    }


    /**
     * @return Milliseconds taken by the registered servlet hits
     */
    public StatisticsAccumulator getServletExecutionMillis() {
        // Returns the live accumulator, so a later reset also clears what a caller is holding.
        return servletExecutionTime;
    }

    /**
     * @return Number of registered authenticated logins since last reset
     */
    public long getLoginAuthenticatedCount() {
        return loginAuthenticatedCount.longValue();
    }

    public void registerLoginAuthenticated() {
        loginAuthenticatedCount.incrementAndGet();
    }

    /**
     * @return Number of registered logins that violated the license since last reset
     */
    public long getFailureOverLicenseCount() {
        return loginFailureOverLicenseCount.longValue();
    }

    public void registerLoginLicenseViolation() {
        loginFailureOverLicenseCount.incrementAndGet();
    }

    /**
     * Provides amount of time since last reset.
     *
     * @return Milliseconds since last reset.
     */
    public long getMillisSinceStatReset() {
        return System.currentTimeMillis() - lastResetTimeMillis.longValue();
    }


    /**
     * Clears all statistics and restarts the time since last reset.
     */
    public void resetServletStatistics() {
        // The values are not reset atomically together, so concurrent readers may see a mix of old and new values.
        servletExecutionTime.reset();
        webAppServletHitCount.set(0);
        loginAuthenticatedCount.set(0);
        loginFailureOverLicenseCount.set(0);
        lastResetTimeMillis.set(System.currentTimeMillis());
    }

}
