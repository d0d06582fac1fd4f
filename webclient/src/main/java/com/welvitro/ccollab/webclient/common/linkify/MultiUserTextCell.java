package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.welvitro.ccollab.gwt.safehtml.ExtendedSafeHtmlUtils;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.CommentContainerCleaner;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.DefectTextUtils;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.util.Separator;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders a set of strings as one comma-separated span. Each (row key, value) pair gets its own
 * CellHasHTML registered with the linkifier, and when the linkifier later changes a cell's text
 * the whole row is redrawn.
 */
public class MultiUserTextCell<T> extends AbstractCell<Set<String>>
{
    private final static Logger LOGGER = Logger.getLogger(MultiUserTextCell.class.getName());

    private static  int MAX_LENGTH = 60;
    private final HasData<T> hasData;
    private final ListDataProvider<T> dataProvider;
    private final IHtmlLinkifier linkifier;
    private final IAsyncContext linkifyContext;
    /**
     * Keyed by the row key from the render context. dispose(T) and CellHasHTML cast and look up by
     * that key, so the key must be the row object itself.
     */
    private Map<Object, Map<String, CellHasHTML>> rows = Maps.newHashMap();
    private int maxLength;
    private boolean multiLineCustomField = false;
    private boolean formattedTextField = false;

    public MultiUserTextCell(HasData<T> hasData, ListDataProvider<T> dataProvider, IHtmlLinkifier linkifier,
                             IAsyncContext linkifyContext, int maxLength)
    {

        super();


        this.hasData = hasData;
        this.dataProvider = dataProvider;
        this.linkifier = linkifier;
        this.linkifyContext = linkifyContext;
        this.maxLength = maxLength;
    }

    public MultiUserTextCell(HasData<T> hasData, ListDataProvider<T> dataProvider, IHtmlLinkifier linkifier,
                             IAsyncContext linkifyContext)
    {
        this(hasData, dataProvider, linkifier, linkifyContext,MAX_LENGTH);
    }

    @Override
    public void render(Context context, Set<String> values, SafeHtmlBuilder sb)
    {
        // Because the key is cast to T at cell creation, a key provider that returns anything
        // other than the row breaks dispose and the redraw lookup.
        Map<String, CellHasHTML> row = rows.get(context.getKey());

        if (row == null)
        {
            row = Maps.newHashMapWithExpectedSize(values.size());
            rows.put(context.getKey(), row);
        }
        // Values that left the set are unregistered before retainAll drops them. Otherwise the
        // linkifier would keep updating cells that no row displays. Sets.difference is a live view
        // of row.keySet(), so the map must not change until this loop ends.
        for (String oldValue : Sets.difference(row.keySet(), values))
        {
            CellHasHTML oldCell = row.get(oldValue);
            linkifier.unregisterUserText(oldCell);
        }
        // Get rid of old values
        row.keySet().retainAll(values);

        boolean truncated = false;
        Map<String, String> truncatedValues = Maps.newHashMapWithExpectedSize(values.size());
        for (String value : values)
        {
            // Truncation and the tooltip decision use the value with formatting removed.
            String sourceValue = ExtendedSafeHtmlUtils.removeFormat(value);

            if(multiLineCustomField) {
                // we replace new lines with spaces in case this is not the First field on the grid.
                // We do this because otherwise only first line will be displayed.
                // Do not replace with empty string to avoid names concatenation into one word

                sourceValue = sourceValue.replaceAll("\n", " ");
            }

            String truncatedValue = DefectTextUtils.truncateToFirstLine(sourceValue, maxLength);

            // One cut value is enough to give the span a tooltip listing every value in full.
            if (!truncated)
            {
                truncated = !sourceValue.equals(truncatedValue);
            }
            truncatedValues.put(value, truncatedValue);
        }

        // Create or re-use any existing linked/rendered text cells
        for (String value : values)
        {
            CellHasHTML cell = row.get(value);
            // May be a previous value, re-use it
            if (cell == null)
            {
                cell = new CellHasHTML((T) context.getKey());
                row.put(value, cell);
            }
            // setUserText may call back into the cell right away, and a change then redraws the
            // row. setValue ignores an unchanged value, so the resulting nested render does not
            // loop.
            linkifier.setUserText(cell, linkifyContext, truncatedValues.get(value),
                    formattedTextField? new CommentContainerCleaner(truncatedValues.get(value)):new TextContainerCleaner(truncatedValues.get(value)));
        }

        // The title attribute appears only when some value was cut. The values in it are escaped.
        sb.append(SafeHtmlUtils.fromTrustedString("<span"));
        if (truncated)
        {
            sb.append(SafeHtmlUtils.fromTrustedString(" title=\""));
            Separator textSeparator = new Separator(", ");

            for(String value : values){
                sb.append(SafeHtmlUtils.fromTrustedString(textSeparator.toString()));
                if(formattedTextField){
                    String unformattedValue = ExtendedSafeHtmlUtils.removeFormat(value);
                    sb.appendEscaped(unformattedValue);
                }else{
                    sb.appendEscaped(value);
                }
            }
            sb.append(SafeHtmlUtils.fromTrustedString("\""));
        }
        sb.append(SafeHtmlUtils.fromTrustedString(">"));
        Separator separator = new Separator(", ");
        // Output order follows the row map's iteration order, not the order of values.
        for (CellHasHTML cell : row.values())
        {
            sb.append(SafeHtmlUtils.fromTrustedString(separator.toString()));
            if(formattedTextField){
                sb.append(SafeHtmlUtils.fromTrustedString(cell.getHTML()));
            }else{
                // setText HTML-escapes before storing, so the stored text is appended without
                // escaping it again.
                sb.append(SafeHtmlUtils.fromTrustedString(cell.getText()));
            }
        }
        sb.appendHtmlConstant("</span>");
    }

    // Call when done with row since this will probably be called before getting an
    // ID for the row key
    public void dispose(T row)
    {
        Map<String, CellHasHTML> rowCells = rows.remove(row);
        if (rowCells == null)
        {
            return;
        }
        for (CellHasHTML cell : rowCells.values())
        {
            linkifier.unregisterUserText(cell);
        }
    }

    public void setIsMultiLineCustomField(boolean multiLineCustomField) {
        this.multiLineCustomField = multiLineCustomField;
    }

    public void setIsFormattedTextField(boolean formattedTextField) {
        this.formattedTextField = formattedTextField;
    }

    /**
     * Dispose of all linkify records for all rows.  Useful when you will no longer be
     * using the cell.
     */
    public void disposeAll()
    {
        for (Map<String, CellHasHTML> rowCells : rows.values())
        {
            for (CellHasHTML cell : rowCells.values())
            {
                linkifier.unregisterUserText(cell);
            }
        }
        rows.clear();
    }

    /**
     * Receives the linkifier's output. Text and HTML share one stored string, with plain text
     * escaped on the way in.
     */
    private class CellHasHTML implements HasHTML
    {
        private String value;
        private final T row;

        private CellHasHTML(T row)
        {
            this.row = row;
        }

        private void setValue(String newValue)
        {
            String oldValue = value;
            value = newValue;

            // Linkifier will sometimes tell us its text has changed, even if it hasn't.
            if (newValue == null || newValue.equals(oldValue))
            {
                return;
            }

            // Lookup uses equals on the row. A result of -1 means the row is no longer in the
            // provider, yet its cell is still registered.
            int index = dataProvider.getList().indexOf(row);
            if (index == -1)
            {
                // Very bad thing has happened, they are using the cell before releasing old cells,
                // or there is another cell referencing the same link factory that is still active,
                // which means there could be a memory leak.  So log an error so we'll catch it.
                if (LOGGER.isLoggable(Level.WARNING))
                {
                    LOGGER.warning("Forgot to dispose linkified cells for row " + row);
                }
                return;
            }

            // Redrawing just this row makes render pick up the new HTML.
            hasData.setRowData(index, Collections.singletonList(row));
        }

        @Override
        public String getText()
        {
            return value;
        }

        @Override
        public void setText(String text)
        {
            setValue(text == null ? null : SafeHtmlUtils.htmlEscape(text));
        }

        @Override
        public String getHTML()
        {
            return value;
        }

        @Override
        public void setHTML(String html)
        {
            setValue(html);
        }

    }
}
