/*
 * View contract for a two-pane coordinate diff: it exposes the left and right side views that the
 * presenter maps DiffSides to, lets the presenter hide the left pane, and stores the header type
 * chosen at start.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate;

import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.IAbstractDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.ICoordinateDiffSideView;

public interface ICoordinateDiffView<V extends ICoordinateDiffView<V, P, SV, SP>, P extends CoordinateDiffActivity<?, V, P, ?, SV, SP>, SV extends ICoordinateDiffSideView<SV, SP>, SP extends  CoordinateDiffSideActivity<?,SV, SP>> extends IAbstractDiffView<V, P>{

    SV getLeft();

    SV getRight();

    void setLeftVisible(boolean visible);

    void setHeaderType(IReviewFileView.DiffHeaderType diffHeaderType);

    @Override
    IReviewFileView.DiffHeaderType getHeaderType();

}
