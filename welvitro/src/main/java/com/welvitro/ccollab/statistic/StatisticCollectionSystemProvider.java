/*
 * getDefaultStatisticCollectionSystem always returns the same instance, built once when the class
 * loads. Both of its methods ask the log's level on every call, so a change of level takes effect
 * without a restart.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.IStatisticCollectionSystem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the usage-statistics collection system. Events stay on this server: they are written to
 * the log "com.welvitro.ccollab.statistic.events", and collected only while that log is enabled
 * at DEBUG level. Nothing is sent to any other address.
 */
public final class StatisticCollectionSystemProvider {

    private static final IStatisticCollectionSystem DEFAULT = new LogStatisticCollectionSystem();

    private StatisticCollectionSystemProvider() {
    }

    public static IStatisticCollectionSystem getDefaultStatisticCollectionSystem() {
        return DEFAULT;
    }

    private static final class LogStatisticCollectionSystem implements IStatisticCollectionSystem {
        private static final Log EVENTS = LogFactory.getLog("com.welvitro.ccollab.statistic.events");

        @Override
        public boolean isEnabled() {
            return EVENTS.isDebugEnabled();
        }

        @Override
        public void registerEvent(CollaboratorEvent event) {
            // Checked again here because callers may register an event without asking isEnabled;
            // the guard skips the log call entirely when DEBUG is off.
            if (EVENTS.isDebugEnabled()) {
                EVENTS.debug(event);
            }
        }
    }
}
