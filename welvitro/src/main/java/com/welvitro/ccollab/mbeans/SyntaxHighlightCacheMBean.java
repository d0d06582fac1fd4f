/*
 * Max cost and max highlight size are read-write attributes; clear is an operation.
 */
package com.welvitro.ccollab.mbeans;

public interface SyntaxHighlightCacheMBean {
    int getSize();

    long getCost();

    long getMaxCost();

    void setMaxCost(long cost);

    long getMaxHighlightSize();

    void setMaxHighlightSize(long size);

    int getCacheRequests();

    double getHitRate();

    void clear();
}
