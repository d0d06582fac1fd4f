/*
 * Keeps values in an access-ordered LinkedHashMap guarded by the object's lock and adds each
 * entry's cost to a running total. After each insert or lowered maximum it evicts from the least
 * recently used end. Subclasses define the cost and build typed lookups on get.
 */
package com.welvitro.filetypes;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A least-recently-used cache whose entries each have a cost (e.g. lines or characters); when
 * the total cost passes the maximum, the least recently used entries go. Counts its requests and
 * hits. Thread-safe.
 */
public abstract class CostLimitedCache<K, V>
{
    /**
     * Access order (the true argument) makes even a lookup move its entry to the end. So reads
     * need the lock too, and iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<K, V>( 16, 0.75f, true );
    private long cost;
    private long maxCost;
    private int requests;
    private int hits;

    protected CostLimitedCache( long maxCost )
    {
        this.maxCost = maxCost;
    }

    /** The cost of keeping the value of that key. */
    protected abstract long costOf( K key, V value );

    /** The cached value of the key, computed by the loader and kept when missing. */
    protected final V get( K key, Function<K, V> loader )
    {
        synchronized ( this )
        {
            requests++;
            final V cached = entries.get( key );
            if ( cached != null )
            {
                hits++;
                return cached;
            }
        }
        // The loader runs without the lock, so two threads missing one key may both load it; the
        // first result stored stays.
        final V value = loader.apply( key );
        synchronized ( this )
        {
            // A null result is never stored, so its key is loaded again on the next request.
            if ( value != null && !entries.containsKey( key ) )
            {
                entries.put( key, value );
                cost += costOf( key, value );
                trim();
            }
        }
        return value;
    }

    private void trim()
    {
        // A single entry that costs more than the maximum empties the cache, yet get still returns
        // its value; for example, maxCost 10 and a new entry of cost 12.
        for ( Iterator<Map.Entry<K, V>> it = entries.entrySet().iterator(); cost > maxCost && it.hasNext(); )
        {
            final Map.Entry<K, V> eldest = it.next();
            // costOf must return the same value it gave at insertion, or the running total drifts
            // from the real sum.
            cost -= costOf( eldest.getKey(), eldest.getValue() );
            it.remove();
        }
    }

    public synchronized void clear()
    {
        entries.clear();
        cost = 0;
    }

    public synchronized int getSize()
    {
        return entries.size();
    }

    public synchronized long getCost()
    {
        return cost;
    }

    public synchronized long getMaxCost()
    {
        return maxCost;
    }

    /** A lower maximum drops entries at once. */
    public synchronized void setMaxCost( long maxCost )
    {
        this.maxCost = maxCost;
        trim();
    }

    public synchronized int getCacheRequests()
    {
        return requests;
    }

    /** Hits per request since start, 0 before the first request. */
    public synchronized double getHitRate()
    {
        return requests == 0 ? 0.0 : (double) hits / requests;
    }
}
