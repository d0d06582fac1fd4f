package com.welvitro.ccollab.webclient.reviewfile.diff;

import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.webclient.common.mvp.IGenericView;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;

/**
 * View abstraction for all diff views
 */
public interface IAbstractDiffView<V extends IAbstractDiffView<V, P>, P extends AbstractDiffActivity<?, V, P>> extends IGenericView<V, P> {

  void ensureDebugId(String currentDebugId);

  IReviewFileView.DiffHeaderType getHeaderType();

  boolean hasDiffOrientation();

  boolean hasWrappableTextLines();

  /**
   * The activity binds this value to local settings for the whole time it is started.
   */
  HasValue<Boolean> getNavDiffsOption();

  /**
   * sub-views of the diff view may implement this method to populate additional options
   */
  void addOptions(IFileOptionsView options);

  /**
   * Must not return null; views without paging return PagerFactory.getNullPager().
   */
  PagerFactory.IPager getPager();
}
