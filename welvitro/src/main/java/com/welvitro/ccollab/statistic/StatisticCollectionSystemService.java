/*
 * Builds usage-statistics events from server state and hands them to the default statistic
 * collection system from StatisticCollectionSystemProvider. Each register method fetches that
 * system, fills an event from the engine, the stored license or the system globals, and calls
 * registerEvent. The server, settings, users-activity and report methods return early when the
 * system is disabled; the review-created and add-materials methods call registerEvent without that
 * check. Every register method catches any exception and logs it at debug level, so its callers
 * never see a failure. registerServerStartEvent opens its own engine, shares it with
 * registerServerSettingsEvent and closes it afterwards; the other engine-taking methods use an
 * engine the caller owns.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupGroupsData;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.triggers.CollabTrigger;
import com.welvitro.statistic.IStatisticCollectionSystem;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All members are static, and the only field is the shared logger.
 */
public final class StatisticCollectionSystemService {

    /**
     * Receives the exceptions swallowed by the register methods, at debug level only, so failures
     * stay out of sight unless debug logging is on for this class.
     */
    private static final Log log = LogFactory.getLog(StatisticCollectionSystemService.class);

    /**
     * Save information about Cc Server
     */
    public static void registerServerStartEvent() {
        // Declared outside the try so the finally block can see it; it stays null when the method
        // returns early or fails before the engine is obtained, and then nothing is closed.
        Engine engine = null;
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();
            if(!statisticCollectionSystem.isEnabled()) {
                return;
            }

            // This engine is owned by this method; from here on the finally block closes it on
            // every path, including an exception.
            engine = CollabReusable.getEngine(null);

            // The stored license may be absent; the event is then still sent, with the license
            // fields left at the event's defaults and only the database server name set.
            LicenseCode displayLicenseCode = LicenseManager.getStoredLicenseCode(engine);
            ServerStartEvent serverStartEvent = new ServerStartEvent();

            if(displayLicenseCode != null) {
                serverStartEvent.setProductFeatures(displayLicenseCode.getProductFeatures());
                serverStartEvent.setFixedSeatsCount(displayLicenseCode.getNumFixedUsers());
                serverStartEvent.setFloatingSeatsCount(displayLicenseCode.getNumFloatingUsers());
                serverStartEvent.setSeatsExpirationDate(displayLicenseCode.getExpirationDate());
                serverStartEvent.setUpdatesExpirationDate(displayLicenseCode.getUpgradeExpirationDate());
                serverStartEvent.setLicenseCompanyKey(displayLicenseCode.getCompanyKey());
            }

            serverStartEvent.setDatabaseServerName(engine.getDatabaseServerName());
            // The start event is registered before the settings event is built, so a failure while
            // gathering settings cannot lose it; registerServerSettingsEvent also catches its own
            // exceptions.
            statisticCollectionSystem.registerEvent(serverStartEvent);

            // Register Server settings event
            registerServerSettingsEvent(engine);
        }
        catch (Exception ex) {
            // Any exception from the lookup, license or engine calls ends the method after a debug
            // log, and the finally block still runs.
            log.debug(ex.getMessage(), ex);
        }
        finally {
            if(engine != null) {
                // Closing has to wait until here because registerServerSettingsEvent used the same
                // engine just before.
                engine.close(true);
            }
        }
    }

    /**
     * Save information about Cc Server settings
     */
    public static void registerServerSettingsEvent(Engine engine) {
        // The engine belongs to the caller and is not closed here; a null engine fails at
        // getSystemGlobals and is only logged.
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();
            if(!statisticCollectionSystem.isEnabled()) {
                return;
            }

            SystemGlobals systemGlobals = engine.getSystemGlobals();

            ServerSettingsEvent serverSettingsEvent = new ServerSettingsEvent();
            serverSettingsEvent.setJiraIntegrationEnabled(systemGlobals.getEnableJiraIntegration());
            serverSettingsEvent.setTfsIntegrationEnabled(systemGlobals.getEnableTfsIntegration());
            serverSettingsEvent.setGitHubIntegrationEnabled(systemGlobals.getEnableGitHubIntegration());
            serverSettingsEvent.setBitbucketIntegrationEnabled(systemGlobals.getEnableBitbucketIntegration());
            serverSettingsEvent.setGitlabIntegrationEnabled(systemGlobals.getEnableGitLabIntegration());
            serverSettingsEvent.setSSOEnabled(systemGlobals.isSSOEnabled());
            // Electronic signatures count as enabled for every status other than NO.
            serverSettingsEvent.setElectronicSignaturesEnabled(systemGlobals.getESignatureEnableStatus() != SystemGlobals.ESigEnableStatus.NO);

            // Counts the system triggers whose isEmpty() is false; for example five loaded
            // triggers of which two are empty give a count of three.
            int triggersCount = 0;
            CollabTrigger[] systemTriggers = CollabTrigger.loadSystemTriggers(engine);
            for(CollabTrigger systemTrigger : systemTriggers) {
                if(systemTrigger.isEmpty()) {
                    continue;
                }
                triggersCount++;
            }
            serverSettingsEvent.setTriggersCount(triggersCount);

            // The count is the size of the list returned by externalLinksFind with
            // Integer.MAX_VALUE and null, so the whole list is loaded just to take its size.
            serverSettingsEvent.setAutomaticLinksCount(engine.externalLinksFind(Integer.MAX_VALUE, null).size());

            statisticCollectionSystem.registerEvent(serverSettingsEvent);
        }
        catch (Exception ex) {
             log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Register event about new Review
     */
    public static void registerReviewCreatedEvent() {
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();

            // The event is passed on without consulting isEnabled, and any exception from the
            // lookup or registerEvent is logged at debug level.
            statisticCollectionSystem.registerEvent(new ReviewCreatedEvent());
        }
        catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Register added materials event
     * @param addMaterialsStatistic Add materials statistic
     */
    public static void registerAddMaterialsEvent(AddMaterialsStatistic addMaterialsStatistic) {
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();

            // Events are registered in iterator order; if one registerEvent call throws, the loop
            // stops and the rest are not sent. A null argument throws here and is caught like any
            // other failure.
            Iterator<AddMaterialsEvent> eventIterator = addMaterialsStatistic.getIterator();
            while(eventIterator.hasNext()) {
                AddMaterialsEvent event = eventIterator.next();
                statisticCollectionSystem.registerEvent(event);
            }
        }
        catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Save information about Cc Server users
     */
    public static void registerUsersActivityEvent(Engine engine) {
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();
            if(!statisticCollectionSystem.isEnabled()) {
                return;
            }

            // The per-user counts come from getUsersStatistic, which loads every user; groups,
            // seats and denied-access counts are added below.
            UsersActivityEvent usersActivityEvent = new UsersActivityEvent(getUsersStatistic(engine));
            usersActivityEvent.setGroupsCount(engine.getObjectDataCount(GroupGroupsData.class));

            // Fixed seats in use is the length of the array the engine query returns, while the
            // floating figure comes from a static call that takes no engine.
            usersActivityEvent.setFixedSeatsInUseCount(LicenseCode.getFixedSeatsInUse(engine).length);
            usersActivityEvent.setFloatingSeatsInUseCount(LicenseCode.getSeatsInUse().intValue());

            // Without a stored license the seat totals stay 0 while the in-use counts are still
            // set.
            LicenseCode licenseCode = LicenseManager.getStoredLicenseCode(engine);
            if(licenseCode != null) {
                usersActivityEvent.setFixedSeatsCount(licenseCode.getNumFixedUsers());
                usersActivityEvent.setFloatingSeatsCount(licenseCode.getNumFloatingUsers());
            }

            // Denied access counts for the previous 30 days
            usersActivityEvent.setUsersDeniedAccessCount(engine.getLicenseCountReachedForDaysInterval(30, true));
            // Both counts cover the same 30 days; the boolean alone picks the figure, true for
            // denied users and false for denied sign-in attempts.
            usersActivityEvent.setSignInDeniedAccessCount(engine.getLicenseCountReachedForDaysInterval(30, false));

            statisticCollectionSystem.registerEvent(usersActivityEvent);
        }
        catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Public and without its own try, so an engine failure reaches the caller directly. The
     * engine's user total is stored and also passed to usersFind as its argument.
     */
    public static UsersStatistic getUsersStatistic(Engine engine) {
        UsersStatistic usersStatistic = new UsersStatistic();
        usersStatistic.setUsersCount(engine.usersNumTotal());

        // Load all users
        List<User> allUsers = engine.usersFind(usersStatistic.getUsersCount());
        // Disabled users add only to disabledUsersCount; each active user is tested against every
        // condition independently, so one user can raise several counters.
        for(User user : allUsers) {
            if(user.isActive()) {
                long idleTime = user.getIdleTime();

                if(user.isAdministrator()) {
                    usersStatistic.adminsCount++;
                }

                if(User.isGroupAdmin(user)) {
                    usersStatistic.groupAdminsCount++;
                }

                if(user.isFloatingSeat()) {
                    // isFloatingSeat() feeds loggedInNowUsersCount, which UsersActivityEvent's
                    // constructor does not copy.
                    usersStatistic.loggedInNowUsersCount++;
                }

                if(user.hasLoggedInBefore()) {
                    usersStatistic.loggedInUsersCount++;
                }

                // An idle time of 0 or less counts toward neither activity window.
                if(idleTime > 0) {
                    // 24 * 3600 * 1000 is 86,400,000 ms, one day, and fits in int arithmetic; a
                    // user idle one hour (3,600,000 ms) counts in both windows.
                    if(idleTime < 24 * 3600 * 1000) {
                        usersStatistic.activeLast24HoursUsersCount++;
                    }

                    // 30L forces long arithmetic because 2,592,000,000 ms exceeds
                    // Integer.MAX_VALUE (2,147,483,647); a user idle two days (172,800,000 ms)
                    // counts here but not in the 24-hour window.
                    if(idleTime < 30L * 24 * 3600 * 1000) {
                        usersStatistic.activeLast30DaysUsersCount++;
                    }
                }
            }
            else {
                usersStatistic.disabledUsersCount++;
            }
        }

        return usersStatistic;
    }

    /**
     * The two public report methods end here; the enum values are turned into names by
     * GenerateReportEvent helpers, and reportName is set as given.
     */
    private static void registerGenerateReportEvent(GenerateReportEvent.ReportView reportView, GenerateReportEvent.ReportType reportType, String reportName) {
        try {
            IStatisticCollectionSystem statisticCollectionSystem = StatisticCollectionSystemProvider.getDefaultStatisticCollectionSystem();
            if(!statisticCollectionSystem.isEnabled()) {
                return;
            }

            GenerateReportEvent generateReportEvent = new GenerateReportEvent();
            generateReportEvent.setReportName(reportName);
            generateReportEvent.setReportView(GenerateReportEvent.getReportViewName(reportView));
            generateReportEvent.setReportType(GenerateReportEvent.getReportTypeName(reportType));
            statisticCollectionSystem.registerEvent(generateReportEvent);
        }
        catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
        }
    }

    /**
     * Web reports are always recorded with the web view and the html type.
     */
    public static void registerGenerateWebReportEvent(String reportName) {
        registerGenerateReportEvent(GenerateReportEvent.ReportView.web, GenerateReportEvent.ReportType.html, reportName);
    }

    /**
     * Exported reports keep the caller's report type and get the exported view.
     */
    public static void registerGenerateExportedReportEvent(GenerateReportEvent.ReportType reportType, String reportName) {
        registerGenerateReportEvent(GenerateReportEvent.ReportView.exported, reportType, reportName);
    }
}
