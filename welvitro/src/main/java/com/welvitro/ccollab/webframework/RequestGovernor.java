package com.welvitro.ccollab.webframework;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sliding-window rate limiter. It counts calls within the last interval milliseconds and turns the
 * count into a slowdown factor of at least 1.0.
 */
public class RequestGovernor implements Serializable
{
    public RequestGovernor( long interval, int threshold )
    {
        // The threshold divides the request count, and the interval sets the window length in
        // milliseconds.
        if( threshold <= 0 ) throw new IllegalArgumentException( "Threshold must be positive." );
        if( interval <= 0 ) throw new IllegalArgumentException( "Interval must be positive." );

        this.interval = interval;
        this.targetThreshold = threshold;
    }

    /**
     * @return If this request exceeds the rate limit, then returns the rate at which the caller
     *         should slow down. Otherwise, returns 1.
     */
    public synchronized double request()
    {
        long currentTime = System.currentTimeMillis();

        // Flush out requests that are too old:
        flushRequests( currentTime - interval );

        // Add the current request:
        requests.add( currentTime );

        // See how many requests we've recorded in the over interval:
        final int numRequests = requests.size();

        // Find the slowdown rate (1.0 for no slowdown)
        double result = averageResult * ((double)numRequests / targetThreshold);
        // averageResult never drops below 1.0, because it only averages values clamped to at least
        // 1.0. Example: with threshold 10, 15 requests in the window and averageResult 1.0, the
        // result is 1.5.
        if( result < 1.0 ) result = 1.0;

        // Remember the slowdown rate:
        averageResult = 0.9 * averageResult + 0.1 * result;
        // Each call moves the average 10% toward the latest factor, so 1.0 becomes 1.05. Sustained
        // bursts therefore raise later factors even at the same count.
        return result;
    }

    /**
     * Removes timestamps strictly older than the cutoff, so a request exactly interval ms old
     * still counts.
     */
    private void flushRequests( long threshold )
    {
        for( Iterator<Long> it = requests.iterator(); it.hasNext(); ) {
            final Long requestTime = it.next();
            if( requestTime < threshold ) {
                it.remove();
            }
        }
    }

    private static final long serialVersionUID = 1L;
    private final long interval;
    private final int targetThreshold;

    private final LinkedList<Long> requests = new LinkedList<Long>();
    private double averageResult = 1.0;
}
