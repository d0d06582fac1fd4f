/*
 * Base control that keeps the container element id fixed at construction behind a final getter.
 */
package com.welvitro.extjs;

public abstract class AbstractExtJsControl implements IExtJsControl {
    public AbstractExtJsControl( String containerId ) {
        this.containerId = containerId;
    }

    public final String getContainerId() {
        return containerId;
    }

    private final String containerId;
}
