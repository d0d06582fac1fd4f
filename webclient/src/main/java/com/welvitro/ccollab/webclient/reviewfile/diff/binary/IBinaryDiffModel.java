/*
 * Binary diff model type; it adds nothing beyond the diff model.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.binary;

import com.welvitro.ccollab.webclient.reviewfile.diff.IDiffModel;

public interface IBinaryDiffModel extends IDiffModel {
}
