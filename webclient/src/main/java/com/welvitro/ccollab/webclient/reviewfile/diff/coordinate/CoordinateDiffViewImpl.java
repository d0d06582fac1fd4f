/*
 * Holds the diff's header type and sizes the left pane of a SplitLayoutPanel supplied by
 * subclasses. Across resizes the left pane keeps its share of the usable width. oldWidth records
 * the width at the last layout, and -1 means the next layout splits the width evenly.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate;

import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.ICoordinateDiffSideView;

public abstract class CoordinateDiffViewImpl<V extends ICoordinateDiffView<V, P, SV, SP>, P extends CoordinateDiffActivity<?, V, P, ?, SV, SP>, SV extends ICoordinateDiffSideView<SV, SP>, SP extends CoordinateDiffSideActivity<?, SV, SP> > extends AbstractDiffViewImpl<V, P> implements ICoordinateDiffView<V, P, SV, SP>
{
    private IReviewFileView.DiffHeaderType diffHeaderType;
    private int oldWidth = -1;


    @Override
    public void setHeaderType(IReviewFileView.DiffHeaderType type)
    {
        diffHeaderType = type;
    }

    @Override
    public IReviewFileView.DiffHeaderType getHeaderType()
    {
        return diffHeaderType;
    }

    protected void setLeftVisible(boolean visible, SplitLayoutPanel splitter)
    {
        splitter.setWidgetHidden(getLeft().asWidget(), !visible);
        // Resetting oldWidth forces an even split on the following resize instead of reusing a
        // ratio taken before the pane was shown or hidden.
        oldWidth = -1;
        onResize();
    }

    protected void onResize(SplitLayoutPanel splitter)
    {
        int width = getOffsetWidth();
        // A zero width means the widget has not been laid out yet, so sizing is skipped and
        // oldWidth keeps its value.
        if (width > 0)
        {
            int splitterSize = splitter.getSplitterSize();
            float newLeftSize;
            // Example: with splitter size 8 and no prior width, a width of 1000 gives a left size
            // of (1000-8)/2 = 496; shrinking to 808 keeps the ratio 496/992 = 0.5, giving 0.5*800
            // = 400.
            if (oldWidth > 0)
            {
                float oldLeftSize = splitter.getWidgetSize(getLeft().asWidget()).floatValue();
                float ratio = (oldLeftSize / (oldWidth - splitterSize));
                newLeftSize = ratio * (width - splitterSize);
            }
            else
            {
                newLeftSize = ((float) width - (float) splitterSize) / (float) 2;
            }
            splitter.setWidgetSize(getLeft().asWidget(), newLeftSize);
            splitter.forceLayout();
            oldWidth = width;
        }
        super.onResize();
    }
}
