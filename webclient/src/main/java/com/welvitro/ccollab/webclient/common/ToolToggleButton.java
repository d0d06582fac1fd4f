package com.welvitro.ccollab.webclient.common;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.HasValue;

/**
 * Toggle variant of ToolButton whose Boolean value is its down state. The up and down states can
 * each have their own Font Awesome class or image. A positive group id stops clicks from raising
 * the button unless "all up" is allowed.
 */
public class ToolToggleButton extends ToolButton implements HasValue<Boolean>
{
    private static final String UP_PRIMARY_STYLE = "toolToggleButton-up";
    private static final String DOWN_PRIMARY_STYLE = "toolToggleButton-down";

    private boolean isDown;

    private String faUpClass;
    private String faDownClass;

    private ImageResource imageUp;
    private ImageResource imageDown;

    private int groupId;
    private boolean isAllUpAllowed;

    @UiConstructor
    public ToolToggleButton()
    {
        isDown = false;

        imageUp = null;
        imageDown = null;

        groupId = 0;
        isAllUpAllowed = false;

        setStylePrimaryName(UP_PRIMARY_STYLE);

        addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent aEvent)
            {
                Boolean oldIsDown = isDown;
                Boolean newIsDown = !isDown;

                // A click that presses the button down is always allowed. A click that would raise
                // it is ignored when groupId is above 0 and isAllUpAllowed is false. For example,
                // with group 2 and the button down, clicking does nothing.
                boolean isChangeAllowed = newIsDown || groupId <= 0 || isAllUpAllowed;

                if (isChangeAllowed)
                {
                    // The state changes before the event fires, so handlers calling getValue()
                    // already see the new state.
                    setDown(newIsDown);
                    // Old and new values always differ here, so this always fires.
                    ValueChangeEvent.fireIfNotEqual(ToolToggleButton.this, oldIsDown, newIsDown);
                }
            }
        });
    }

    @Override
    protected SafeHtml getFaHtml()
    {
        String currentFaClass = isDown ? faDownClass : faUpClass;
        return ToolButton.getFa1Html(currentFaClass);
    }

    @Override
    protected SafeHtml getImageHtml()
    {
        ImageResource currentImage = isDown ? imageDown : imageUp;
        if (currentImage == null)
            return null;
        return ToolButton.getImageHtml(currentImage);
    }

    @Override
    protected SafeHtml getTextHtml()
    {
        String currentText = getText();

        if (Strings.isNullOrEmpty(currentText))
            return null;

        // With text present, a Font Awesome class takes priority over an image, and an image over
        // plain text.
        String currentFaClass = isDown ? faDownClass : faUpClass;
        if (!Strings.isNullOrEmpty(currentFaClass))
            return getFaAndTextHtml(currentFaClass, currentText);

        ImageResource currentImage = isDown ? imageDown : imageUp;
        if (currentImage != null)
            return getImageAndTextHtml(currentImage, currentText);

        return getTextHtml(currentText);
    }

    /**
     * Set the CSS of Font Awesome that will be used when the button is up. Must be something like "fa fa-home".
     * @param aFaUpClass the CSS of Font Awesome that will be used when the button is up.
     */
    public void setFaUpClass(String aFaUpClass)
    {
        faUpClass = aFaUpClass;
        // The mode follows whichever Font Awesome or image setter ran last.
        setCurrentMode(CurrentMode.FontAwesome);
    }

    /**
     * Set the CSS of Font Awesome that will be used when the button is down. Must be something like "fa fa-home".
     * @param aFaDownClass the CSS of Font Awesome that will be used when the button is down.
     */
    public void setFaDownClass(String aFaDownClass)
    {
        faDownClass = aFaDownClass;
        setCurrentMode(CurrentMode.FontAwesome);
    }

    /**
     * Set the image used when the button in the up mode.
     * @param aImageUp the image used when the button in the up mode.
     */
    public void setImageUp(ImageResource aImageUp)
    {
        imageUp = aImageUp;
        setCurrentMode(CurrentMode.Image);

        // Keeps image buttons vertically centred with neighbouring content.
        Style style = getStyleElement().getStyle();
        style.setVerticalAlign(Style.VerticalAlign.MIDDLE);
    }

    /**
     * Set the image used when the button in the down mode.
     * @param aImageDown the image used when the button in the down mode.
     */
    public void setImageDown(ImageResource aImageDown)
    {
        imageDown = aImageDown;
        setCurrentMode(CurrentMode.Image);

        Style style = getStyleElement().getStyle();
        style.setVerticalAlign(Style.VerticalAlign.MIDDLE);
    }

    /**
     * @return the current state of toggle button
     */
    public boolean isDown()
    {
        return isDown;
    }

    /**
     * Change the current state of toggle button.
     * @param aValue the new current state of toggle button
     */
    public void setDown(boolean aValue)
    {
        // An unchanged state skips both the style swap and the re-render.
        if (isDown == aValue)
            return;

        isDown = aValue;

        if (isDown)
            setStylePrimaryName(DOWN_PRIMARY_STYLE);
        else
            setStylePrimaryName(UP_PRIMARY_STYLE);

        // Re-renders so the icon or image for the new state is shown.
        updateHtml();
    }

    /**
     * @return the id of the group the toggle button belongs to
     */
    public int getGroupId()
    {
        return groupId;
    }

    /**
     * Define the new id of the group the toggle button belongs to. A button in a group (id greater than 0) cannot be
     * clicked up unless "all up" is allowed.
     * 
     * @param aGroupId the new group id of this button.
     */
    public void setGroupId(int aGroupId)
    {
        groupId = aGroupId;
    }

    public boolean isAllUpAllowed()
    {
        return isAllUpAllowed;
    }

    public void setAllUpAllowed(boolean aIsAllUpAllowed)
    {
        isAllUpAllowed = aIsAllUpAllowed;
    }

    @Override
    protected void onEnsureDebugId(String aBaseID)
    {
        ensureDebugId(getElement(), aBaseID + ".toolToggleButton");
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Boolean> aHandler)
    {
        return addHandler(aHandler, ValueChangeEvent.getType());
    }

    @Override
    public Boolean getValue()
    {
        return isDown();
    }

    @Override
    public void setValue(Boolean aValue)
    {
        setValue(aValue, false);
    }

    @Override
    public void setValue(Boolean aValue, boolean aFireEvents)
    {
        // A null value is treated as up.
        if (aValue == null)
            aValue = Boolean.FALSE;

        // Read before setDown(); afterwards it would already equal the new value and no event
        // would fire.
        boolean oldValue = isDown();

        setDown(aValue);

        if (aFireEvents)
            ValueChangeEvent.fireIfNotEqual(this, oldValue, aValue);
    }
}
