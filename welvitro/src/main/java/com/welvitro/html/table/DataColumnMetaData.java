/*
 * Column driven by an IMetaData: the title and data type come from it, and that data type produces
 * the text, HTML and XML. Layout settings are fixed: left alignment, no border class, no wrap, not
 * a header, decorator on, and a null CSS class and style. The setters accept values and discard
 * them.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.metadata.IDataType;
import com.welvitro.metadata.IMetaData;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

public class DataColumnMetaData implements IDataColumn{

    private IMetaData metadata;

    public DataColumnMetaData(IMetaData metadata){
        this.metadata = metadata;
    }

    public String getTitle()
    {
        return metadata.getTitle();
    }

    public void setTitle(String title) {

    }

    public IDataColumn setLeftBorderStyleBit(int borderStyle, boolean set) {
        return this;
    }

    public String getLeftBorderClass() {
        return "";
    }

    public HorizontalAlignment getAlignHoriz() {
        return HorizontalAlignment.LEFT;
    }

    public boolean isDecoratorEnabled() {
        return true;
    }

    public boolean canWrap() {
        return false;
    }

    public boolean isHeader() {
        return false;
    }

    public IDataType getDataType() {
        return metadata.getDataType();
    }

    public String getContent(Object clientObject) {
        return metadata.getDataType().getAsText(clientObject);
    }

    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customField) {

        String textToDecorate = metadata.getDataType().getAsText(obj);

        // Unlike DataColumn, the text is always decorated: there is no check for existing HTML
        // tags, and customField is ignored.
        return decorator.decorate(textToDecorate, HtmlContentEncoder.INSTANCE);
    }

    public String getXmlContent(Object clientObject, Properties attributes) {
        return metadata.getDataType().getAsXml(clientObject,attributes);
    }

    public void setMinimumValue(Object minimumValue, String replacementText) {

    }

    public String getCssClass() {
        // Returns null, not the empty string DataColumn starts with, so callers must handle null.
        return null;
    }

    public void setCssClass(String cssClass) {
    }

    public String getCssStyle() {
        return null;
    }

    public void setCssStyle(String cssStyle) {

    }
}
