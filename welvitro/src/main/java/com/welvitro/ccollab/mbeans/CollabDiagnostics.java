/*
 * Lets a management client start checks and repairs and follow them by notification. Each public
 * operation wraps a new diagnostic in a DiagnosticBatchTask, queues it with the batch manager and
 * returns at once; the task later runs on the engine the batch manager supplies. A per-run
 * NotifyingProgressMonitor and NotifyingDiagnosticRunner turn progress and the final result into
 * Progress and Completion notifications, and failures become Error notifications. All of them go
 * through the outer sendNotification, which logs each one and numbers it from the shared seq
 * counter.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.BatchTasks;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.batch.BatchTaskManager;
import com.welvitro.ccollab.diagnostics.AddPushPinNumberDiagnostic;
import com.welvitro.ccollab.diagnostics.ContentCacheCleanupDiagnostic;
import com.welvitro.ccollab.diagnostics.ContentCacheCleanupUnusedDiagnostic;
import com.welvitro.ccollab.diagnostics.ContentCacheDiagnostic;
import com.welvitro.ccollab.diagnostics.DatabaseIntegrityDiagnostic;
import com.welvitro.ccollab.diagnostics.DatabaseSchemaDiagnostic;
import com.welvitro.ccollab.diagnostics.FixDatabaseDataDiagnostic;
import com.welvitro.ccollab.diagnostics.FixPushPinDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.ccollab.diagnostics.InvalidSubscriptionDiagnostic;
import com.welvitro.ccollab.diagnostics.UpdateConversationsDiagnostic;
import com.welvitro.ccollab.diagnostics.UserLoginDifferByCaseDiagnostic;
import com.welvitro.util.IntervalTimer;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class CollabDiagnostics extends NotificationBroadcasterSupport implements CollabDiagnosticsMBean {

    public static final String NAME = "CollabDiagnostics";
    private static final Log log = LogFactory.getLog(CollabDiagnostics.class);

    /**
     * Shared by all tasks, so notifications from diagnostics running at the same time still get
     * distinct, rising sequence numbers starting at 0.
     */
    private AtomicLong seq = new AtomicLong(0);

    public void contentCacheCleanupDiagnostic() {
        startDiagnostic(new ContentCacheCleanupDiagnostic());
    }

    public void contentCacheCleanupUnusedDiagnostic() {
        startDiagnostic(new ContentCacheCleanupUnusedDiagnostic());
    }

    public void contentCacheDiagnostic() {
        startDiagnostic(new ContentCacheDiagnostic());
    }

    public void databaseIntegrityDiagnostic() {
        startDiagnostic(new DatabaseIntegrityDiagnostic());
    }

    public void databaseSchemaDiagnostic() {
        startDiagnostic(new DatabaseSchemaDiagnostic());
    }

    public void fixDatabaseDataDiagnostic() {
        startDiagnostic(new FixDatabaseDataDiagnostic());
    }

    public void userLoginDifferByCaseDiagnsotic() {
        startDiagnostic(new UserLoginDifferByCaseDiagnostic());
    }

    public void addPushPinNumberDiagnostic() {
        startDiagnostic(new AddPushPinNumberDiagnostic());
    }

    public void fixPushPinDiagnostic() {
        startDiagnostic(new FixPushPinDiagnostic());
    }

    public void updateConversationsDiagnostic() {
        startDiagnostic(new UpdateConversationsDiagnostic());
    }

    public void invalidSubscriptionsDiagnostic() {
        startDiagnostic(new InvalidSubscriptionDiagnostic());
    }

    /**
     * Queues rather than runs, so the calling operation never waits for the diagnostic or sees its
     * outcome.
     */
    private void startDiagnostic(IDiagnostic diagnostic) {
        BatchTasks.getBatchManager().queue(new DiagnosticBatchTask(diagnostic));
    }

    /**
     * The throwable only reaches the log; the notification carries just the type and message, with
     * this MBean as its source.
     */
    private void sendNotification(String type, String message, Throwable e) {
        if(log.isInfoEnabled()) log.info("type=" + type + " message=" + message, e);
        sendNotification(new Notification(type, this, seq.getAndIncrement(), message));
    }

    private class NotifyingProgressMonitor implements IProgressMonitor {

        private static final String PROGRESS_TYPE = "Progress";
        double totalWork;
        double amountWorked;
        IntervalTimer beenLongEnough = new IntervalTimer(60000);
        String taskName;

        public void beginTask(String name, int totalWork) {
            this.taskName = name;
            // Clamped to at least 1 so the percent arithmetic never divides by zero;
            // beginTask(name, 0) counts as one unit of work.
            this.totalWork = Math.max(totalWork, 1);
            amountWorked = 0;
            beenLongEnough.reset();
            notify("Begin Task: " + taskName);
        }

        public void done() {
            // Jumps straight to the total, so any later update reports 100%.
            amountWorked = totalWork;
            notify("Done");
        }

        public void internalWorked(double work) {
            int beforePercentComplete = (int)(100 * amountWorked / totalWork);
            // If the sum overflows to infinity, the work is treated as complete instead of
            // breaking the ratio.
            if (Double.isInfinite(amountWorked + work)) {
                amountWorked = totalWork;
            } else {
                amountWorked += work;
            }
            // Capped at 100 when the reported work exceeds the total.
            int percentComplete = (int)Math.min(100.0 * amountWorked / totalWork, 100.0);
            // Reports only on a whole-percent rise or when the timer says enough time has passed.
            // With totalWork 200, going from 2 to 3 units stays at 1% and sends nothing, while
            // going from 3 to 4 moves from 1% to 2% and sends an update.
            if (beenLongEnough.elapsed() || percentComplete > beforePercentComplete) {
                notify("Update: " + percentComplete + "% complete");
            }
        }

        /**
         * Always answers false and setCanceled ignores its argument, so a started diagnostic
         * cannot be stopped through this monitor.
         */
        public boolean isCanceled() {
            return false;
        }

        public void setCanceled(boolean value) {
        }

        public void setTaskName(String name) {
            taskName = name;
            // Blank names are still stored but send no notification.
            if(StringUtils.isNotBlank(taskName)) notify("Task Now: " + taskName);
        }

        public void subTask(String name) {
            // Subtask names replace the task name rather than nesting under it.
            setTaskName(name);
        }

        public void worked(int work) {
            internalWorked(work);
        }

        private void notify(String message) {
            sendNotification(PROGRESS_TYPE, message, null);
        }
    }

    private class NotifyingDiagnosticRunner implements IDiagnosticRunner {

        private Engine engine;

        public NotifyingDiagnosticRunner(Engine engine) {
            this.engine = engine;
        }

        public Engine getEngine() {
            return engine;
        }

        /**
         * The result is rendered with its toString; a null comment appears as the text null.
         */
        public void registerDiagnosticCompletion(String title, Result result, String comment) {
            sendNotification("Completion", "Title: " + title + "; Result: " + result + "; Comment: " + comment, null);
        }
    }

    private class DiagnosticBatchTask implements BatchTaskManager.BatchTask {
        IDiagnostic diagnostic;

        public DiagnosticBatchTask(IDiagnostic diagnostic) {
            this.diagnostic = diagnostic;
        }

        public void run(Engine engine) throws Throwable {
            try {
                // Each run gets its own runner and monitor bound to the engine the batch manager
                // passes in, so progress counts start fresh per diagnostic.
                IDiagnosticRunner runner = new NotifyingDiagnosticRunner(engine);
                IProgressMonitor monitor = new NotifyingProgressMonitor();
                diagnostic.run(runner, monitor);
            } catch (Throwable e) {
                sendNotification("Error", "Exception running diagnostic", e);
            }
        }
    }
}
