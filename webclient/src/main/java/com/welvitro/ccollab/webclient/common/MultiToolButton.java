/*
 * A split tool button. The current button and a caret arrow sit side by side in a horizontal
 * panel, and every other added button waits in a vertical list inside a popup. The arrow toggles
 * the popup. Clicking a listed button makes it current, moves it next to the arrow and closes the
 * popup. The first button added becomes current, and each later one goes to the list, which is
 * rebuilt from the full button list whenever the current button changes.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi button
 */
public class MultiToolButton extends Composite {
  public static final String MULTI_TOOL_BUTTON_STYLE_NAME = "multiToolButton";
  public static final String MULTI_TOOL_BUTTON_ARROW_STYLE_NAME = "multiToolButtonArrow";
  public static final String MULTI_TOOL_BUTTON_POPUP_PANEL_STYLE_NAME = "multiToolButtonPopupPanel";

  public static final String MULTI_TOOL_CURRENT_BUTTON_STYLE_NAME = "multiToolCurrentButton";
  public static final String OPENED_MULTI_TOOL_BUTTON_DESCENDENT_STYLE_NAME = "openedMultiToolButtonDescendant";

  private HorizontalPanel panel = new HorizontalPanel();
  private ToolButton currentButton;
  /**
   * One handler is shared by every added button. A click on the button that is already current
   * does nothing, so the popup stays as it is.
   */
  private ClickHandler buttonClickHandler = new ClickHandler() {
    @Override
    public void onClick(ClickEvent event) {
      ToolButton button = (ToolButton) event.getSource();
      if (currentButton != button) {
        setCurrentButton(button);
        hideBottonList();
      }
    }
  };
  private ToolButton arrowButton;
  private CustomPopupPanel customPopupPanel;
  private List<ToolButton> buttons = new ArrayList<>();
  private VerticalPanel buttonsPanel = new VerticalPanel();

  @UiConstructor
  public MultiToolButton() {
    initWidget(panel);
    setStylePrimaryName(MULTI_TOOL_BUTTON_STYLE_NAME);

    // The arrow must exist before the popup is built, because createPopupPanel reads the
    // arrowButton field to register its element as an auto-hide partner.
    arrowButton = createArrowButton();
    panel.add(arrowButton);
    customPopupPanel = createPopupPanel();
  }

  private ToolButton createArrowButton() {
    ToolButton arrowButton = new ToolButton();
    arrowButton.setFaClass("fa fa-caret-down");
    arrowButton.addStyleName(MULTI_TOOL_BUTTON_ARROW_STYLE_NAME);
    arrowButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        if (isButtonListVisible()) {
          hideBottonList();
        } else {
          showBottonList();
        }
      }
    });

    return arrowButton;
  }

  private CustomPopupPanel createPopupPanel() {
    CustomPopupPanel customPopupPanel = new CustomPopupPanel();
    customPopupPanel.addStyleName(MULTI_TOOL_BUTTON_POPUP_PANEL_STYLE_NAME);
    // Auto-hide lets the popup close on outside clicks and on history changes. The arrow's element
    // is added as a partner so that clicks on it are left to the arrow's own toggle handler.
    customPopupPanel.setAutoHideEnabled(true);
    customPopupPanel.setAutoHideOnHistoryEventsEnabled(true);
    customPopupPanel.setWidget(buttonsPanel);
    customPopupPanel.addAutoHidePartner(arrowButton.getElement());
    // Any close, including an auto-hide, runs hideBottonList, so the opened style is removed from
    // the current and arrow buttons whichever way the popup was dismissed.
    customPopupPanel.addHandler(new CloseHandler<CustomPopupPanel>() {
      @Override
      public void onClose(CloseEvent<CustomPopupPanel> event) {
        hideBottonList();
      }
    }, CloseEvent.getType());

    return customPopupPanel;
  }

  protected CustomPopupPanel getCustomPopupPanel() {
    return customPopupPanel;
  }

  protected boolean isButtonListVisible() {
    return customPopupPanel.isShowing();
  }

  protected void showBottonList() {
    // Positions the list relative to the whole horizontal panel. It then marks both visible
    // buttons with the opened style so the styles can show them as one open control.
    getCustomPopupPanel().showRelativeTo(panel);

    if (currentButton != null) {
      currentButton.addStyleName(OPENED_MULTI_TOOL_BUTTON_DESCENDENT_STYLE_NAME);
    }
    arrowButton.addStyleName(OPENED_MULTI_TOOL_BUTTON_DESCENDENT_STYLE_NAME);
  }

  protected void hideBottonList() {
    getCustomPopupPanel().hide();

    if (currentButton != null) {
      currentButton.removeStyleName(OPENED_MULTI_TOOL_BUTTON_DESCENDENT_STYLE_NAME);
    }
    arrowButton.removeStyleName(OPENED_MULTI_TOOL_BUTTON_DESCENDENT_STYLE_NAME);
  }

  @UiChild(tagname = "b")
  public void add(ToolButton button) {
    // Buttons are kept in the order they were added, and fillButtonsPanel uses that order to
    // rebuild the popup list.
    buttons.add(button);
    button.addClickHandler(buttonClickHandler);
    // Example: adding A, B and C makes A current and puts B and then C in the list. Selecting C
    // later removes A from the panel, inserts C, and the list becomes A, B.
    if (currentButton == null) {
      setCurrentButton(button);
    } else {
      buttonsPanel.add(button);
    }
  }

  /**
   * Index 0 keeps the current button ahead of the arrow in the horizontal panel. The list is
   * refilled from all buttons, so the previous current button returns to it.
   */
  protected void setCurrentButton(ToolButton button) {
    if (currentButton != null) {
      panel.remove(currentButton);
      currentButton.removeStyleName(MULTI_TOOL_CURRENT_BUTTON_STYLE_NAME);
    }
    currentButton = button;
    currentButton.addStyleName(MULTI_TOOL_CURRENT_BUTTON_STYLE_NAME);
    panel.insert(currentButton, 0);

    fillButtonsPanel();
  }

  private void fillButtonsPanel() {
    // Clearing and re-adding in add order keeps the list order stable, whichever button is
    // current.
    buttonsPanel.clear();
    for (ToolButton button : buttons) {
      if (currentButton != button) {
        buttonsPanel.add(button);
      }
    }
  }

}
