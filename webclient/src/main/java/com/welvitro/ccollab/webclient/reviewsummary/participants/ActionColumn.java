/*
 * Builds the participant table's contact column as a single CompositeCell. It puts phone, mailto
 * link, poke, take and JIRA-ticket cells side by side, each fed the same participant. Everything
 * that happens after a poke or a ticket, and what goes into the mailto, is passed on to the
 * Delegate. The shared Style and Templates extend those of each cell so one instance can serve all
 * of them.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.CompositeCell;
import com.google.gwt.cell.client.HasCell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.MailtoURLBuilder;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Column of the ways to reach a participant: phone number, e-mail link, poke, taking a review
 * pool selection and creating a JIRA ticket. What happens after a poke or a ticket, and what the
 * e-mail says, is the delegate's.
 */
class ActionColumn extends IdentityColumn<IReviewParticipant> {

  /**
   * Extends every contained cell's style interface, so one object can be handed to all of them;
   * email() is used only by the mailto cell.
   */
  interface Style extends PokeCell.Style, TakeCell.Style, JiraTicketCell.Style, PhoneCell.Style {
    String email();
  }

  interface Templates extends AbstractActionCell.Templates, JiraTicketCell.Templates, PhoneCell.Templates {
    /**
     * The address fills both {2} slots, so it is both the tooltip and the link text.
     */
    @Template("<a class=\"{0}\" href=\"{1}\" title=\"{2}\">{2}</a>")
    SafeHtml email(String styleName, SafeUri mailto, String address);
  }

  /**
   * Implemented by the caller; the success callbacks run after the corresponding cell's server
   * call succeeds.
   */
  interface Delegate {
    void onPokeSuccess(IReviewParticipant participant);

    /**
     * Fills in what an e-mail to a participant says.
     */
    void initMailto(MailtoURLBuilder mailtoBuilder);

    void onJiraTicketSuccess(IReviewParticipant participant);

    void onJiraTicketFailure(String message);
  }

  public ActionColumn(final Style style, final IParticipantsResources resources, final Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context, final Delegate delegate) {
    // IdentityColumn passes the row's participant itself to the cell as its value.
    super(createCell(style, resources, templates, api, errorHandler, context, delegate));
  }

  /**
   * CompositeCell renders its cells in list order, so the order of the adds below fixes the
   * left-to-right order of the buttons.
   */
  static Cell<IReviewParticipant> createCell(final Style style, final IParticipantsResources resources, final Templates templates, final IUnversionedClientApiAsync api, final IErrorHandler errorHandler, final IModelRefreshContext<?> context, final Delegate delegate) {
    final List<HasCell<IReviewParticipant, ?>> cells = new ArrayList<HasCell<IReviewParticipant, ?>>();
    cells.add(new IdentityColumn<IReviewParticipant>(new PhoneCell(style, templates)));
    cells.add(new IdentityColumn<IReviewParticipant>(new AbstractCell<IReviewParticipant>() {
      @Override
      public void render(final Context context, final IReviewParticipant participant, final SafeHtmlBuilder sb) {
        final String email = participant.getEmail();
        // Participants without an address get no link.
        if (!Strings.isNullOrEmpty(email)) {
          final MailtoURLBuilder mailtoBuilder = new MailtoURLBuilder(email);
          // Runs on every render of every row, so the delegate must be ready to fill a builder at
          // any time.
          delegate.initMailto(mailtoBuilder);
          sb.append(templates.email(style.email(), mailtoBuilder.toSafeUri(), email));
        }
      }
    }));
    // An anonymous subclass, used only to send the poke's success on to the delegate.
    cells.add(new IdentityColumn<IReviewParticipant>(new PokeCell(resources, style, templates, api, errorHandler, context) {
      @Override
      protected void onPokeSuccess(final IReviewParticipant participant) {
        delegate.onPokeSuccess(participant);
      }
    }));
    cells.add(new IdentityColumn<IReviewParticipant>(new TakeCell(resources, style, templates, api, errorHandler, context)));
    // The literal string is passed to JiraTicketCell together with the shared style, images and
    // templates; only success is forwarded here, while failure goes through the Delegate's
    // separate onJiraTicketFailure method.
    cells.add(new IdentityColumn<IReviewParticipant>(new JiraTicketCell(style, resources, templates, "Create a JIRA ticket for this participant", api, errorHandler, context) {
      @Override
      protected void onJiraTicketSuccess(final IReviewParticipant participant) {
        delegate.onJiraTicketSuccess(participant);
      }
    }));
    return new CompositeCell<IReviewParticipant>(cells);
  }
}
