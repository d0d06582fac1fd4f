/*
 * Sortable column showing a participant's assignment state as styled text. Render reads the review
 * phase from the refresh context's current model and the group-by selector's value at render time,
 * so both must be set before the table draws. Grouping by state gives a long description that uses
 * the author role name; any other grouping gives a short one.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

class StateColumn extends Column<IReviewParticipant, AssignmentState> {
  public StateColumn(final Style style, final Templates templates, final HasValue<IParticipantsView.GroupBy> groupBy, final String authorRoleName, final IModelRefreshContext<? extends IUnversionedReviewSummary> modelRefreshContext) {
    super(createCell(style, templates, groupBy, authorRoleName, modelRefreshContext));
    setSortable(true);
  }

  @Override
  public AssignmentState getValue(final IReviewParticipant participant) {
    // The cell dereferences the state without a null check, so every participant must have one.
    return participant.getState();
  }

  static Cell<AssignmentState> createCell(final Style style, final Templates templates, final HasValue<IParticipantsView.GroupBy> groupBy, final String authorRoleName, final IModelRefreshContext<? extends IUnversionedReviewSummary> modelRefreshContext) {
    return new AbstractCell<AssignmentState>() {
      @Override
      public void render(final Context context, final AssignmentState state, final SafeHtmlBuilder sb) {
        final IUnversionedReviewSummary contextModel = modelRefreshContext.getModel();
        final IReviewMovingOn movingOn = contextModel.getMovingOn();
        final Phase phase = movingOn.getPhase();
        final boolean isReviewCompleted = phase == Phase.COMPLETED;

        final String text;
        if (groupBy.getValue() == IParticipantsView.GroupBy.STATE) {
          text = state.getDescription(authorRoleName, isReviewCompleted);
        } else {
          text = state.getShortDescription(isReviewCompleted);
        }

        final String cellStyle;
        // Checks run in order, so a state that is both finished and waiting gets the finished
        // style. The two workflow approval texts are matched literally and get the finished style
        // whatever flags the state has. Any change to that wording would drop them to a later
        // branch.
        if (text.equals("Approved by workflow")
            || text.equals("Forced to approve by workflow")
            || state.isFinished()
            || state.isCompleted()) {
          cellStyle = style.stateFinished();
        } else if (state.isWaiting()) {
          cellStyle = style.stateWaiting();
        } else if (state.isReworked()) {
          cellStyle = style.stateReworked();
        } else {
          // Anything not finished, waiting or reworked falls through to the active style.
          cellStyle = style.stateActive();
        }

        sb.append(templates.styledText(cellStyle, text));
      }
    };
  }

  interface Style {
    String stateActive();

    String stateWaiting();

    String stateFinished();

    String stateReworked();
  }

  interface Templates {
    public SafeHtml styledText(final String styleName, final String text);
  }
}
