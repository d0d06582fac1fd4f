/*
 * Diff model for text files that adds the diff orientation, the line-wrapping flag and the diff
 * viewer options to the base diff model.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.webclient.reviewfile.diff.IDiffModel;

public interface ITextDiffModel extends IDiffModel{
    DiffOrientation getDiffOrientation();
    boolean getWrapLines();

    IDiffViewerOptions getDiffViewerOptions();
}
