/*
 * Column whose cell shows a participant's role name and a drop-down of every role in the review
 * template, and sends a role change to the server when the drop-down changes. Rendering and event
 * handling both read the roles from the refresh context's current model, so the option values
 * written by render are the same system names the handler looks up again. A change is dropped,
 * with a log entry, at each step where the event target, selected value or role does not fit.
 * Otherwise the server call is chosen by user versus pool participant, and the model is refreshed
 * afterwards.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class RoleColumn extends IdentityColumn<IReviewParticipant> {
  /**
   * Orders rows by role display name in natural string order. A participant with a null role or a
   * null role name makes the comparison throw.
   */
  public static final Comparator<IReviewParticipant> SORTER =
      Ordering.natural().onResultOf(new Function<IReviewParticipant, String>() {
        public String apply(@Nonnull final IReviewParticipant participant) {
          return participant.getRole().getName();
        }
      });

  private static final Logger LOGGER = Logger.getLogger(RoleColumn.class.getName());
  public RoleColumn(final Style style, final Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
    super(createCell(style, templates, api, errorHandler, context));
    setSortable(true);
    setCellStyleNames(style.role());
  }

  static Cell<IReviewParticipant> createCell(final Style style, final Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<? extends IUnversionedReviewSummary> context) {
    // Passing "change" makes the cell receive the browser's change events, which are delivered to
    // onBrowserEvent below.
    return new AbstractCell<IReviewParticipant>("change") {
      @Override
      public void render(final Context cellContext, final IReviewParticipant participant, final SafeHtmlBuilder sb) {
        sb.append(templates.roleText(style.roleText(), participant.getRole().getName()));

        final String whyNot = participant.getWhyNotAllowedToChangeRole();
        // A null or empty reason means the role may be changed. Any other text disables the
        // drop-down and becomes its tooltip.
        final boolean enabled = Strings.isNullOrEmpty(whyNot);

        if (enabled) {
          sb.append(templates.roleSelectStart(style.roleSelect() + "  " + "ccollab-AbstractCustomValueSelect-Box"));
        } else {
          // The disabled form wraps the select in a span whose title holds the reason, and
          // roleSelectEndDisabled closes both. The start and end templates must therefore be
          // chosen from the same flag.
          sb.append(templates.roleSelectStartDisabled(whyNot, style.roleSelect() + " " + "ccollab-AbstractCustomValueSelect-Box"));
        }

        for (final IRole role : context.getModel().getGeneralInfo().getTemplate().getRoles()) {
          final String systemName = role.getSystemName();
          final String name = role.getName();
          final SafeHtml optionHtml;
          // The option equal to the participant's current role is marked selected, so the
          // drop-down shows it. If no template role equals it, the browser shows its first option.
          if (role.equals(participant.getRole())) {
            optionHtml = templates.roleSelectOptionSelected(systemName, name);
          } else {
            optionHtml = templates.roleSelectOption(systemName, name);
          }

          sb.append(optionHtml);
        }

        if (enabled) {
          sb.append(templates.roleSelectEnd());
        } else {
          sb.append(templates.roleSelectEndDisabled());
        }
      }

      @Override
      public void onBrowserEvent(final Context cellContext, final Element parent, final IReviewParticipant participant, final NativeEvent event, final ValueUpdater<IReviewParticipant> valueUpdater) {
        final EventTarget eventTarget = event.getEventTarget();
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("Captured change event from target " + eventTarget);
        }
        // Events are checked step by step: the target must be an element, it must be a SELECT, and
        // it must carry a non-empty value. Otherwise the event is ignored.
        if (!Element.is(eventTarget)) {
          LOGGER.warning("Event target is not an element - ignoring");
          return;
        }

        final Element element = Element.as(eventTarget);
        if (!element.hasTagName("SELECT")) {
          LOGGER.warning("Element is not a select - ignoring");
          return;
        }

        final SelectElement select = SelectElement.as(element);
        final String selectedRoleSystemName = select.getValue();
        if (Strings.isNullOrEmpty(selectedRoleSystemName)) {
          LOGGER.warning("Select has no value - ignoring");
          return;
        }

        IRole selectedRole = null;
        // Maps the selected system name back to a template role, taking the first role whose
        // getSystemName() equals it.
        for (final IRole role : context.getModel().getGeneralInfo().getTemplate().getRoles()) {
          if (selectedRoleSystemName.equals(role.getSystemName())) {
            selectedRole = role;
            break;
          }
        }

        if (selectedRole == null) {
          LOGGER.severe("No role with system name '" + selectedRoleSystemName + "' - ignoring");
          return;
        }

        // Picking the role the participant already holds sends nothing to the server.
        if (selectedRole.equals(participant.getRole())) {
          LOGGER.warning("Role didn't change - ignoring");
          return;
        }

        final int reviewId = participant.getReviewSummary().getReviewId();
        final AsyncCallback<Void> callback = context.refreshAfter(errorHandler.defaultError());
        // A pool participant is sent with its pool group GUID plus both the current and the new
        // role system names. A user is sent with only its id and the new name.
        if (participant.getUser() == null) {
          // POOL PARTICIPANT
          api.participantChangeRole(reviewId, participant.getPoolGroup().getGuid(),
              participant.getRole().getSystemName(), selectedRoleSystemName, callback);
        } else {
          // REGULAR PARTICIPANT
          api.participantChangeRole(reviewId, participant.getUser().getId(), selectedRoleSystemName, callback);
        }
      }
    };
  }

  interface Style extends CssResource {
    String role();

    String roleText();

    String roleSelect();
  }

  /**
   * The templates escape their inserted values. roleSelectStartDisabled pairs with
   * roleSelectEndDisabled, and roleSelectStart pairs with roleSelectEnd.
   */
  interface Templates extends SafeHtmlTemplates {
    @Template("<span class=\"{0}\">{1}</span>")
    SafeHtml roleText(String styleName, String name);

    @Template("<select class=\"{0}\">")
    SafeHtml roleSelectStart(String styleName);

    @Template("<span title=\"{0}\"><select class=\"{1}\" disabled>")
    SafeHtml roleSelectStartDisabled(String title, String styleName);

    @Template("<option value=\"{0}\">{1}</option>")
    SafeHtml roleSelectOption(String value, String label);

    @Template("<option value=\"{0}\" selected>{1}</option>")
    SafeHtml roleSelectOptionSelected(String value, String label);

    @Template("</select>")
    SafeHtml roleSelectEnd();

    @Template("</select></span>")
    SafeHtml roleSelectEndDisabled();
  }
}
