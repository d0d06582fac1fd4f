/*
 * Stacks the phase label, the state label and a counts widget in a flow panel. Each setter writes
 * to one of them, and the numeric setters turn their number into a string for the counts widget.
 */
package com.welvitro.ccollab.webclient.reviewsummary.overview;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

/**
 * The overview of a review: its phase, the user's own state in it, and the counts of
 * participants, files, chats and defects.
 */
public class OverviewViewImpl extends Composite implements IOverviewView
{
  private final Label phase = new Label();
  private final Label state = new Label();
  private final OverviewCountsWidget counts = new OverviewCountsWidget();

  /**
   * Not read by the view; kept while the activity runs.
   */
  private OverviewActivity presenter;

  public OverviewViewImpl()
  {
    FlowPanel panel = new FlowPanel();
    panel.add(phase);
    panel.add(state);
    panel.add(counts);
    initWidget(panel);
  }

  @Override
  protected void onEnsureDebugId(String baseID)
  {
    // Child ids extend the base id, so the base "overview" gives "overview.phase",
    // "overview.state" and "overview.counts".
    super.onEnsureDebugId(baseID);
    phase.ensureDebugId(baseID + ".phase");
    state.ensureDebugId(baseID + ".state");
    counts.ensureDebugId(baseID + ".counts");
  }

  @Override
  public void setPresenter(OverviewActivity presenter)
  {
    this.presenter = presenter;
  }

  @Override
  public void setState(String state)
  {
    this.state.setText(state);
  }

  @Override
  public void setPhase(String phase)
  {
    // The prefix is added here, so callers pass only the phase name, e.g. "Planning" shows "Phase:
    // Planning".
    this.phase.setText("Phase: " + phase);
  }

  @Override
  public void setParticipantCount(int number)
  {
    counts.setParticipantCount(String.valueOf(number));
  }

  @Override
  public void setDefectLabel(String label)
  {
    counts.setDefectLabel(label);
  }

  @Override
  public void setDefectCount(int number)
  {
    counts.setDefectCount(String.valueOf(number));
  }

  @Override
  public void setChatCount(int number)
  {
    counts.setChatCount(String.valueOf(number));
  }

  @Override
  public void updateUnreadIndicator(boolean hasUnreadChats)
  {
    // Only a flag is passed; the counts widget decides how the unread state is shown.
    counts.setUnreadChatIndicator(hasUnreadChats);
  }

  @Override
  public void setFileCount(int number)
  {
    counts.setFileCount(String.valueOf(number));
  }
}
