package com.welvitro.ccollab.webclient.reviewfile.diff.text.singlefile;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.ITextDiffModel;

/**
 * Model of a text file shown alone, not compared with another version.
 */
public interface ISingleFileTextDiffModel extends ITextDiffModel {

    /**
     * @return how the shown version changed the file (e.g. added or deleted)
     */
    ChangeType getSingleFileChangeType();
}
