/*
 * Base widget for diff views. One diff stylesheet is injected and shared by all views, and each
 * view owns the nav-diffs checkbox that the activity binds to settings. The defaults are no extra
 * options, no orientation, no wrapping and a pager that does nothing.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.CheckBox;
import com.welvitro.ccollab.webclient.common.mvp.GenericViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options.IFileOptionsView;

/**
 * View abstraction for all diff views
 */
public abstract class AbstractDiffViewImpl<
    V extends IAbstractDiffView<V, P>,
    P extends AbstractDiffActivity<?, V, P>>
    extends GenericViewImpl<V, P>
    implements IAbstractDiffView<V, P> {

  protected static final IDiffResources DIFF_RESOURCES = GWT.create(IDiffResources.class);
  protected final CheckBox navDiffsCheckbox = new CheckBox("Difference");

  static {
    // This runs once when the class loads, so the stylesheet is injected before any diff view is
    // built.
    DIFF_RESOURCES.style().ensureInjected();
  }

  /**
   * sub-views of the diff view may implement this method to populate additional options
   */
  @Override
  public void addOptions(IFileOptionsView options) {
    // NOOP
  }

  protected void addNavDiffsOption(String title, IFileOptionsView options) {
    options.addOption(title, navDiffsCheckbox);
  }

  @Override
  public boolean hasDiffOrientation() {
    return false;
  }

  @Override
  public boolean hasWrappableTextLines() {
    return false;
  }

  @Override
  public CheckBox getNavDiffsOption() {
    // This is the same checkbox that addNavDiffsOption places in the options view, so both show
    // one state.
    return navDiffsCheckbox;
  }

  @Override
  public PagerFactory.IPager getPager() {
    return PagerFactory.getNullPager();
  }
}
