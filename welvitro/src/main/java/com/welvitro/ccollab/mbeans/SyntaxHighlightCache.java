/*
 * Exposes the application's SyntaxColoringHtmlCache for monitoring and tuning, fetching it anew
 * from CodeCollaborator.getInstance() on each call, with no state kept here. Besides the size,
 * cost and hit-rate members it shares with the other cache beans, it adds a read-write max
 * highlight size.
 */
package com.welvitro.ccollab.mbeans;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;

public class SyntaxHighlightCache implements SyntaxHighlightCacheMBean {

    public static final String NAME = "SyntaxHighlightCache";

    public int getSize() {
        return getSyntaxHighlightCache().getSize();
    }

    public long getCost() {
        return getSyntaxHighlightCache().getCost();
    }

    public long getMaxCost() {
        return getSyntaxHighlightCache().getMaxCost();
    }

    public void setMaxCost(long cost) {
        getSyntaxHighlightCache().setMaxCost(cost);
    }

    public int getCacheRequests() {
        return getSyntaxHighlightCache().getCacheRequests();
    }

    public double getHitRate() {
        return getSyntaxHighlightCache().getHitRate();
    }

    public void clear() {
        getSyntaxHighlightCache().clear();
    }

    private SyntaxColoringHtmlCache getSyntaxHighlightCache() {
        return CodeCollaborator.getInstance().getSyntaxHighlightCache();
    }

    public long getMaxHighlightSize() {
      return getSyntaxHighlightCache().getMaxHighlightSize();
    }

    /**
     * Passed through unchanged, with no check in this class.
     */
    public void setMaxHighlightSize(long size) {
      getSyntaxHighlightCache().setMaxHighlightSize(size);
    }
}
