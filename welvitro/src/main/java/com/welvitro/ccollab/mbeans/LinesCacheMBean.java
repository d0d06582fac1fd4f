/*
 * Max cost is the only writable attribute; clear is an operation.
 */
package com.welvitro.ccollab.mbeans;

public interface LinesCacheMBean {
    int getSize();

    long getCost();

    long getMaxCost();

    void setMaxCost(long cost);

    int getCacheRequests();

    double getHitRate();

    void clear();
}
