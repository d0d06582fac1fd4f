/*
 * A base for table cells that show one image button acting on a review participant. Subclasses
 * supply the reason an action is not allowed and the action itself. render and onBrowserEvent both
 * consult that reason, so a click runs the action only when the reason is null or empty at the
 * moment of the click.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

/**
 * A cell with an image button that performs an action on a participant. Where the action is not
 * allowed the cell shows the disabled image with the reason as its title, and clicks do nothing.
 */
abstract class AbstractActionCell extends AbstractCell<IReviewParticipant> {

  /**
   * The span's title is the button's tooltip; it shows the action name when the action is allowed
   * and the refusal reason when it is not.
   */
  interface Templates extends SafeHtmlTemplates {
    @Template("<span class=\"{0}\" title=\"{1}\">{2}</span>")
    SafeHtml action(String styleName, String title, SafeHtml image);
  }

  /**
   * Both images are turned into SafeHtml once here, so each render only appends markup that has
   * already been built.
   */
  private final SafeHtml enabledImage;
  private final SafeHtml disabledImage;
  private final String actionName;
  private final String enabledStyle;
  private final String disabledStyle;
  private final Templates templates;

  /**
   * Protected so subclasses can use them in performAction to call the server, report failures and
   * refresh the model.
   */
  protected final IUnversionedClientApiAsync api;
  protected final IErrorHandler errorHandler;
  protected final IModelRefreshContext<?> context;

  /**
   * The same style for the enabled and the disabled button.
   */
  public AbstractActionCell(final ImageResource enabledImage, final ImageResource disabledImage, final String actionName, final String style, final Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context) {
    // Passes the same style twice, so only the image and the title tell the two states apart.
    this(enabledImage, disabledImage, actionName, style, style, templates, api, errorHandler, context);
  }

  public AbstractActionCell(final ImageResource enabledImage, final ImageResource disabledImage, final String actionName, final String enabledStyle, final String disabledStyle, final Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context) {
    // The cell is registered for clicks only, so onBrowserEvent receives no other browser events.
    super(BrowserEvents.CLICK);
    this.enabledImage = AbstractImagePrototype.create(enabledImage).getSafeHtml();
    this.disabledImage = AbstractImagePrototype.create(disabledImage).getSafeHtml();
    this.actionName = actionName;
    this.enabledStyle = enabledStyle;
    this.disabledStyle = disabledStyle;
    this.templates = templates;
    this.api = api;
    this.errorHandler = errorHandler;
    this.context = context;
  }

  /**
   * @return why the action may not be performed on the participant; null or empty where it may
   */
  protected abstract String getWhyNotAllowedToPerformAction(IReviewParticipant participant);

  protected abstract void performAction(IReviewParticipant participant);

  @Override
  public void render(final Context context, final IReviewParticipant participant, final SafeHtmlBuilder sb) {
    // The reason is computed on every render, so the button follows participant changes whenever
    // the row is redrawn.
    final String whyNot = getWhyNotAllowedToPerformAction(participant);
    if (Strings.isNullOrEmpty(whyNot)) {
      sb.append(templates.action(enabledStyle, actionName, enabledImage));
    } else {
      sb.append(templates.action(disabledStyle, whyNot, disabledImage));
    }
  }

  @Override
  public void onBrowserEvent(final Context context, final Element parent, final IReviewParticipant participant, final NativeEvent event, final ValueUpdater<IReviewParticipant> valueUpdater) {
    // The superclass handles the event first, and then this method runs the action for a click.
    super.onBrowserEvent(context, parent, participant, event, valueUpdater);
    // The reason is checked again, since the participant may have changed since rendering.
    if (BrowserEvents.CLICK.equals(event.getType()) && Strings.isNullOrEmpty(getWhyNotAllowedToPerformAction(participant))) {
      performAction(participant);
    }
  }
}
