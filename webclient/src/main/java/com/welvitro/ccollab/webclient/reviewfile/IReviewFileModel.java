/*
 * Describes the file under review: the file, its current and before versions, whether they appear
 * in change order, and a selected locator that can be replaced.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;

public interface IReviewFileModel {
  public IUnversionedReviewFile getFile();

  public IVersion getVersion();

  public IVersion getBeforeVersion();

  public boolean isOrdered();

  public QualifiedLocator getSelectedLocator();

  public void setSelectedLocator(QualifiedLocator selectedLocator);
}
