/*
 * Holds one flag, read through isActive, that starts true and changes only through setActive,
 * which may switch it back and forth.
 */
package com.welvitro.ccollab.webclient.common.async;

/**
 * An async context whose activity is switched by hand. It starts active; once set inactive, the
 * wrapped callbacks and runnables drop what reaches them.
 */
public class AsyncContext extends AbstractAsyncContext {
    private boolean active = true;

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
