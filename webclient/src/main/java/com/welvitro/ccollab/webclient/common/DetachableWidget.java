package com.welvitro.ccollab.webclient.common;

import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.progress.ProgressIndicator;

/**
 * Allows attaching and detaching of the enclosed widget.
 */

public class DetachableWidget extends SimplePanel {
    private boolean showIndicator = false;
    private boolean keepHeight = false;
    /**
     * Starts attached, so the first setAttached(true) does nothing.
     */
    private boolean attached = true;
    private Widget widget;
    private ProgressIndicator progressIndicator = new ProgressIndicator();

    /**
     * @param showIndicator if true, then a progress indicator will appear in place of the widget while it is detached
     */
    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    /**
     * @param keepHeight if true, then the height of the attached widget will be maintained even when detached
     */
    public void setKeepHeight(boolean keepHeight) {
        this.keepHeight = keepHeight;
    }

    /**
     * @param attached if true, then the widget will be made visible
     */
    public void setAttached(final boolean attached) {
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                doAttach(attached);
            }
        };
        // Only a detach with a pinned height skips WebClientUtils.preserveScroll, because the
        // panel keeps its size.
        if (!attached && keepHeight) {
            worker.run();
        } else {
            WebClientUtils.preserveScroll(worker);
        }
    }

    private void doAttach(boolean attached) {
        // Repeating the current state does nothing, so the saved widget is not overwritten with
        // the indicator or null.
        if (this.attached == attached) {
            return;
        }
        if (attached) {
            if (showIndicator) {
                remove(progressIndicator);
                progressIndicator.setVisible(false);
            }
            setWidget(widget);
            if (keepHeight) {
                // An empty height releases the pin set on detach.
                setHeight("");
            }
        } else {
            if (keepHeight) {
                // Measured before removal while the widget still gives the panel its size. For
                // example, 240 becomes "240px".
                setHeight(getOffsetHeight() + "px");
            }
            // Saved so the same widget is restored on reattach.
            widget = getWidget();
            remove(widget);
            if (showIndicator) {
                setWidget(progressIndicator);
                progressIndicator.setVisible(true);
            }
        }
        this.attached = attached;
    }
}
