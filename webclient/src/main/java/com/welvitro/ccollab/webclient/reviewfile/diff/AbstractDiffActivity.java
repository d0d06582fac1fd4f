/*
 * Base presenter for diff views, built on the sub-activity lifecycle. The constructor fetches
 * local settings; start hands the view's nav-diffs checkbox to those settings, and onStop removes
 * that binding, so start must run before each onStop. Paging calls go straight to the view's
 * pager. Difference search by default reports that none was found. Highlight and display order are
 * plain fields held on the activity.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.common.mvp.GenericSubActivity;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;

public abstract class AbstractDiffActivity<
    M extends IDiffModel,
    V extends IAbstractDiffView<V, P>,
    P extends AbstractDiffActivity<M, V, P>
    >
    extends GenericSubActivity<M, V, P> {

  private boolean differenceHighlight = true;
  private DisplayOrder displayOrder = DisplayOrder.AFTER_ON_RIGHT;
  private HandlerRegistration navDiffHandlerRegistration;

  private final ILocalSettings localSettings;
  private final ILocalSettingsFactory localSettingsFactory;

  public AbstractDiffActivity(
      V view,
      ILocalSettingsFactory localSettingsFactory
  ) {
    super(view);
    // Every subclass asks for settings with the same AbstractDiffActivity class, not with its own
    // class.
    this.localSettings = localSettingsFactory.getLocalSettings(AbstractDiffActivity.class);

    this.localSettingsFactory = localSettingsFactory;
  }

  protected ILocalSettingsFactory getLocalSettingsFactory() {
    return localSettingsFactory;
  }

  public V getView() {
    return view;
  }

  /**
   * Lets a subclass take over state from the previous diff activity.
   */
  public void initDiffState(AbstractDiffActivity<?, ?, ?> previousDiffActivity) {
    //NOOP here
  }

  @Override
  public void start(EventBus eventBus, IModelRefreshContext<? extends M> context) {
    super.start(eventBus, context);
    // The returned registration is kept so that onStop can undo it; initValue receives the option
    // under the name "nav diffs".
    navDiffHandlerRegistration = localSettings.initValue(view.getNavDiffsOption(), "nav diffs", true, false);
  }

  @Override
  public void onStop(IModelRefreshContext<? extends M> context) {
    super.onStop(context);
    // This throws NullPointerException if start has not run since the last onStop, because the
    // registration is null then.
    navDiffHandlerRegistration.removeHandler();
    navDiffHandlerRegistration = null;
  }

  /**
   * Finds the difference relative to the given locator; the asyncCallback receives null if none was found.
   */
  public void getDiffRelativeTo(QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward, AsyncCallback<QualifiedLocator> asyncCallback) {
    // By default this answers at once with null, meaning no difference; subclasses that can search
    // override it.
    asyncCallback.onSuccess(null);
  }

  /**
   * These are final, so each diff view pages only through its own pager; with the default null
   * pager these calls do nothing.
   */
  public final void goToPreviousPage() {
    view.getPager().pageUp();
  }

  public final void goToNextPage() {
    view.getPager().pageDown();
  }

  public final void goToFirstPage() {
    view.getPager().firstPage();
  }

  public final void goToLastPage() {
    view.getPager().lastPage();
  }

  public boolean isDifferenceHighlighted() {
    return differenceHighlight;
  }

  public void setDifferenceHighlight(boolean differenceHighlight) {
    this.differenceHighlight = differenceHighlight;
  }

  public DisplayOrder getDisplayOrder() {
    return displayOrder;
  }

  public void setDisplayOrder(DisplayOrder displayOrder) {
    this.displayOrder = displayOrder;
  }

}
