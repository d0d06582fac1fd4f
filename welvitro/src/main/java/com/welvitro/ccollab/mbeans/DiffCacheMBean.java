/*
 * Max cost is read-write; clear is an invokable operation.
 */
package com.welvitro.ccollab.mbeans;

public interface DiffCacheMBean {
    long getMaxCost();

    void setMaxCost(long maxCost);

    int getSize();

    int getCacheRequests();

    double getHitRate();

    void clear();

}
