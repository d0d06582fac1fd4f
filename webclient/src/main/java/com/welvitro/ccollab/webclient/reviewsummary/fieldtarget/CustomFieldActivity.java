/*
 * Binds one custom field of a target (such as a review participant) to a field view: it reads the
 * model value as a set of strings, saves changes through an injected saver, validates with
 * phase-aware messages, and renders the value as text. start registers a listener on the target's
 * field and another on the review's phase, and onStop removes both, so the two calls must be
 * paired. A phase change shows or hides the view and asks the validity listener to re-check. save
 * builds a CustomField bean and hands it to the saver together with the inherited api and context.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTarget;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomField;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.unversioned.ISelfUser;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.PhaseHelper;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class CustomFieldActivity extends FieldActivity<Set<String>>
{
  private final ICustomFieldTarget target;
  private final ICustomField customField;
  private final IFieldView<com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView> view;
  private final ISelfUser currentUser;
  private final ICustomFieldSaver saver;

  /**
   * Ignores its arguments: any change of this field on the target triggers modelValueChanged.
   */
  private final ICustomFieldListener customFieldListener = new ICustomFieldListener()
  {
    @Override
    public void customFieldChanged(ICustomFieldTarget target, ICustomField customField, HashSet<String> newValue)
    {
      modelValueChanged();
    }
  };

  /**
   * Returns early while the inherited context is null, i.e. before start. Visibility is recomputed
   * from the field's visible phases, and the view and validity listener are touched only when that
   * visibility actually flips.
   */
  private final IReviewMovingOnListener phaseListener = new ReviewMovingOnAdapter()
  {
    @Override
    public void phaseChanged(IReviewMovingOn movingOn, Phase phase)
    {
      if (context == null)
        return;
      boolean oldVisibility = view.isVisible();
      boolean visible = customField.getVisiblePhases().contains(phase);
      if (oldVisibility != visible)
      {
        view.setVisible(visible);
        if (validityListener != null)
          validityListener.validityChanged();
      }
    }
  };

  /**
   * Written only by render for multi-selection values with more than one element, and read only
   * there.
   */
  private Ordering<String> orderingCache;

  /**
   * Custom Field saver - abstraction for saving custom field value
   */
  public interface ICustomFieldSaver
  {
    /**
     * Save given custom field
     * @param api async api interface
     * @param context review context
     * @param customField bean of custom field to be saved
     * @param callback caller may listen to callback to get notified when save will be finished
     */
    void saveCustomField(IUnversionedClientApiAsync api, IUnversionedReviewSummary context, CustomField customField, AsyncCallback<Void> callback);
  }

  @Inject
  public CustomFieldActivity(@Assisted ICustomFieldTarget target,
                             @Assisted ICustomField customField,
                             @Assisted IFieldView<com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView> view,
                             @Assisted ISelfUser currentUser,
                             @Assisted ICustomFieldSaver saver,
                             ITimerFactory timerFactory,
                             IUnversionedClientApiAsync api,
                             IErrorHandler errorHandler,
                             IHtmlLinkifier linkifier)
  {
    super(view, timerFactory, api, errorHandler, linkifier);
    this.target = target;
    this.customField = customField;
    this.view = view;
    this.currentUser = currentUser;
    this.saver = saver;
  }

  @Override
  public void start(EventBus eventBus, IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    // super.start runs first so the inherited context is set before the listeners below can fire.
    super.start(eventBus, context);
    target.addCustomFieldListener(customField, customFieldListener);
    context.getModel().getMovingOn().addMovingOnListener(phaseListener);
    // Sets the initial visibility from the current phase, because phaseListener reacts only to
    // later phase changes.
    view.setVisible(customField.getVisiblePhases().contains(context.getModel().getMovingOn().getPhase()));
  }

  @Override
  public void onStop(IModelRefreshContext<? extends IUnversionedReviewSummary> context)
  {
    super.onStop(context);
    // Mirrors the registrations in start; leaving either listener attached would keep updating
    // this activity after it stops.
    target.removeCustomFieldListener(customField, customFieldListener);
    context.getModel().getMovingOn().removeMovingOnListener(phaseListener);
  }

  @Override
  protected void save(Set<String> value, AsyncCallback<Void> callback)
  {
    // The bean is keyed by the field title; the value set becomes a list in the set's iteration
    // order.
    CustomField bean = new CustomField();
    bean.setKey(customField.getTitle());
    bean.setValue(Lists.newArrayList(value));
    saver.saveCustomField(api, context.getModel(), bean, callback);
  }

  @Override
  protected Set<String> getModelValue()
  {
    return target.getCustomFieldValue(customField);
  }

  @Override
  protected String getWhyNotValid(Set<String> value)
  {
    // A disabled control is never reported as invalid.
    com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView customFieldView = view.getInput();
    boolean isCustomFieldControlEnabled = customFieldView.isEnabled();
    if (!isCustomFieldControlEnabled)
      return null;

    IUnversionedReviewSummary reviewSummary = context.getModel();
    IReviewMovingOn movingOn = reviewSummary.getMovingOn();
    Phase currentPhase = movingOn.getPhase();
    // if custom field belongs to another user, then show warning instead of error
    boolean isOtherUserField = false;
    // A field counts as another user's only when there is a current user, the target is a review
    // participant, and that participant has a user whose id differs from the current user's.
    if ((currentUser != null) && (target instanceof IReviewParticipant))
    {
      IReviewParticipant reviewParticipant = (IReviewParticipant) target;
      IContributor targetUser = reviewParticipant.getUser();
      if (targetUser != null)
      {
        int targetUserId = targetUser.getId();
        int currentUserId = currentUser.getId();
        isOtherUserField = currentUserId != targetUserId;
      }
    }

    boolean isCompletedMandatory = customField.isAllowInspectionReworkMoving();
    boolean isAnyPhaseMandatory = customField.isAnyPhaseMandatory();

    // When this flag is set, validation is skipped entirely in two cases: INSPECTING with open
    // defects, and REWORK when the field is not mandatory in any phase.
    if (isCompletedMandatory)
    {
      if (currentPhase == Phase.INSPECTING && reviewSummary.hasOpenDefects())
        return null;
      if (currentPhase == Phase.REWORK && !isAnyPhaseMandatory)
        return null;
    }

    HashSet<Phase> mandatoryPhases = customField.getMandatoryPhases();
    boolean isPhaseMandatory = PhaseHelper.isPhaseMandatory(currentPhase, mandatoryPhases);
    boolean isAnnotatingMandatory = false;
    // In PLANNING, the field is also treated as mandatory when ANNOTATING is mandatory but
    // PLANNING is not. For example, mandatory phases {ANNOTATING} in PLANNING give
    // isAnnotatingMandatory true.
    if (currentPhase == Phase.PLANNING)
      isAnnotatingMandatory =
          PhaseHelper.isPhaseMandatory(Phase.ANNOTATING, mandatoryPhases) && !PhaseHelper.isPhaseMandatory(Phase.PLANNING, mandatoryPhases);

    // The mandatory flag combines both checks; the third argument is always false here.
    String result = customField.getErrorMessage(value, isPhaseMandatory | isAnnotatingMandatory, false);
    if (Strings.isNullOrEmpty(result))
      return null;

    // value required error
    boolean isValueRequiredError = DMCustomField.isEmptyValueErrorMessage(result);
    // Only empty-value errors are rewritten; any other error message passes through unchanged.
    if (isValueRequiredError)
    {
      if (isAnnotatingMandatory)
      {
        result = ":WARN:A value is required for Inspection";
      }
      else
      {
        // Trace with any-phase mandatory: INSPECTING with open defects gives the Completion
        // warning, while INSPECTING without open defects keeps the original error. PLANNING,
        // ANNOTATING or REWORK give the warning, and any other phase clears the error to null.
        if (isAnyPhaseMandatory)
        {
          if (currentPhase == Phase.INSPECTING)
          {
            if (reviewSummary.hasOpenDefects())
            {
              result = ":WARN:A value is required for Completion";
            }
          }
          else if (currentPhase == Phase.PLANNING || currentPhase == Phase.ANNOTATING || currentPhase == Phase.REWORK)
          {
            result = ":WARN:A value is required for Completion";
          }
          else
          {
            result = null;
          }
        }
      }
    }

    // if other participant custom field, then show warning
    if (isOtherUserField)
      return result == null ? null : ":INFO:Action required by another participant";
    return result;
  }

  @Override
  protected String render(final Set<String> value)
  {
    // Dispatches on the field's concrete type to turn the value set into display text.
    String customValue = customField.accept(new ICustomField.ICustomFieldVisitor<String>()
    {
      public String visit(ICustomFieldString field)
      {
        // Plain string fields expect exactly one element; Guava's getOnlyElement throws if the set
        // is empty or larger.
        return Iterables.getOnlyElement(value);
      }

      public String visit(ICustomFieldStringBig field)
      {
        return Iterables.getOnlyElement(value);
      }

      public String visit(ICustomFieldSelection field)
      {
        // Selections may be unset, in which case an empty string is rendered instead of throwing.
        if (value.isEmpty())
          return "";
        return Iterables.getOnlyElement(value);
      }

      public String visit(ICustomFieldTreeSelection field)
      {
        if (value.isEmpty())
          return "";
        return Iterables.getOnlyElement(value);
      }

      public String visit(ICustomFieldMultiSelection field)
      {
        // Zero values give "", one value gives itself, and more are joined by newlines, e.g.
        // values x and y give "x\ny".
        Iterable<String> sortedValues;
        if (value.isEmpty())
        {
          sortedValues = Collections.emptyList();
        }
        else if (value.size() == 1)
        {
          sortedValues = Collections.singletonList(Iterables.getOnlyElement(value));
        }
        else
        {
          // The explicit ordering is built from the set's own iteration order, so sortedCopy
          // returns the values in that same order.
          orderingCache = Ordering.explicit(new ArrayList<String>(value));
          sortedValues = orderingCache.sortedCopy(value);
        }
        return Joiner.on("\n").join(sortedValues);
      }
    });
    return customValue;
  }

  /**
   * Factory for creating CustomFieldActivity instances
   */
  public interface ICustomFieldActivityFactory
  {
    CustomFieldActivity create(ICustomFieldTarget target,
                               ICustomField customField,
                               IFieldView<com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView> view,
                               ISelfUser currentUser,
                               ICustomFieldSaver saver);
  }
}
