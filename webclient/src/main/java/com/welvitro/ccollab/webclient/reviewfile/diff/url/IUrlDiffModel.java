/*
 * Diff model type for the URL diff screen; it adds no members to the base diff model.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.url;

import com.welvitro.ccollab.webclient.reviewfile.diff.IDiffModel;

public interface IUrlDiffModel extends IDiffModel
{
}
