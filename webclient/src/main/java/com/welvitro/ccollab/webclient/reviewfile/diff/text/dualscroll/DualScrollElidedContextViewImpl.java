/*
 * Presents one elided-context section that appears in both scroll panes as a single
 * IElidedContextView. Each call is forwarded to both wrapped widgets, so one presenter drives the
 * two copies and they change together.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.dualscroll;

import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextPresenter;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;

class DualScrollElidedContextViewImpl implements IElidedContextView {
    final ElidedContextViewImpl afterViewImpl, beforeViewImpl;

    DualScrollElidedContextViewImpl(ElidedContextViewImpl afterViewImpl, ElidedContextViewImpl beforeViewImpl) {
        this.afterViewImpl = afterViewImpl;
        this.beforeViewImpl = beforeViewImpl;
    }

    @Override
    public void setPresenter(ElidedContextPresenter presenter) {
        afterViewImpl.setPresenter(presenter);
        beforeViewImpl.setPresenter(presenter);
    }

    @Override
    public void removeFromParent() {
        afterViewImpl.removeFromParent();
        beforeViewImpl.removeFromParent();
    }

    @Override
    public void setSkippingMessage(String message) {
        afterViewImpl.setSkippingMessage(message);
        beforeViewImpl.setSkippingMessage(message);
    }

    @Override
    public void preserveScroll(final Runnable domUpdate) {
        WebClientUtils.preserveScroll(new Runnable() {
            @Override
            public void run() {
                WebClientUtils.preserveScroll(domUpdate, beforeViewImpl.getElement());
            }
        }, afterViewImpl.getElement());
    }
}
