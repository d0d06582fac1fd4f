/*
 * Diff model whose display order decides which screen side shows the before version and which
 * shows the after version.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate;

import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.reviewfile.diff.IDiffModel;

public interface ICoordinateDiffModel extends IDiffModel {

    @Override
    DisplayOrder getDisplayOrder();

}
