/*
 * Base column for tables: it holds the title, horizontal alignment, a two-bit left border style,
 * CSS class and style, and wrap and decorator flags. It turns a cell value into text through
 * getDataType: getContent gives plain text, getHtmlContent gives HTML, and getXmlContent delegates
 * to the data type. Subclasses mostly override getDataType or one of these three, and overriding
 * getDataType alone changes all three outputs. Setters that return IDataColumn return this, so
 * calls can be chained.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.gwt.safehtml.ExtendedHtmlSanitizer;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.metadata.IDataType;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

/**
 * DataColumn used for displaying Objects
 */
public class DataColumn implements IDataColumn {
    /**
     * Left border style bit: divider; when cleared the column joins left
     */
    public static final int BORDER_STYLE_DIVIDER = 0x0001;

    /**
     * Left border style bit: padding; when cleared the column is smashed left
     */
    public static final int BORDER_STYLE_PADDED = 0x0002;

    private String title = "";

    private HorizontalAlignment alignHoriz = HorizontalAlignment.LEFT;

    /**
     * Starts as 3 with both bits set; the bits don't overlap, so + gives the same as |.
     * getLeftBorderClass maps 3 to the empty string.
     */
    private int leftBorderStyle = BORDER_STYLE_DIVIDER
            + BORDER_STYLE_PADDED;

    private String cssClass = "";
    private String cssStyle = "";

    /**
     * Read only through canWrap; subclasses that override canWrap with their own field or a
     * constant ignore it.
     */
    private boolean isWrap = false;

    /**
     * Read through isDecoratorEnabled in getHtmlContent; when false, the text skips the decorator
     * unless customField is true.
     */
    private boolean isDecoratorEnabled = true;

    public DataColumn() {

    }

    public DataColumn(String title) {
        this();
        setTitle(title);
    }

    /**
     * add optional wrap to the column
     *
     * @param title  optional Column Title
     * @param isWrap true to set column.canWrap() to true
     */
    public DataColumn(String title, boolean isWrap) {
        this(title);
        this.setWrap(isWrap);
    }

    /**
     * Column will wrap to multiple lines if is true
     */
    @Override
    public boolean canWrap() {
        return isWrap;
    }

    public void setWrap(boolean isWrap) {
        this.isWrap = isWrap;
    }

    /**
     * This column can be used to display as the column header
     */
    public boolean isHeader() {
        return false;
    }

    /**
     * DataType of String
     */
    public IDataType getDataType() {
        return DataTypeUtils.dataTypeString;
    }

    /**
     * @return Html content for column object
     */
    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customField) {
        // getDataType is called on each use, so a subclass that overrides it changes the text here
        // as well as in getContent and getXmlContent.
        String textToDecorate = getDataType().getAsText(obj);

        // The undecorated path is taken when the decorator is off or the text already contains
        // HTML tags, but never when customField is true; custom fields always go through the
        // decorator.
        if ((!isDecoratorEnabled() || ExtendedHtmlSanitizer.isTextContainHtmlTags(textToDecorate)) && !customField)
            return ExtendedSafeHtmlUtils.replaceAmpersand(textToDecorate).replaceAll("<h1>",
                    "<h1 style=\"color: black\">").replaceAll("<ol>",
                    "<ol style=\"list-style-type: decimal;list-style-position: inside;\">").replaceAll("<ul>",
                    "<ul style=\"list-style-type: disc;list-style-position: inside;\">");

        // The text is handed to the decorator with HtmlContentEncoder.INSTANCE as its encoder.
        return decorator.decorate(textToDecorate, HtmlContentEncoder.INSTANCE);
    }

    /**
     * Get content for object
     *
     * @param clientObject to be converted to a string
     */
    public String getContent(Object clientObject) {
        // This is the plain-text path that CsvDataTable uses; the data type's text is run through
        // removeFormatWithSpecSymbols before it is returned.
        return ExtendedSafeHtmlUtils.removeFormatWithSpecSymbols(getDataType().getAsText(clientObject));
    }

    /**
     * Gets the content of a Node in an XML Document
     *
     * @param clientObject contains the datatype to be returned
     * @param attributes   the attributes to the Node
     * @return the content of a Node
     */
    public String getXmlContent(Object clientObject, Properties attributes) {
        return getDataType().getAsXml(clientObject, attributes);
    }

    /**
     *
     * @return Return the horizontal alignment for this column
     */
    public final HorizontalAlignment getAlignHoriz() {
        return alignHoriz;
    }

    /**
     * Set the horizontal alignment for this column
     *
     * @param alignHoriz one of IDataColumn.HorizontalAlignment values
     * @return IDataColumn to which this method si applied useful for creating on single line
     */
    public final IDataColumn setAlignHoriz(HorizontalAlignment alignHoriz) {
        this.alignHoriz = alignHoriz;
        return this;
    }

    /**
     * @return is Decorator being applied to this column
     */
    public boolean isDecoratorEnabled() {
        return isDecoratorEnabled;
    }

    /**
     * enable or disable Decorator on this column
     *
     * @param enabled pass in true to have decorator applied
     */
    public final IDataColumn setDecoratorEnabled(boolean enabled) {
        isDecoratorEnabled = enabled;
        return this;
    }

    /**
     *
     * @return title for this column
     */
    public final String getTitle() {
        return title;
    }

    /**
     * set the title for this column
     * @param title title to set for this column
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * set left border style on this column
     *
     * @param borderStyle one of BORDER_STYLE_DIVIDER or BORDER_STYLE_PADDED
     * @param set         apply style if true, remove if false
     */
    public final IDataColumn setLeftBorderStyleBit(int borderStyle, boolean set) {
        // Sets or clears only the given bits. Example: starting from 3, clearing
        // BORDER_STYLE_DIVIDER gives 2, and setting it again gives 3.
        if (set)
            leftBorderStyle |= borderStyle;
        else
            leftBorderStyle &= ~borderStyle;
        return this;
    }

    /**
     * Get CSS left border class for this column based on style
     *
     * @return based on leftBorderStyle either "JoinLeft", "SmashLeft" or "JoinLeft SmashLeft"
     */
    public final String getLeftBorderClass() {
        // A cleared bit turns a class on. Example: style 2 gives joinLeft true and smashLeft
        // false, so "JoinLeft"; style 0 gives "JoinLeft SmashLeft"; style 3 gives "".
        boolean joinLeft = 0 == (leftBorderStyle & BORDER_STYLE_DIVIDER);
        boolean smashLeft = 0 == (leftBorderStyle & BORDER_STYLE_PADDED);

        if (joinLeft && smashLeft)
            return "JoinLeft SmashLeft";
        if (joinLeft)
            return "JoinLeft";
        if (smashLeft)
            return "SmashLeft";
        return "";
    }

    /**
     * Get the CSS class associated with the column
     *
     * @return the CSS class
     */
    public String getCssClass() {
        return cssClass;
    }

    /**
     * Set the CSS class to the column
     *
     * @param cssClass css class to be set to the column
     */
    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    /**
     * Get the CSS style associated with this column
     *
     * @return the CSS style
     */
    public String getCssStyle() {
        return cssStyle;
    }

    /**
     * set the CSS style to this column
     *
     * @param cssStyle css style to be set to the column
     */
    public void setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
    }
}
