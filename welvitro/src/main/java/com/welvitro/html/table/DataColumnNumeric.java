/*
 * Right-aligned column that formats Number values with a DecimalFormat, set up once in init from a
 * decimal count and a grouping flag. Values that are not numbers fall back to DataColumn's text.
 * HTML is that text encoded for HTML, without the decorator. XML picks the float or the integer
 * data type by the value's class.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.text.AbstractTextDecorator;

import java.text.DecimalFormat;
import java.util.Properties;

import org.owasp.esapi.ESAPI;

/**
 * DataColumn for numeric values
 */
public class DataColumnNumeric extends DataColumn {

    /**
     * Created in init by every constructor, using the default locale, with a fixed count of
     * fraction digits.
     */
    private DecimalFormat numberFormat;

    /**
     * Sets default precision to 0, no localization
     */
    public DataColumnNumeric() {
        super();
        init(0, false);
    }

    /**
     * Sets default precision to 0, no localization
     */
    public DataColumnNumeric(String title) {
        super(title);
        init(0, false);
    }

    /**
     * will print the value using the number of decimal places specified. grouping is used when numDecimals is above zero
     * @param numDecimals is the number of decimals to show
     */
    public DataColumnNumeric(String title, int numDecimals) {
        super(title);
        // Example: with 2 decimals, 1234.5 shows as "1,234.50" in an English locale; with 0
        // decimals grouping is off, and 1234.6 shows as "1235".
        init(numDecimals, numDecimals > 0);
    }

    /**
     * Constructor is same as DataColumnNumeric(title, numDecimals), but grouping is turned on only for fullLocalization
     */
    public DataColumnNumeric(String title, int numDecimals, boolean fullLocalization) {
        super(title);
        init(numDecimals, fullLocalization);
    }

    @Override
    public String getContent(Object obj) {

        if (obj instanceof Number)
            return numberFormat.format(obj);

        return super.getContent(obj);
    }

    public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean customField) {

        return ESAPI.encoder().encodeForHTML(getContent(obj));
    }

    @Override
    public String getXmlContent(Object obj, Properties attributes) {

        if(obj != null) {
            // Only Float and Double use the float type; every other Number, BigDecimal included,
            // goes to the integer type. Null and values that are not numbers use DataColumn's data
            // type.
            if(obj instanceof Float || obj instanceof Double)
                return DataTypeUtils.dataTypeFloat.getAsXml(obj, attributes);
            else
            if(obj instanceof Number)
                return DataTypeUtils.dataTypeInteger.getAsXml(obj, attributes);
        }

        return super.getXmlContent(obj, attributes);
    }

    private void init(int numDecimals, boolean fullLocalization) {
        setAlignHoriz(HorizontalAlignment.RIGHT);
        numberFormat = new DecimalFormat();
        numberFormat.setGroupingUsed(fullLocalization);
        // Setting both limits to the same count pads and rounds to exactly that many digits;
        // DecimalFormat rounds half-even, so 2.5 with 0 decimals gives "2".
        numberFormat.setMaximumFractionDigits(numDecimals);
        numberFormat.setMinimumFractionDigits(numDecimals);
    }

}
