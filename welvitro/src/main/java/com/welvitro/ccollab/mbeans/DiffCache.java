/*
 * Exposes the application's VersionDiffCache for monitoring and tuning. Every method looks the
 * cache up again through CodeCollaborator.getInstance() and forwards the call, so this class keeps
 * no state.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;

public class DiffCache implements DiffCacheMBean {
    public static final String NAME = "DiffCache";

    public void clear() {
        getVersionDiffCache().clear();
    }

    public int getSize() {
        return getVersionDiffCache().size();
    }

    /**
     * Reported as requests but read from getCacheQueries.
     */
    public int getCacheRequests() {
        return getVersionDiffCache().getCacheQueries();
    }

    public double getHitRate() {
        return getVersionDiffCache().getHitRate();
    }

    public long getMaxCost() {
        return getVersionDiffCache().getMaxCost();
    }

    public void setMaxCost(long maxCost) {
        getVersionDiffCache().setMaxCost(maxCost);
    }

    private VersionDiffCache getVersionDiffCache() {
        return CodeCollaborator.getInstance().getVersionDiffCache();
    }
}
