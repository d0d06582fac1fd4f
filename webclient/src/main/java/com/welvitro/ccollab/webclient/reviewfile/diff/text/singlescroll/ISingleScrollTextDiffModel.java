/*
 * Model type for the single-scroll text diff; it adds no members beyond ITextDiffModel.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll;

import com.welvitro.ccollab.webclient.reviewfile.diff.text.ITextDiffModel;

public interface ISingleScrollTextDiffModel extends ITextDiffModel {
}
