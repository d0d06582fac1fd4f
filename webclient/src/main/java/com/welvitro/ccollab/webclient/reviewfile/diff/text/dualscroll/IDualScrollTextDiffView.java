package com.welvitro.ccollab.webclient.reviewfile.diff.text.dualscroll;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.IAbstractTextDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;

// Side-by-side view showing the before and after versions of a file, each in its own scroll panel
@ImplementedBy(DualScrollTextDiffViewImpl.class)
public interface IDualScrollTextDiffView extends IAbstractTextDiffView<IDualScrollTextDiffView, DualScrollTextDiffActivity>
{
  /**
   * Sets the contents of the diffs and adds listeners for selection
   */
  void setDiffs(SafeHtml leftDiff, SafeHtml rightDiff);

  /**
   * Swaps the given skipped-line area for the left and right markup, each half getting the markup
   * of its own side.
   */
  void replace(IElidedContextView elidedContextView, SafeHtml leftHtml, SafeHtml rightHtml);

  /**
   * insertBefore picks which end of the skipped-line area receives the new body markup on each
   * side.
   */
  void insert(IElidedContextView elidedContextView, boolean insertBefore, SafeHtml leftInsertTbodyHtml, SafeHtml rightInsertTbodyHtml);

  /**
   * Checking this option makes both sides scroll together, and unchecking it lets them scroll on
   * their own.
   */
  public HasValue<Boolean> getSynchronizeScrollingOption();
}
