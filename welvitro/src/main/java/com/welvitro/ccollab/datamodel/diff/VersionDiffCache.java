/*
 * Keeps one server-wide cache of the differences between pairs of file versions, bounded by a
 * total cost in which each entry counts its number of differences. The single instance is built
 * when the class loads and is reached through getInstance; size and getCacheQueries pass through
 * to the base cache's counters.
 */
package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.collections.Pair;
import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.CostLimitedCache;

import java.util.List;

/**
 * The differences between two file versions (key: the ids of the earlier and the later version),
 * kept for the pairs compared most recently. The cost of an entry is its number of differences.
 * One cache serves the whole server.
 */
public final class VersionDiffCache extends CostLimitedCache<Pair<Integer, Integer>, List<Diff>>
{
    private static final long DEFAULT_MAX_COST = 200000;

    private static final VersionDiffCache INSTANCE = new VersionDiffCache();

    private VersionDiffCache()
    {
        super( DEFAULT_MAX_COST );
    }

    public static VersionDiffCache getInstance()
    {
        return INSTANCE;
    }

    @Override
    protected long costOf( Pair<Integer, Integer> versionIds, List<Diff> diffs )
    {
        // An empty list still costs 1 rather than 0: 3 differences cost 3, and none cost 1.
        return Math.max( 1, diffs.size() );
    }

    public int size()
    {
        return getSize();
    }

    public int getCacheQueries()
    {
        return getCacheRequests();
    }
}
