/*
 * Numeric column whose HTML links the value to its defect when the engine can load one.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.NumberUtils;

/**
 * DataColumn to display a DefectId
 *
 */
public class DataColumnDefectId extends DataColumnNumeric {

    /**
     * Sets default precision to 0, no localization
     */
    public DataColumnDefectId(String title) {
        super(title);
    }

    /**
     * Gets the HTML associated with the DefectId
     */
    @Override
    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customfield) {

        // getContent formats a Number with no decimals and no grouping, so 42 becomes "42" and
        // parses back to the id; -1 is the fallback passed for text that does not parse.
        Defect defect = engine.loadEngineObjectById(Defect.class, NumberUtils.parseInteger(getContent(obj), -1));
        if(defect != null)
            return "<a href=\"" + CollabUtils.getDefectURI(defect) + "\">" + super.getHtmlContent(engine, obj, decorator, browser, false) + "</a>";

        // When no defect is found, the encoded number is returned without a link.
        return super.getHtmlContent(engine, obj, decorator, browser, false);
    }
}
