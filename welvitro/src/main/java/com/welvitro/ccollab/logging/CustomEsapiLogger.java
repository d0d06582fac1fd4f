/*
 * Makes log4j loggers that also serve as ESAPI loggers. Every ESAPI level method funnels into a
 * private log method, which checks the level, replaces line breaks, optionally HTML-encodes the
 * text and then hands it to log4j. The static getInstance and getLogger methods route through a
 * shared CustomEsapiLoggerFactory, so any logger that log4j creates through them is of this class.
 */
package com.welvitro.ccollab.logging;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.reference.Log4JLogger;

public class CustomEsapiLogger extends Log4JLogger {
    /**
     * A single factory is shared by all the static lookups below.
     */
    private static LoggerFactory factory = new CustomEsapiLoggerFactory();

    public static Category getInstance(String name) {
        return LogManager.getLogger(name, factory);
    }

    @SuppressWarnings("rawtypes")
    public static Category getInstance(Class clazz) {
        return LogManager.getLogger(clazz.getName(), factory);
    }

    public static Logger getLogger(String name) {
        return LogManager.getLogger(name, factory);
    }

    @SuppressWarnings("rawtypes")
    public static Logger getLogger(Class clazz) {
        return LogManager.getLogger(clazz.getName(), factory);
    }

    public CustomEsapiLogger(String moduleName) {
        super(moduleName);
    }

    /**
     * ESAPI levels map one-to-one onto log4j levels, except that ESAPI warning maps to log4j WARN.
     */
    @Override
    public void trace(EventType type, String message, Throwable throwable) {
        log(Level.TRACE, type, message, throwable);
    }

    @Override
    public void trace(EventType type, String message) {
        log(Level.TRACE, type, message, null);
    }

    @Override
    public void debug(EventType type, String message, Throwable throwable) {
        log(Level.DEBUG, type, message, throwable);
    }

    @Override
    public void debug(EventType type, String message) {
        log(Level.DEBUG, type, message, null);
    }

    @Override
    public void info(EventType type, String message) {
        log(Level.INFO, type, message, null);
    }

    @Override
    public void info(EventType type, String message, Throwable throwable) {
        log(Level.INFO, type, message, throwable);
    }

    @Override
    public void warning(EventType type, String message, Throwable throwable) {
        log(Level.WARN, type, message, throwable);
    }

    @Override
    public void warning(EventType type, String message) {
        log(Level.WARN, type, message, null);
    }

    @Override
    public void error(EventType type, String message, Throwable throwable) {
        log(Level.ERROR, type, message, throwable);
    }

    @Override
    public void error(EventType type, String message) {
        log(Level.ERROR, type, message, null);
    }

    @Override
    public void fatal(EventType type, String message, Throwable throwable) {
        log(Level.FATAL, type, message, throwable);
    }

    @Override
    public void fatal(EventType type, String message) {
        log(Level.FATAL, type, message, null);
    }

    private void log(Level level, org.owasp.esapi.Logger.EventType type,
            String message, Throwable throwable) {
        // Do not log if the level is not enabled
        if (!this.isEnabledFor(level)) {
            return;
        }
        // A null message is logged as an empty string instead of failing on replace.
        if (message == null) {
            message = "";
        }

        // Toss any line breaks
        String cleanMsg = message.replace('\n', '_').replace('\r', '_');
        // When the ESAPI configuration requires log encoding, the message is HTML-encoded and
        // marked if encoding changed it. For example, "a<b" becomes "a&lt;b (Encoded)".
        if (ESAPI.securityConfiguration().getLogEncodingRequired()) {
            cleanMsg = ESAPI.encoder().encodeForHTML(message);
            if (!message.equals(cleanMsg)) {
                cleanMsg += " (Encoded)";
            }
        }

        // Passes Log4JLogger's class name to log4j as the caller's fully qualified class name,
        // along with the level, the text and the throwable.
        log(Log4JLogger.class.getName(), level, cleanMsg, throwable);
    }
}
