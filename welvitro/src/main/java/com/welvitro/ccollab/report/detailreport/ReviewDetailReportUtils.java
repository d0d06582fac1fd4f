/*
 * Static helpers for detail report content. They build DataTables with either blank headers or
 * three titled columns, and render a DataTable to an HTML string. They also wrap markup in a
 * styled div and format numbers with "N/A" for missing values. Finally, they build a version's
 * changelist label, prefixed with the SCM provider.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataTable;
import com.welvitro.scm.impl.none.NoneSystem;

import java.io.IOException;
import java.io.StringWriter;
import java.text.NumberFormat;

public class ReviewDetailReportUtils
{
    public static DataTable createTable(String title, String cssClass, boolean isBanded, int columnCount,
            boolean isPrintable)
    {
        DataTable table = new DataTable();
        table.setTitle(title);
        table.setCssClass(cssClass);
        table.setPrintable(isPrintable);
        table.setBanded(isBanded);
        // Exactly three columns get a blank label column plus "Most Recent" and "All Versions";
        // any other count gets that many blank columns, and zero or a negative count gets none.
        if (columnCount == 3)
        {
            table.addColumn(new DataColumnPath(""));
            table.addColumn(new DataColumnPath("Most Recent"));
            table.addColumn(new DataColumnPath("All Versions"));
        }
        else
        {
            for (int i = 0; i < columnCount; i++)
            {
                table.addColumn(new DataColumnPath(""));
            }
        }
        return table;
    }

    public static String getTableView(DataTable table, Browser browser, Engine engine)
    {
        String result = "";
        try
        {
            StringWriter stringWriter = new StringWriter();
            HtmlWriter htmlWriter = new HtmlWriter(stringWriter, browser);
            table.print(htmlWriter, engine, CollabReusable.getDefaultTextDecorator(), false);
            // Flushing before reading the StringWriter makes sure all buffered HTML is in the
            // result.
            htmlWriter.flush();
            result = stringWriter.toString();
        }
        catch (IOException e)
        {
            // On an IOException the stack trace is printed and the empty string is returned
            // instead of partial HTML.
            e.printStackTrace();
        }
        return result;
    }

    public static String wrapDataIntoBeautyDiv(String data)
    {
        return String.format("<div class=\"DetailReportMaterialSummaryDiv\" >%s</div>", data);
    } 
    
    
    public static String formatLong(long value)
    {
        // Long.MAX_VALUE is treated as a marker for a missing value.
        if (value == Long.MAX_VALUE)
            return "N/A";
        else
            return String.valueOf(value);
    }

    /**
     * The purpose of this method is to create the string that need to be shown in the report in the corresponding
     * place.
     * 
     * @return String formatted double.
     */
    public static String formatDouble(double x)
    {
        if (Double.isNaN(x))
            return "N/A";

        // Uses the default locale with exactly two decimals and at least one integer digit, so 0.5
        // gives "0.50", and in a US locale 1234.5 gives "1,234.50".
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        format.setMinimumIntegerDigits(1);

        return format.format(x);
    }

    public static String getVersionColumnData(Version version)
    {
        String versionData = "";
        // A null version, changelist or SCM each yield the empty string.
        if (version == null)
            return versionData;

        Changelist changelist = version.getChangelist();
        if (changelist == null)
            return versionData;

        Scm scm = changelist.getScm();
        if (scm == null)
            return versionData;
        // With provider P and identifier 42 this gives "P 42"; when the provider equals the
        // NoneSystem token, only "42" is shown.
        return !NoneSystem.INSTANCE.getToken().equals(scm.getProvider())
                ? scm.getProvider() + " " + changelist.getFormattedIdentifier()
                : changelist.getFormattedIdentifier();
    }
}
