/*
 * Model contract shared by diff activities; it adds only a display order to the review file model.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff;

import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileModel;

public interface IDiffModel extends IReviewFileModel {
  DisplayOrder getDisplayOrder();
}
