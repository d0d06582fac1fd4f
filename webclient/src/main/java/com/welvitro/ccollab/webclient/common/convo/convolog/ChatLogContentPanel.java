/*
 * Shows a conversation's partitions, each a header element followed by a body element, in one of
 * two layouts chosen once from WebClientUtils.isCompactView() when the panel is built. The
 * standard layout appends each header and body one after another into a single inner div. The
 * compact layout puts each pair into a row of a two-column table whose first column widens to fit
 * the longest initials seen. The outer class only forwards addPartition and clear to the chosen
 * layout, and both layouts take their class names from one style that is injected when the class
 * loads.
 */
package com.welvitro.ccollab.webclient.common.convo.convolog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableColElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.WebClientUtils;

class ChatLogContentPanel extends Composite {
    interface IChatLogContentPanelColumnStyle extends CssResource {
        String table();
        String name();
        String chat();
    }

    interface Resources extends ClientBundle {
        @Source("chatlog.css")
        IChatLogContentPanelColumnStyle style();
    }

    /**
     * Static, so every panel shares one style instance built from chatlog.css through the GWT
     * ClientBundle.
     */
    private static final IChatLogContentPanelColumnStyle STYLE = GWT.<Resources>create(Resources.class).style();

    static {
        // Runs once per class load; the CSS has to be in the page before the table, name and chat
        // class names have any rules behind them.
        STYLE.ensureInjected();
    }

    /**
     * The contract both layouts keep; only the compact layout uses the initials argument.
     */
    private interface IChatLogContentPanel extends IsWidget {
        void addPartition(Element partitionHeader, Element partitionBody, String initials);
        void clear();
    }

    private static class StandardChatLogContentPanel
            extends Composite
            implements IChatLogContentPanel
    {
        StandardChatLogContentPanel()
        {
            // The HTML widget's root element wraps one inner div, and that inner div is where
            // partitions go, reached through getFirstChildElement.
            initWidget(new HTML("<div></div>"));
        }

        @Override
        public void addPartition(Element partitionHeader, Element partitionBody, String initials)
        {
            // Header is appended before body, so each header sits directly above its own body.
            getElement().getFirstChildElement().appendChild(partitionHeader);
            getElement().getFirstChildElement().appendChild(partitionBody);
        }

        @Override
        public void clear()
        {
            // Drops the inner div together with every partition in it.
            getElement().getFirstChildElement().removeFromParent();

            // A fresh empty div is needed so the next addPartition finds a first child element
            // again; without it getFirstChildElement would return null.
            getElement().appendChild(Document.get().createDivElement());
        }
    }

    private static class CompactChatLogContentPanel
            extends Composite
            implements IChatLogContentPanel
    {
        private final TableElement   table;
        private final TableColElement initialsCol;
        /**
         * Not final because clear swaps in a new tbody.
         */
        private TableSectionElement    tableBody;
        /**
         * Starts at 1, so initials of length 0 or 1 never set a width and the column keeps its CSS
         * width. clear does not reset it, so the widened column survives a clear.
         */
        private int maxInitialsLength = 1;

        CompactChatLogContentPanel()
        {
            initWidget(new HTML());

            table = Document.get().createTableElement();
            table.addClassName(STYLE.table());

            TableColElement colGroup = Document.get().createColGroupElement();

            table.appendChild(colGroup);

            initialsCol = Document.get().createColElement();
            initialsCol.addClassName(STYLE.name());
            colGroup.appendChild(initialsCol);

            TableColElement commentCol = Document.get().createColElement();
            commentCol.addClassName(STYLE.chat());
            colGroup.appendChild(commentCol);

            // Rows go into this tbody rather than straight into the table, so clear can drop them
            // all at once while the colgroup stays.
            tableBody = Document.get().createTBodyElement();
            table.appendChild(tableBody);

            getElement().appendChild(table);
        }

        @Override
        public void addPartition(Element partitionHeader, Element partitionBody, String initials)
        {
            TableRowElement tr = Document.get().createTRElement();

            TableCellElement headerTd = Document.get().createTDElement();
            headerTd.appendChild(partitionHeader);
            tr.appendChild(headerTd);

            TableCellElement bodyTd = Document.get().createTDElement();
            bodyTd.appendChild(partitionBody);
            tr.appendChild(bodyTd);

            tableBody.appendChild(tr);

            int initialsLength = initials.length();

            // Widen the initials column to fit the longest initials seen so far
            if (this.maxInitialsLength < initialsLength) {
                maxInitialsLength = initialsLength;
                // Example: the first initials "AB" have length 2, which beats 1, so the width
                // becomes 0.93 * 2 = 1.86 and the property is set to "1.86em".
                double width = .93 * maxInitialsLength;
                initialsCol.getStyle().setProperty("width", width + Style.Unit.EM.getType());
            }
        }

        @Override
        public void clear()
        {
            // Only the tbody and its rows are removed; the table and its colgroup, including any
            // width set on the initials column, stay.
            tableBody.removeFromParent();

            tableBody = Document.get().createTBodyElement();

            table.appendChild(tableBody);
        }
    }

    /**
     * Chosen in the field initializer, before the constructor body, so one instance keeps the same
     * layout for its whole life.
     */
    private final IChatLogContentPanel panel =
            WebClientUtils.isCompactView() ? new CompactChatLogContentPanel() : new StandardChatLogContentPanel();
    
    public ChatLogContentPanel() 
    {
      initWidget(panel.asWidget());
    }

    void addPartition(Element partitionHeader, Element partitionBody, String initials)
    {
        panel.addPartition(partitionHeader, partitionBody, initials);
    }

    public void clear()
    {
        panel.clear();
    }
}
