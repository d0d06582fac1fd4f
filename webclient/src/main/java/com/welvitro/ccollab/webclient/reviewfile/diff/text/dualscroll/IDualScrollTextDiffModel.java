/*
 * Marker interface that adds nothing to the text diff model.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.text.dualscroll;

import com.welvitro.ccollab.webclient.reviewfile.diff.text.ITextDiffModel;

public interface IDualScrollTextDiffModel extends ITextDiffModel
{

}
