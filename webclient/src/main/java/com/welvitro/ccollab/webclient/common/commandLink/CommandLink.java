/*
 * Renders a focusable panel by rebuilding its whole inner HTML as a table: an icon cell, the
 * heading text, and optional notes. Each setter that changes visible content calls updateHtml,
 * which rebuilds from the current fields. setValue and the layout flag set by isVertical do not
 * trigger a rebuild. So isVertical must come before a rendering setter to affect the table layout.
 */
package com.welvitro.ccollab.webclient.common.commandLink;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.FocusPanel;

/**
 * Represents an interactive panel that can behave and appear as button (hyperlink).
 * <p>It is similar to a button - but it looks like a hyperlink and can be displayed with large text and an image.</p>
 * <p>
 * Use this button to redirect user to some other page: to modify settings, or open Start Page etc..
 * </p>
 */

public class CommandLink extends FocusPanel implements ICommandLink {

    /**
     * Template methods are generated by GWT deferred binding and shared by all instances.
     */
    private static final IComandLinkHtmlTemplates HTML_TEMPLATE = GWT.create(IComandLinkHtmlTemplates.class);
    private static final String PRIMARY_STYLE_NAME = "commandLink";
    private static final String COMMANDLINK_VERTICAL_STYLE_NAME = "commandLinkVertical";
    private ImageResource image;
    /**
     * Starts as Undefined and changes only through setImage or setFontAwesomeIcon, with no path
     * back to Undefined.
     */
    private CurrentImageMode currentImageMode = CurrentImageMode.Undefined;
    /**
     * Read only while the HTML is being built, so changing it takes effect on the next updateHtml.
     */
    private boolean isHorizontal = true;
    private String text;
    private String notes;
    private String value;
    private String fontAwesomeText;

    @UiConstructor
    public CommandLink() {
        setStylePrimaryName(PRIMARY_STYLE_NAME);
    }

    private void updateHtml() {
        // Replaces all child DOM of the panel on every call.
        getElement().setInnerHTML(getWidgetHtml());
    }

    @SuppressWarnings("all")
    private String getWidgetHtml() {
        // Order: open table and first row, icon cell, then text cell. A vertical layout closes the
        // row after the icon so the text drops to a second row. Example, vertical with notes:
        // <table><tr><td>icon</td></tr><tr><td><div>text</div><span>notes</span></td></tr></table>.
        StringBuffer widgetHTML = new StringBuffer();
        widgetHTML.append(HTML_TEMPLATE.getBeginTable().asString());
        widgetHTML.append(getImageHTML());
        if (!isHorizontal) {
            widgetHTML.append(HTML_TEMPLATE.getEndRow().asString());
            widgetHTML.append(HTML_TEMPLATE.getBeginRow().asString());
        }
        // The text cell template leaves its <td> open. When notes are present, the notes span and
        // the closing </td> are appended inside that same cell.
        widgetHTML.append(HTML_TEMPLATE.getTextCell(text).asString());
        if (!Strings.isNullOrEmpty(notes)) {
            widgetHTML.append(getStyledHTMLTableCell(notes));
        }
        widgetHTML.append(HTML_TEMPLATE.getEndRow().asString());
        widgetHTML.append(HTML_TEMPLATE.getEndTable().asString());
        return widgetHTML.toString();
    }

    private String getStyledHTMLTableCell(String notes) {
        return "<span class='commandLinkNotes'>" + notes + "</span></td>";
    }

    private String getImageHTML() {
        String imageHTMLTemplate;
        // With no icon chosen, an empty cell is still emitted in the icon position.
        if (currentImageMode == CurrentImageMode.Undefined) {
            imageHTMLTemplate = HTML_TEMPLATE.getEmptyCell().asString();
        } else {
            imageHTMLTemplate = getGraphicItemHTML();
        }
        return imageHTMLTemplate;
    }

    private String getGraphicItemHTML() {
        String html;
        // Any mode other than Image reaching here is FontAwesome, because Undefined is handled by
        // the caller.
        if (currentImageMode == CurrentImageMode.Image) {
            html = HTML_TEMPLATE.getImageCell(image.getSafeUri()).asString();
        } else {
            html = getFontAwesomeCellHtml();
        }
        return html;
    }

    private String getFontAwesomeCellHtml() {
        return "<td style=\"text-align:center\"><div>" + fontAwesomeText + "</div></td>";
    }

    @Override
    public void setNotes(String notes) {
        // Null or empty input is ignored, so once notes are set they cannot be cleared through
        // this method.
        if (Strings.isNullOrEmpty(notes)) {
            return;
        }
        this.notes = notes;
        updateHtml();
    }


    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        if (Strings.isNullOrEmpty(text)) {
            return;
        }
        this.text = text;
        updateHtml();
    }


    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        // Stored only and never rendered, so no rebuild is needed.
        this.value = value;
    }

    public void setImage(ImageResource img) {
        // A null image is ignored. Otherwise the mode switches to Image and the HTML is rebuilt.
        // fontAwesomeText is kept but no longer rendered.
        if (img == null) {
            return;
        }
        image = img;
        setCurrentMode(CurrentImageMode.Image);
    }

    @Override
    public void setFontAwesomeIcon(String iconText) {
        if (Strings.isNullOrEmpty(iconText)) {
            return;
        }
        fontAwesomeText = iconText;
        // Dropping the image means the icon now comes only from the FontAwesome text.
        image = null;
        setCurrentMode(CurrentImageMode.FontAwesome);
    }

    @Override
    public void isVertical(boolean isVertical) {
        // The style name is toggled at once, but the row layout changes only on the next rebuild.
        isHorizontal = !isVertical;
        if (isVertical) {
            addStyleName(COMMANDLINK_VERTICAL_STYLE_NAME);
        } else {
            removeStyleName(COMMANDLINK_VERTICAL_STYLE_NAME);
        }
    }

    private void setCurrentMode(CurrentImageMode currentMode) {
        currentImageMode = currentMode;
        updateHtml();
    }

    @Override
    public HandlerRegistration addClickHandler(ClickHandler clickHandler) {
        return super.addClickHandler(clickHandler);
    }

    @Override
    public void addStyleName(String styleName) {
        super.addStyleName(styleName);
    }

    public enum CurrentImageMode {
        Undefined,
        FontAwesome,
        Image
    }
}
