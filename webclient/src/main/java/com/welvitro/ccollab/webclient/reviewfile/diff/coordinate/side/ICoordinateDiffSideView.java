/*
 * The contract between a coordinate side activity and its view: markers are created through
 * addMarker and handled afterwards through the returned marker, the activity centres the view on
 * selections with scrollToCenter, and the zoom methods let the view be scaled within set limits.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side;

import com.welvitro.ccollab.webclient.common.mvp.IGenericView;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.IMarker;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.Coordinate;

public interface ICoordinateDiffSideView<V extends ICoordinateDiffSideView<V, P>, P extends CoordinateDiffSideActivity<?, V, P>> extends IGenericView<V, P>
{
    /**
     * Returns the marker the activity later selects, updates or removes; the ids may both be null,
     * as for the standalone selection marker.
     */
    IMarker addMarker(Coordinate coordinate, String debugId, Integer commentId, Integer defectId);

    void scrollToCenter(float x, float y);

    void setCurrentZoomScale(float zoomScale);

    float getCurrentZoomScale();

    void applyCurrentZoomLevel();

    void applyCurrentZoomScale();

    void setMinZoomScale(float zoomScale);

    void setMaxZoomScale(float zoomScale);

    void setIncrementsZoomScale(float zoomScale);

    CoordinateDiffSideActivity.CoordinateMapper getCoordinateMapper();

    default void clearMarkerPanel()
    {
    }

    /**
     * When true, selections made on another coordinate side also scroll this view; when false,
     * only non-coordinate sources do.
     */
    boolean hasSideScroll();
}
