/*
 * Exposes the application's ParseLinesCache for monitoring and tuning. Each method fetches the
 * cache anew from CodeCollaborator.getInstance() and forwards to it, keeping no state in this
 * class.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.filetypes.ParseLinesCache;

public class LinesCache implements LinesCacheMBean {

    public static final String NAME = "LinesCache";

    public int getSize() {
        return getParseLinesCache().getSize();
    }

    public long getCost() {
        return getParseLinesCache().getCost();
    }

    public long getMaxCost() {
        return getParseLinesCache().getMaxCost();
    }

    /**
     * Passed through unchanged, with no check in this class.
     */
    public void setMaxCost(long cost) {
        getParseLinesCache().setMaxCost(cost);
    }

    public int getCacheRequests() {
        return getParseLinesCache().getCacheRequests();
    }

    public double getHitRate() {
        return getParseLinesCache().getHitRate();
    }

    public void clear() {
        getParseLinesCache().clear();
    }

    private ParseLinesCache getParseLinesCache() {
        return CodeCollaborator.getInstance().getParseLinesCache();
    }

}
