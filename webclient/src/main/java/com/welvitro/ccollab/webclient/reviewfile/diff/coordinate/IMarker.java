/*
 * Handle to a drawn marker that can show a thread state, be selected, or be removed.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate;

import com.welvitro.ccollab.datamodel.client.UserThreadState;

public interface IMarker
{
    void setState(UserThreadState state);

    void setSelected(boolean selected);

    void remove();
}
