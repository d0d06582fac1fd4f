/*
 * Provides a commons-logging Log that sends every message to an ESAPI logger and also to
 * java.util.logging Handlers registered for the current thread only. Handlers live in a per-thread
 * set: addThreadLocalHandler adds to it, and removeThreadLocalHandler drops the set once it is
 * empty. A thread with no handlers therefore gets ESAPI output alone. Commons levels map to JUL
 * levels as trace→FINER, debug→FINE, info→INFO, warn→WARNING, and error and fatal→SEVERE.
 */
package com.welvitro.ccollab.logging;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.logging.Log;
import org.owasp.esapi.ESAPI;

public class ThreadLocalHandlerLog implements Log {

    final private org.owasp.esapi.Logger logger;
    /**
     * null means the current thread has no handlers; removal resets the value to null rather than
     * leaving an empty set.
     */
    private static final ThreadLocal<Set<Handler>> HANDLERS = new ThreadLocal<Set<Handler>>();
    private final String name;

    public ThreadLocalHandlerLog(String name) {
        logger = ESAPI.getLogger(name);
        this.name = name;
    }

    public static void addThreadLocalHandler(Handler handler) {
        // The set is created on first use for each thread.
        if(HANDLERS.get()==null) HANDLERS.set(Sets.<Handler>newHashSet());
        HANDLERS.get().add(handler);
    }

    public static void removeThreadLocalHandler(Handler handler) {
        if(HANDLERS.get()==null) return;
        HANDLERS.get().remove(handler);
        // Resetting to null makes the level checks treat the thread as having no handlers.
        if(HANDLERS.get().isEmpty()) HANDLERS.set(null);
    }

    private boolean isEnabledForHandlers(Level level) {
        Set<Handler> handlers = HANDLERS.get();
        // With no handlers, only ESAPI decides the outcome. Otherwise one handler at or below the
        // level is enough: a FINE (500) message passes a FINE handler but not an INFO (800)
        // handler.
        if(handlers==null) return true;
        for(Handler handler: handlers) {
            if(level.intValue()>=handler.getLevel().intValue()) return true;
        }
        return false;
    }

    private void logToHandlers(Level level, Object message, Throwable t) {
        Set<Handler> handlers = HANDLERS.get();
        if(handlers==null) return;
        // One record is built and shared by all handlers, and each handler's own isLoggable
        // filters it. A null message becomes "".
        LogRecord record = new LogRecord(level, message==null ? "" : message.toString());
        record.setLoggerName(name);
        record.setMillis(System.currentTimeMillis());
        record.setThrown(t);

        for(Handler handler: handlers) {
            if(handler.isLoggable(record)) {
                handler.publish(record);
            }
        }
    }

    public boolean isTraceEnabled() {
        // Trace counts as enabled if either ESAPI or any handler accepts FINER.
        return logger.isTraceEnabled() || isEnabledForHandlers(Level.FINER);
    }

    /**
     * The message always goes to both ESAPI and the handlers, whatever isTraceEnabled returns;
     * each side applies its own level check.
     */
    public void trace(Object message, Throwable t) {
        logger.trace(null, message != null ? message.toString() : null, t);
        logToHandlers(Level.FINER, message, t);
    }

    public boolean isDebugEnabled() {
        // Debug needs ESAPI debug enabled and, when the thread has handlers, at least one handler
        // that accepts FINE.
        return logger.isDebugEnabled() && isEnabledForHandlers(Level.FINE);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(null, message != null ? message.toString() : null, t);
        logToHandlers(Level.FINE, message, t);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled() && isEnabledForHandlers(Level.INFO);

    }

    public void info(Object message, Throwable t) {
        logger.info(null, message != null ? message.toString() : null, t);
        logToHandlers(Level.INFO, message, t);
    }

    public boolean isWarnEnabled() {
        return logger.isWarningEnabled() && isEnabledForHandlers(Level.WARNING);
    }

    public void warn(Object message, Throwable t) {
        logger.warning(null, message != null ? message.toString() : null, t);
        logToHandlers(Level.WARNING, message, t);
    }

    public boolean isErrorEnabled() {
        return logger.isErrorEnabled() && isEnabledForHandlers(Level.SEVERE);
    }

    public void error(Object message, Throwable t) {
        logger.error(null, message != null ? message.toString() : null, t);
        logToHandlers(Level.SEVERE, message, t);
    }

    public boolean isFatalEnabled() {
        return logger.isFatalEnabled() && isEnabledForHandlers(Level.SEVERE);
    }

    public void fatal(Object message, Throwable t) {
        logger.fatal(null, message != null ? message.toString() : null, t);
        logToHandlers(Level.SEVERE, message, t);
    }

    /**
     * Each single-argument form delegates to the matching two-argument method with a null
     * throwable.
     */
    public void debug(Object message) {
        debug(message, null);
    }

    public void error(Object message) {
        error(message, null);
    }

    public void fatal(Object message) {
        fatal(message, null);
    }

    public void info(Object message) {
        info(message, null);
    }

    public void trace(Object message) {
        trace(message, null);
    }

    public void warn(Object message) {
        warn(message, null);
    }
}
