/*
 * Display contract the overview presenter drives: it receives the presenter on start and null on
 * stop, plus plain setters for the state line, phase, counts, defect label and unread-chat
 * indicator.
 */
package com.welvitro.ccollab.webclient.reviewsummary.overview;

import com.google.gwt.user.client.ui.IsWidget;

public interface IOverviewView extends IsWidget 
{
  void setPresenter(OverviewActivity presenter);
  
  public void setState(String state);

  public void setPhase(String phase);

  public void setParticipantCount(int number);

  public void setDefectLabel(String label);

  public void setDefectCount(int number);

  public void setChatCount(int number);
  
  public void updateUnreadIndicator(boolean hasUnreadChats);

  public void setFileCount(int number);
 
}
