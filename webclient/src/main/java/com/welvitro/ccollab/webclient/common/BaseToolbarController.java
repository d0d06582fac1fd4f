package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides common utilities for use by the review toolbar and summary toolbar.
 */
public abstract class BaseToolbarController<T> {

    /**
     * Determines whether calls to ValueChangeHandlers' onValueChange() should be ignored or performed.  This is
     * set by the methods that change the state of one toggle button without the user, so the normal toggle button
     * value-change logic can be temporarily ignored.
     */
    private boolean isValueChangeLocked = false;

    /**
     * A collection of toggle buttons.  Subclasses should add to this list in their initButtons() method.
     */
    private Map<T, ToolToggleButton> toggleButtons = new HashMap<>();

    /**
     * Called by ToolToggleButtons on value change.
     * <p>
     * All the other buttons are set to the opposite of the clicked button's state.
     *
     * @param event value change event
     */
    private void synchronizeToggleButtons(ValueChangeEvent<Boolean> event) {
        // Every other button takes the opposite state. With three buttons, pressing one releases
        // the other two, and releasing one presses the other two.
        boolean isButtonDown = event.getValue();
        Object buttonWasClicked = event.getSource();

        for (ToolToggleButton buttonItr : toggleButtons.values()) {
            if (!buttonItr.equals(buttonWasClicked))
                buttonItr.setDown(!isButtonDown);
        }
    }

    /**
     * Resets value of all toggle buttons
     */
    protected void resetSelectedItems() {
        for (ToolToggleButton buttonItr : toggleButtons.values())
            buttonItr.setDown(false);
    }

    /**
     * Sets the value change handler in each button
     */
    private void setToggleButtonsChangeHandler() {
        // One shared handler. Synchronizing runs first, so onToggleButtonValueChange sees the
        // other buttons' final states.
        ValueChangeHandler<Boolean> changeHandler = new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                synchronizeToggleButtons(event);
                onToggleButtonValueChange(event);
            }
        };

        // Only buttons registered at this point get the handler. Buttons added after initialize()
        // are not synchronized.
        for (ToolToggleButton buttonItr : toggleButtons.values())
            buttonItr.addValueChangeHandler(changeHandler);
    }

    /**
     * Sets the value change lock.
     */
    protected void lockValueChangeEvent() {
        isValueChangeLocked = true;
    }

    /**
     * Clears the value change lock.
     */
    protected void unlockValueChangeEvent() {
        isValueChangeLocked = false;
    }

    /**
     * The getter of lock
     *
     * @return true while the value change lock is set
     */
    protected boolean isValueChangeLocked() {
        return isValueChangeLocked;
    }

    /**
     * Adds a button to the list of buttons that are synchronized with respect to selected state.
     *
     * @param buttonId identifier of the button within this toolbar
     * @param button   button to add
     */
    protected void addButton(T buttonId, ToolToggleButton button) {
        // Reusing an id replaces the earlier button in the map, and that button drops out of
        // synchronization.
        toggleButtons.put(buttonId, button);
        button.setGroupId(1);
    }

    /**
     * Returns an T identifying which ToolToggleButton generated the event.
     *
     * @param event ValueChangeEvent that was generated
     * @return T identifying which ToolToggleButton generated the event
     */
    protected T getEventType(ValueChangeEvent<Boolean> event) {
        // Stays null when the event came from a button not registered here.
        T result = null;
        Object buttonWasClicked = event.getSource();

        for (ToolToggleButton buttonItr : enumButtons()) {
            if (buttonItr.equals(buttonWasClicked)) {
                result = getButtonId(buttonItr);
                break;
            }
        }

        return result;
    }

    /**
     * Returns a collection of all of the ToolToggleButtons in the toolbar
     *
     * @return a collection of all of the ToolToggleButtons in the toolbar
     */
    protected Collection<ToolToggleButton> enumButtons() {
        // These are live views of the map, so later additions show through them.
        return toggleButtons.values();
    }

    /**
     * Returns a collection of all of the ToolToggleButtons identifiers in the toolbar
     *
     * @return a collection of all of the ToolToggleButtons in the toolbar
     */
    protected Set<T> enumButtonIds() {
        return toggleButtons.keySet();
    }

    /**
     * Returns the ToolToggleButton associated with the given button identifier
     *
     * @param buttonId identifies which button you want to retrieve
     * @return the ToolToggleButton associated with the given button identifier
     */
    protected ToolToggleButton getButton(T buttonId) {
        return toggleButtons.get(buttonId);
    }

    /**
     * Returns the T associated with the given toggle button
     *
     * @param button identifies which button you want to retrieve
     * @return toggle button identifier
     */
    protected T getButtonId(ToolToggleButton button) {
        for (Map.Entry<T, ToolToggleButton> entry : toggleButtons.entrySet()) {
            if (button.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the button identifier of the currently pressed button
     * <p>
     * The method assumes that only one of the buttons is pressed
     *
     * @return the T associated with the pressed button
     */
    protected T getPressedButtonId() {
        // HashMap order is unspecified, so if several buttons are down, any one of their ids may
        // be returned.
        for (Map.Entry<T, ToolToggleButton> entry : toggleButtons.entrySet()) {
            if (entry.getValue().isDown()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Ensures a common debug ID for the tool-buttons of this toolbar. Does nothing by default.
     *
     * @param baseId a common debug id prefix for all the tool-buttons belonging to the current toolbar
     */
    public void ensureDebugId(String baseId) {
    }

    /**
     * Creates and adds the buttons to the collection.
     */
    protected abstract void initButtons();

    /**
     * Handles value changes in the toggle buttons.
     * <p>
     * This is called after the synchronizeToggleButtons() method has been called.
     * </p>
     *
     * @param event value change event passed to the toggle button handler
     */
    protected abstract void onToggleButtonValueChange(ValueChangeEvent<Boolean> event);

    /**
     * Creates the buttons and installs their value change handlers.
     */
    public void initialize() {
        // Buttons must exist before the handlers are installed.
        initButtons();
        setToggleButtonsChangeHandler();
    }
}
