/*
 * What a coordinate side activity reads from its model: the file, this side's version, the after
 * version and the shared selection.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;

public interface ICoordinateDiffSideModel {

    IReviewFile getFile();
    IVersion getVersion();
    IVersion getAfterVersion();
    QualifiedLocator getSelectedLocator();

}
