/*
 * Times one piece of work between start() and stop(). It writes a log line only when the elapsed
 * wall-clock time reaches the threshold and the chosen level is enabled. One instance holds a
 * single start time, so calls must alternate start then stop, and stop always resets it.
 */
package com.welvitro.util;

import org.apache.commons.logging.Log;

/**
 * Measures how long a piece of work takes and logs it when it took at least the threshold.
 * Each "{0}" of the message is replaced by the duration ("1.234 s"); the rest stays as written.
 */
public class TimingLogger
{
    private final Log log;
    private final String messagePattern;
    private final long thresholdMillis;
    private final boolean debug;
    /**
     * -1 marks an unstarted timer. start() overwrites any earlier start without logging it.
     */
    private long startMillis = -1;

    /** Logs at INFO level. */
    public TimingLogger( Log log, String messagePattern, long thresholdMillis )
    {
        this( log, messagePattern, thresholdMillis, false );
    }

    /** @param debug true to log at DEBUG level, false for INFO */
    public TimingLogger( Log log, String messagePattern, long thresholdMillis, boolean debug )
    {
        this.log = log;
        this.messagePattern = messagePattern;
        this.thresholdMillis = thresholdMillis;
        this.debug = debug;
    }

    public void start()
    {
        startMillis = System.currentTimeMillis();
    }

    /** Logs the time since start() if it reached the threshold; a timer never started logs nothing. */
    public void stop()
    {
        if ( startMillis < 0 )
            return;
        final long millis = System.currentTimeMillis() - startMillis;
        // Reset before the threshold and level checks, so every return path leaves the timer
        // stopped and a second stop() logs nothing.
        startMillis = -1;
        if ( millis < thresholdMillis )
            return;
        // Checked before the message is built, so a disabled level costs no formatting.
        if ( debug ? !log.isDebugEnabled() : !log.isInfoEnabled() )
            return;
        // The precise form is used: 850 ms gives "850 ms" and 1234 ms gives "1.234 s". Every "{0}"
        // is replaced, and nothing else in the pattern is interpreted.
        final String message = messagePattern.replace( "{0}", WelvitroUtils.getRoundedDurationString( millis, true ) );
        if ( debug )
            log.debug( message );
        else
            log.info( message );
    }
}
