/*
 * Builds a 2-by-2 grid of labelled counts for the review overview, each cell a CountLabel showing
 * a count above its name. Setters take preformatted strings and pass them to the matching cell.
 * The chat cell is a ChatCountLabel with an unread-chat image, switched through a style name
 * rather than by hiding the widget. Styles come from a ClientBundle injected once when the class
 * loads.
 */
package com.welvitro.ccollab.webclient.reviewsummary.overview;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.SettableResourceImage;

public class OverviewCountsWidget extends Composite {
  private static final ICountsWidgetResources RESOURCES = GWT.create(ICountsWidgetResources.class);
  private static final IWebclientStyle COMMON_STYLE = ((IWebclientResources) GWT.create(IWebclientResources.class)).style();
  
  // grid elements
  private final CountLabel participants = new CountLabel("Participants");
  private final ChatCountLabel chats = new ChatCountLabel("Chats");
  private final CountLabel defects = new CountLabel("Defects");
  private final CountLabel files = new CountLabel("Files");

  private Grid grid;
  
  interface ICountsWidgetStyle extends CssResource {
    String row();
    String table();
    String rounded();
    String metricsBox();
    String icon();
    String read();
  }
  
  interface ICountsWidgetResources extends ClientBundle {
    @Source("unread_chats.png")
    ImageResource unreadChats();
    
    @Source("countsWidget.css")
    @CssResource.Import(IWebclientStyle.class)
    ICountsWidgetStyle style();
  }
  
  static { // ensure that the style gets injected
    // Both the widget's own stylesheet and the shared webclient style are injected, since the
    // widget's CSS imports IWebclientStyle.
    RESOURCES.style().ensureInjected();
    COMMON_STYLE.ensureInjected();
  }
  
  @UiConstructor
  public OverviewCountsWidget() {
    Widget countsLabels = createWidget();
    initWidget(countsLabels);
  }
  
  private Widget createWidget() {
    // Layout: participants and files on the top row, chats and defects on the bottom row.
    grid = new Grid(2,2);
    grid.setWidget(0,0, participants);
    grid.setWidget(0,1, files);
    grid.setWidget(1,0, chats);
    grid.setWidget(1,1, defects);
    grid.addStyleName(RESOURCES.style().table());
    return grid;    
  }
   
  @Override
  protected void onEnsureDebugId(String baseID) {
    super.onEnsureDebugId(baseID);
    participants.ensureDebugId(baseID+".participants");
    defects.ensureDebugId(baseID+".defects");
    chats.ensureDebugId(baseID+".chats");
    files.ensureDebugId(baseID+".files");
  }
  
  public void setParticipantCount(String count) {
    participants.setCount(count);
  }
  
  public void setDefectCount(String count) {
    defects.setCount(count);
  } 
  
  /**
   * Goes to ChatCountLabel's setVisible override, which toggles the read style instead of hiding
   * the cell.
   */
  public void setUnreadChatIndicator(boolean visible) {    
    chats.setVisible(visible);
  } 
  
  public void setChatCount(String count) {
    chats.setCount(count);
  }
  
  public void setFileCount(String count) {
    files.setCount(count);
  }
  
  /**
   * Reads the defect cell's name label directly; it reads Defects until setDefectLabel replaces
   * it.
   */
  public String getDefectLabel() {
    return defects.name.getText();
  }
  
  public void setDefectLabel(String string) {
    defects.setName(string);
  }
  
  /**
   * A count label displays the count on top of a region with the name of the count on the
   * bottom
   *
   */
  private class CountLabel extends Composite {
    protected final FlowPanel panel = new FlowPanel();
    /**
     * Shows 0 until a setter supplies a count.
     */
    private final Label count = new Label("0");
    private final Label name;
        
    public CountLabel(String label) {
      count.addStyleName(RESOURCES.style().metricsBox());
      count.addStyleName(RESOURCES.style().rounded());
      name = new Label(label);
      panel.add(count);
      panel.add(name);
      initWidget(panel);
      panel.addStyleName(RESOURCES.style().row());
    }
     
    @Override
    protected void onEnsureDebugId(String baseID) {
      super.onEnsureDebugId(baseID);
      count.ensureDebugId(baseID+".count");
      name.ensureDebugId(baseID+".name");
    }
    
    public void setName(String labelText) {
      name.setText(labelText);
    }
    
    public void setCount(String labelText) {
      count.setText(labelText);
    }
  }  
  
  
  
  private class ChatCountLabel extends CountLabel {
    private final SettableResourceImage unreadChatIndicator = new SettableResourceImage();
    
    public ChatCountLabel(String label) {
      super(label);

      unreadChatIndicator.setResource(RESOURCES.unreadChats());
      unreadChatIndicator.setTitle("You have unread chats");
      unreadChatIndicator.setAltText("You have unread chats");
      panel.addStyleName(RESOURCES.style().icon());
      panel.addStyleName(RESOURCES.style().read());
      // Index 0 places the indicator before the count and the name. The panel starts with the read
      // style, so the cell first shows the read state.
      panel.insert(unreadChatIndicator, 0);
    }
    
    @Override
    protected void onEnsureDebugId(String baseID) {
      super.onEnsureDebugId(baseID);
      unreadChatIndicator.ensureDebugId(baseID+".unreadChatIndicator");
    }
    
    @Override
    public void setVisible(boolean visible) {
      panel.setStyleName(RESOURCES.style().read(),!visible);
    }
    
  }
  

}
