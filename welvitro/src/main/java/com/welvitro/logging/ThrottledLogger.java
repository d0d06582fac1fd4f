/*
 * Wraps a commons-logging Log. Every logging call first asks the wrapped log whether its level is
 * on, and only then claims the shared time slot, so disabled levels never use it up. All levels
 * share one slot, so a debug message that passes can hide an error that follows within the
 * interval.
 */
package com.welvitro.logging;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * A log that passes on at most one message per interval and drops the others, for warnings that
 * a busy server would otherwise repeat on every request. The level checks answer as the wrapped
 * log does.
 */
public class ThrottledLogger implements Log
{
    private final Log log;
    private final long intervalMillis;
    /**
     * Starts at Long.MIN_VALUE so that the first message always passes.
     */
    private final AtomicLong nextAllowedMillis = new AtomicLong( Long.MIN_VALUE );

    public ThrottledLogger( Log log, long intervalMillis )
    {
        this.log = log;
        this.intervalMillis = intervalMillis;
    }

    /** True for the first caller once the interval since the last passed message is over. */
    private boolean pass()
    {
        final long now = System.currentTimeMillis();
        final long next = nextAllowedMillis.get();
        // Reading and then compareAndSet lets only one of several threads that see the same
        // expired slot win it; the others fail the swap and drop their messages. The next slot is
        // counted from this call's time: at 1000 with an interval of 60000, nothing passes before
        // 61000.
        return now >= next && nextAllowedMillis.compareAndSet( next, now + intervalMillis );
    }

    public boolean isTraceEnabled() { return log.isTraceEnabled(); }
    public boolean isDebugEnabled() { return log.isDebugEnabled(); }
    public boolean isInfoEnabled() { return log.isInfoEnabled(); }
    public boolean isWarnEnabled() { return log.isWarnEnabled(); }
    public boolean isErrorEnabled() { return log.isErrorEnabled(); }
    public boolean isFatalEnabled() { return log.isFatalEnabled(); }

    public void trace( Object message ) { if ( log.isTraceEnabled() && pass() ) log.trace( message ); }
    public void trace( Object message, Throwable t ) { if ( log.isTraceEnabled() && pass() ) log.trace( message, t ); }
    public void debug( Object message ) { if ( log.isDebugEnabled() && pass() ) log.debug( message ); }
    public void debug( Object message, Throwable t ) { if ( log.isDebugEnabled() && pass() ) log.debug( message, t ); }
    public void info( Object message ) { if ( log.isInfoEnabled() && pass() ) log.info( message ); }
    public void info( Object message, Throwable t ) { if ( log.isInfoEnabled() && pass() ) log.info( message, t ); }
    public void warn( Object message ) { if ( log.isWarnEnabled() && pass() ) log.warn( message ); }
    public void warn( Object message, Throwable t ) { if ( log.isWarnEnabled() && pass() ) log.warn( message, t ); }
    public void error( Object message ) { if ( log.isErrorEnabled() && pass() ) log.error( message ); }
    public void error( Object message, Throwable t ) { if ( log.isErrorEnabled() && pass() ) log.error( message, t ); }
    public void fatal( Object message ) { if ( log.isFatalEnabled() && pass() ) log.fatal( message ); }
    public void fatal( Object message, Throwable t ) { if ( log.isFatalEnabled() && pass() ) log.fatal( message, t ); }
}
