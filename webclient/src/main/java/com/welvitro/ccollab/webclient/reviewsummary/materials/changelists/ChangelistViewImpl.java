/*
 * Renders one changelist in a review summary. A UiBinder-built composite holds three parts: a
 * description header, a CellTable of commits, and a hand-built HTML file table. The file table's
 * participant columns, rows, notes and progress cells are patched straight in the DOM. The
 * presenter supplies the commit columns and receives delete and note requests, so setPresenter
 * must come before initChangelistTable. Participant columns sit right after the files column.
 * getColumn turns a ColumnFilesTable constant into a DOM cell index shifted by the participant
 * count, and header, colgroup and convo-row code all rely on that mapping. Clicks anywhere in the
 * file panel go through one handler, which finds the clicked anchor and either opens the shared
 * note dialog or follows the file link.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableColElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter;
import com.welvitro.ccollab.webclient.common.SaveBeforeLeavingProcessor;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.WebclientStyleConstants;
import com.welvitro.ccollab.webclient.common.WindowBridgeHyperlink;
import com.welvitro.ccollab.webclient.common.cell.CellTableWrapper;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.common.dialog.StandardDialog;
import com.welvitro.ccollab.webclient.reviewsummary.materials.participantcolumns.ParticipantColumns;
import com.welvitro.ccollab.webclient.utils.date.DateUtils;
import com.welvitro.ccollab.webclient.utils.date.UserDateTimeFormat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

public class ChangelistViewImpl extends Composite implements IChangelistView {
    /**
     * Added on both sides of every computed column width, so a width grows by 20px in total.
     */
    private static final int COLUMN_WIDTH_PADDING_PX = 10;
    private static final Logger LOGGER = Logger.getLogger(ChangelistViewImpl.class.getName());
    /**
     * Shared by every instance of this view; performClick sets its presenter again before each use
     * so it calls back into the view that was clicked.
     */
    private static final NoteEditDialog NOTE_EDIT_DIALOG = new NoteEditDialog();
    private static final String CSS_MAX_WIDTH_PROPERTY_NAME = "maxWidth";

    private static final int COLUMN_AUTHOR_INDEX = 0;
    private static final String COLUMN_AUTHOR_HEADER = "Author";
    private static final String COLUMN_AUTHOR_MIN_WIDTH_PX = 110 + "px";
    private static final int COLUMN_HASH_INDEX = 1;
    private static final String COLUMN_HASH_HEADER = "Hash";
    private static final String COLUMN_HASH_MIN_WIDTH_PX = 100 + "px";
    private static final String COLUMN_DATE_MIN_WIDTH_PX = 100 + "px";
    /**
     * insertColumn at index 3 needs three columns already present, so initChangelistTable adds
     * author, hash and date before the message column.
     */
    private static final int COLUMN_MESSAGE_INDEX = 3;
    private static final String COLUMN_MESSAGE_HEADER = "Message";

    interface ChangelistViewImplUiBinder extends UiBinder<Widget, ChangelistViewImpl> {
    }

    private static ChangelistViewImplUiBinder uiBinder = GWT
            .create(ChangelistViewImplUiBinder.class);

    @UiField
    HTMLPanel fileTablePanel;
    @UiField
    ChangelistDescriptionWidget changelistDescription;
    @UiField(provided = true)
    CellTable table = new CellTable(Integer.MAX_VALUE);

    @UiField
    TableColElement colgroup;
    @UiField
    TableColElement filesCol;

    @UiField
    TableSectionElement head;
    @UiField
    TableRowElement header;
    @UiField
    TableCellElement filesHeader;

    @UiField
    Anchor selectAll;
    @UiField
    Anchor selectNone;

    @UiField
    ToolButton deleteButton;
    @UiField
    ToolButton externalDiffButton;

    /**
     * Value of the name attribute that hideUnhideCheckboxes matches when ticking or clearing the
     * hide-file checkboxes.
     */
    private final String HIDE_FILE_CHECKBOX_NAME = "hidecheck";

    private final ParticipantColumns participantColumns = GWT.create(ParticipantColumns.class);
    /**
     * Count of participant col and th elements currently inserted after filesCol and filesHeader.
     * It is used to remove them before a rebuild and to shift indexes in getColumn.
     */
    private int numParticipants;

    /**
     * Maps each participant to its zero-based position in the sorted order; added to the
     * PARTICIPANTS column index to find that participant's header cell.
     */
    private Map<IReviewParticipant, Integer> participantCols;
    private ChangelistPresenter presenter;
    private String debugId;
    private String externalDiffButtonUrl;
    private UserDateTimeFormat userDateTimeFormat;
    /**
     * Kept so the description date can be formatted again when the user date format changes; null
     * until setDate is called.
     */
    private Date date;


    public ChangelistViewImpl() {
        // Must run first, because the accessor and the panel click handler below read @UiField
        // members that only exist after binding.
        this.initWidget(uiBinder.createAndBindUi(this));
        participantCols = Maps.newHashMap();

        IChangelistViewAccessor accessor = new IChangelistViewAccessor() {
            @Override
            public TableCellElement getParticipantHeaderCell(IReviewParticipant p) {
                // The header cell index is the PARTICIPANTS column plus the participant's sorted
                // position, so the third participant is at getColumn(PARTICIPANTS) + 2. p must be
                // among those last given to setUserParticipants.
                return header.getCells().getItem(
                        getColumn(ColumnFilesTable.PARTICIPANTS)
                                + participantCols.get(p));
            }

            @Override
            public HTMLPanel getPanel() {
                return fileTablePanel;
            }

            @Override
            public TableCellElement getFilesHeaderCell() {
                return filesHeader;
            }

            @Override
            public String getDebugId() {
                return debugId;
            }
        };

        participantColumns.setChangelistView(accessor);

        // One handler on the panel serves every link inside the file table, so rows swapped in
        // later by refreshTable or addNewConvoRow need no handlers of their own.
        fileTablePanel.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                onFileTablePanelClick(event);
            }
        }, ClickEvent.getType());
        // The select-all and select-none links and the toolbar buttons start hidden;
        // setVisibleHideFilesHeader and setVisibleTable reveal them.
        setInvisibleHideFilesHeader();
        initToolButtons();
    }

    /**
     * A tr cannot be parsed on its own inside a div, so the markup is wrapped in table and tbody
     * before parsing. The returned row stays a child of the scratch tbody until a caller moves it.
     */
    private static TableRowElement buildRow(SafeHtml rowHtml) {
        DivElement scratchDiv = Document.get().createDivElement();
        scratchDiv.setInnerHTML("<table><tbody>" + rowHtml.asString() + "</tbody></table>");
        return TableElement.as(scratchDiv.getFirstChildElement()).getRows()
                .getItem(0);
    }

    /**
     * Any element anywhere in the document with the unread marker id makes this false;
     * updateConvoRow uses the same id on the location cell.
     */
    public static boolean areAllFileConvosRead() {
        return Document.get().getElementById("unreadConvoId") == null;
    }

    static String getTableFontSizePt() {
        return WebclientStyleConstants.getChangelistTableFontSizePt() + Style.Unit.PT.getType();
    }

    static String getColumnWidthPaddingPx() {
        return COLUMN_WIDTH_PADDING_PX + Style.Unit.PX.getType();
    }

    /**
     * Also stores the base id so the accessor can hand it to ParticipantColumns; it stays null
     * until a debug id is ensured.
     */
    @Override
    protected void onEnsureDebugId(String baseID) {
        super.onEnsureDebugId(baseID);
        table.ensureDebugId(baseID + ".table");
        changelistDescription.ensureDebugId(baseID + ".changelistDescription");
        selectAll.ensureDebugId(baseID + ".selectAll");
        selectNone.ensureDebugId(baseID + ".selectNone");
        debugId = baseID;
    }

    @Override
    public void setPresenter(ChangelistPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * The description's delete button and the toolbar's delete button are kept in the same state.
     * A null reason enables both; any other reason disables both and becomes their tooltip.
     */
    @Override
    public void setNotDetachableReason(String reason) {
        ToolButton deleteButton = changelistDescription.getDeleteButton();
        if (reason == null) {
            deleteButton.setEnabled(true);
            deleteButton.setTitle("Delete Changelist");
            this.deleteButton.setEnabled(true);
            this.deleteButton.setTitle("Delete Changelist");
        } else {
            deleteButton.setEnabled(false);
            deleteButton.setTitle(reason);
            this.deleteButton.setEnabled(false);
            this.deleteButton.setTitle(reason);
        }
    }

    @Override
    public void setVisibleHideFilesHeader() {
        selectAll.setVisible(true);
        selectNone.setVisible(true);
    }

    @Override
    public void setInvisibleHideFilesHeader() {
        selectAll.setVisible(false);
        selectNone.setVisible(false);
    }

    private void detachChangelist() {
        // presenter.deleteChangelist runs only when OK is chosen, before the dialog's default OK
        // handling; cancelling deletes nothing.
        StandardDialog d = new StandardDialog() {
            @Override
            protected void performOk() {
                presenter.deleteChangelist();
                super.performOk();
            }
        };
        d.setWidget(new HTML("<em>Are you sure you want to delete this changelist from the Review?</em>"));
        d.setText("Delete Changelist");
        d.setModal(true);
        d.setGlassEnabled(true);
        d.center();
    }

    /**
     * Each pair of buttons, one in the description and one in the toolbar, is wired to the same
     * action. External diff navigates only once setExternalDiffUrl has given a non-empty URL, so a
     * click before that does nothing.
     */
    private void initToolButtons() {
        ToolButton deleteButton = changelistDescription.getDeleteButton();
        deleteButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                detachChangelist();
            }
        });
        this.deleteButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                detachChangelist();
            }
        });

        ToolButton getExternalDiffButton = changelistDescription.getExternalDiffButton();
        getExternalDiffButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (!Strings.isNullOrEmpty(externalDiffButtonUrl)) {
                    Window.Location.assign(externalDiffButtonUrl);
                }
            }
        });
        externalDiffButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (!Strings.isNullOrEmpty(externalDiffButtonUrl)) {
                    Window.Location.assign(externalDiffButtonUrl);
                }
            }
        });
        this.deleteButton.setVisible(false);
        this.externalDiffButton.setVisible(false);
    }

    @Override
    public void initChangelistTable() {
        table.setSelectionModel(null);
        table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
        table.setSkipRowHoverCheck(true);
        table.setWidth("100%");
        addColumnAuthor();
        addColumnHash();
        addOrUpdateColumnDate();
        addColumnMessage(table);
        table.asWidget().setVisible(false);
    }

    private void addColumnMessage(CellTable cellTable) {
        IdentityColumn<IReviewSummaryChange> columnMessage = presenter.getColumnMessage(cellTable);
        table.insertColumn(COLUMN_MESSAGE_INDEX, columnMessage, COLUMN_MESSAGE_HEADER);
    }

    /**
     * Runs at init and again from updateDateTimeFormats. The presenter reports which index it
     * used, so the width is applied to that column and not to a fixed one.
     */
    private void addOrUpdateColumnDate() {
        int columnDateIndex = presenter.addOrUpdateColumnDate();
        table.setColumnWidth(columnDateIndex, COLUMN_DATE_MIN_WIDTH_PX);
    }

    private void addColumnHash() {
        table.insertColumn(COLUMN_HASH_INDEX, presenter.getColumnHash(), COLUMN_HASH_HEADER);
        table.setColumnWidth(COLUMN_HASH_INDEX, COLUMN_HASH_MIN_WIDTH_PX);
    }

    private void addColumnAuthor() {
        table.insertColumn(COLUMN_AUTHOR_INDEX, presenter.getColumnAuthor(), COLUMN_AUTHOR_HEADER);
        table.setColumnWidth(COLUMN_AUTHOR_INDEX, COLUMN_AUTHOR_MIN_WIDTH_PX);
    }

    @Override
    public void setExternalDiffUrl(String url) {
        externalDiffButtonUrl = url;
    }

    // *************************************************************************
    // Changelist description:

    @Override
    public void setName(String name) {
        changelistDescription.setName(name);
    }

    @Override
    public void setAuthor(String author) {
        changelistDescription.setAuthor(author);
    }

    /**
     * A null date leaves the description date as it was, because setFormattedDateTimeString
     * returns early.
     */
    @Override
    public void setDate(Date date) {
        this.date = DateUtils.getDateSafe(date);
        setFormattedDateTimeString();
    }

    @Override
    public void setHiddenRevertedFiles(String text) {
        changelistDescription.setHiddenRevertedFiles(text);
    }

    // *************************************************************************
    // Table

    @Override
    public void setUserParticipants(Collection<? extends IReviewParticipant> userParticipants) {
        boolean compactView = WebClientUtils.isCompactView();
        updateParticipantColumns(userParticipants, compactView);

        // Cleared so participants from an earlier call keep no stale positions.
        participantCols.clear();
        int i = 0;
        List<? extends IReviewParticipant> sortedParticipants = Lists.newArrayList(userParticipants);
        Comparator<IReviewParticipant> participantComparator;
        if (compactView) {
            participantComparator = new Comparator<IReviewParticipant>() {
                @Override
                public int compare(IReviewParticipant o1, IReviewParticipant o2) {
                    return o1.getUser().getInitials().compareTo(o2.getUser().getInitials());
                }
            };
        } else {
            participantComparator = new Comparator<IReviewParticipant>() {
                @Override
                public int compare(IReviewParticipant o1, IReviewParticipant o2) {
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            };
        }
        Collections.sort(sortedParticipants, participantComparator);

        for (IReviewParticipant participant : sortedParticipants) {
            participantCols.put(participant, i++);
        }

        participantColumns.setParticipants(sortedParticipants);
    }

    @Override
    public void setHeaderPositions(Collection<? extends IReviewParticipant> userParticipants) {
        participantColumns.setHeaderPositions(userParticipants);
    }

    @UiHandler("selectAll")
    void onSelectAllClick(ClickEvent event) {
        hideUnhideCheckboxes(HIDE_FILE_CHECKBOX_NAME, true);
    }

    @UiHandler("selectNone")
    void onSelectNoneClick(ClickEvent event) {
        hideUnhideCheckboxes(HIDE_FILE_CHECKBOX_NAME, false);
    }

    /**
     * Scans every input element in the whole document, not just this view. Only checkboxes whose
     * name matches are set, so other inputs are left untouched.
     */
    private void hideUnhideCheckboxes(String checkboxName, boolean checked) {
        NodeList<Element> nl = Document.get().getElementsByTagName("input");
        for (int i = 0; i < nl.getLength(); i++) {
            Element el = nl.getItem(i);
            if (el.getTagName().toUpperCase().equals("INPUT") && el.getPropertyString("type").toUpperCase().equals("CHECKBOX")
                    && (checkboxName.equals(el.getPropertyString("name")))) {
                el.setPropertyBoolean("checked", checked);
            }
        }
    }

    private void updateParticipantColumns(Collection<? extends IReviewParticipant> participants, boolean compactView) {
        // Each pass removes the element right after filesCol and after filesHeader.
        // numParticipants passes therefore strip exactly the columns added by the last call.
        if (numParticipants > 0) {
            for (int i = 0; i < numParticipants; i++) {
                filesCol.getNextSiblingElement().removeFromParent();
                filesHeader.getNextSiblingElement().removeFromParent();
            }
        }

        // Each new col and th is inserted directly after filesCol or filesHeader, so the last
        // participant in the collection ends up as the first participant column.
        numParticipants = participants.size();
        for (IReviewParticipant participant : participants) {
            TableColElement col = Document.get().createColElement();
            col.setClassName("participant");
            if (compactView) {
                float charWidth = WebClientUtils.getMonospaceCharWidth(
                        WebclientStyleConstants.getChangelistTableFontSizePt(),
                        Style.Unit.PT);
                // For example, initials of length 2 with a char width of 7px give 10 + 14 + 10 =
                // 34px.
                float width = COLUMN_WIDTH_PADDING_PX + participant.getUser().getInitials().length() * charWidth + COLUMN_WIDTH_PADDING_PX;
                col.getStyle().setWidth(width, Style.Unit.PX);
            } else {
                col.getStyle().setWidth(ParticipantColumns.STYLE.colWidthPx(), Style.Unit.PX);
            }
            colgroup.insertAfter(col, filesCol);

            TableCellElement th = Document.get().createTHElement();
            th.setClassName("participant");
            header.insertAfter(th, filesHeader);
        }

        // update header Td colspan
        TableSectionElement firstTbody = TableSectionElement.as(head.getNextSiblingElement());
        TableRowElement firstRow = firstTbody.getRows().getItem(0);
        TableCellElement onlyCell = firstRow.getCells().getItem(0);

        // only when the first row consists of a single cell
        if (onlyCell.getNextSiblingElement() == null) {
            // The PARTICIPANTS constant stands for all participant columns, hence the minus one.
            // If the enum had 5 constants and there were 3 participants, the single cell would
            // span 7 columns.
            onlyCell.setColSpan(ColumnFilesTable.values().length + numParticipants - 1);
        }
    }

    @Override
    public HasHTML getDescription() {
        return changelistDescription.getDescription();
    }

    @Override
    public void descriptionChanged() {
        changelistDescription.updateDescription();
    }

    /**
     * Constants up to PARTICIPANTS keep their ordinal; later ones shift by numParticipants - 1. If
     * PARTICIPANTS had ordinal 2, then with 3 participants ordinal 3 maps to 5, and with no
     * participants it maps back to 2.
     */
    private int getColumn(ColumnFilesTable c) {
        if (c.ordinal() <= ColumnFilesTable.PARTICIPANTS.ordinal()) {
            return c.ordinal();
        } else {
            return c.ordinal() + numParticipants - 1;
        }
    }

    private Style getColumnStyle(ColumnFilesTable c) {
        int columnElementIndex = getColumn(c);

        // Looks the column up among the col elements of the colgroup, which
        // updateParticipantColumns keeps in the same order as the header cells.
        List<TableColElement> columnElementList = WebClientUtils.getCols(colgroup);
        TableColElement columnElement = columnElementList.get(columnElementIndex);
        return columnElement.getStyle();
    }

    @Override
    public void setColumnWidth(ColumnFilesTable col, float width) {
        // For example, a measured width of 80 becomes 100px after padding on both sides.
        width = COLUMN_WIDTH_PADDING_PX + width + COLUMN_WIDTH_PADDING_PX;
        Style style = getColumnStyle(col);
        style.setWidth(width, Style.Unit.PX);
    }

    @Override
    public void setMaxColumnWidth(ColumnFilesTable col, float maxWidth) {
        // Padded the same way as setColumnWidth, but written as a CSS max-width so the column can
        // still shrink.
        maxWidth = COLUMN_WIDTH_PADDING_PX + maxWidth + COLUMN_WIDTH_PADDING_PX;
        Style style = getColumnStyle(col);
        style.setProperty(CSS_MAX_WIDTH_PROPERTY_NAME, maxWidth, Style.Unit.PX);
    }

    private void onFileTablePanelClick(ClickEvent event) {

        // find the link target element, then find the containing anchor
        EventTarget eventTarget = event.getNativeEvent().getEventTarget();
        // Targets that are not elements, such as text nodes in some browsers, are logged and the
        // click is ignored.
        if (!Element.is(eventTarget)) {
            LOGGER.warning("Recieved event targetted at " + eventTarget
                    + ", which does not appear to be an element: "
                    + event.toDebugString());
            return;
        }
        AnchorElement anchor = null;
        Element element = Element.as(eventTarget);
        String tagName = element.getTagName();
        // Walks up from the target and stops at the first anchor. The search also stops at the
        // enclosing td or th, or at the top, so a link in another cell is never picked up.
        while (element != null && !"td".equalsIgnoreCase(tagName) && !"th".equalsIgnoreCase(tagName)) {
            if ("a".equalsIgnoreCase(tagName)) {
                anchor = AnchorElement.as(element);
                break;
            }
            element = element.getParentElement();
            tagName = element == null ? null : element.getTagName();
        }

        if (anchor == null) {
            // not a link or annotation click -> just ignore:
            LOGGER.finest("Ignoring click not on file link or annotation: "
                    + event.toDebugString());
            return;
        }

        // Keeps the browser from following the href; navigation or the note dialog happens only in
        // performClick.
        event.preventDefault();

        final AnchorElement finalAnchor = anchor;
        // Text in any commentTextarea is dealt with first, and performClick runs afterwards as the
        // callback.
        new SaveBeforeLeavingProcessor(Arrays.asList("commentTextarea"))
                .perform(event, () -> performClick(finalAnchor));
    }

    private void performClick(AnchorElement anchor) {
        String href = anchor.getHref();
        // An href of "javascript:;" marks a note link; any other href is a file link.
        if ("javascript:;".equals(href)) {
            // click on annotation
            LOGGER.fine("Clicked on annotation");
            Element annotationElement = anchor.getFirstChildElement();
            String annotationElementTagName = annotationElement.getTagName();

            String annotation;
            // A div child holds the existing note text. Otherwise the child should be the add-note
            // image, and the dialog opens with no note.
            if ("div".equalsIgnoreCase(annotationElementTagName)) {
                annotation = DivElement.as(annotationElement).getInnerText();
                LOGGER.fine("Read existing annotation: '" + annotation + "'");
            } else {
                assert "img".equalsIgnoreCase(annotationElementTagName);
                annotation = null;
                LOGGER.fine("Click was on 'Add Note' image - no existing annotation");
            }

            // read the file version id from the containing tbody
            TableCellElement cell = TableCellElement.as(anchor.getParentElement());
            TableRowElement row = TableRowElement.as(cell.getParentElement());
            TableSectionElement tbody = TableSectionElement.as(row.getParentElement());
            String tbodyId = tbody.getId();
            int versionId = AbstractChangelistPresenter.getLatestFileVersionId(tbodyId);

            // show dialog for changing the annotation:
            NOTE_EDIT_DIALOG.setPresenter(presenter);
            NOTE_EDIT_DIALOG.setNote(versionId, annotation);
            NOTE_EDIT_DIALOG.center();
        } else {
            // click on file link
            LOGGER.fine("Clicked on file link");
            // Keeps the part after '#' as the history token. With no '#', indexOf gives -1 and the
            // whole href is used.
            String targetHistoryToken = href.substring(href.indexOf('#') + 1);
            WindowBridgeHyperlink.onClick(targetHistoryToken, DOM.eventGetCurrentEvent());
        }
    }

    @Override
    public void refreshTable(SafeHtml html) {
        // The new markup must have a table as its first child. The existing thead and colgroup are
        // moved, not copied, into it, so the head and colgroup fields still point at live
        // elements.
        TableElement oldTable = TableElement.as(head.getParentElement());
        // parse the new table markup in a detached div
        DivElement scratchDiv = Document.get().createDivElement();
        scratchDiv.setInnerHTML(html.asString());
        TableElement newTable = TableElement.as(scratchDiv.getFirstChildElement());
        newTable.removeFromParent();

        // add back our thead and colgroup
        TableSectionElement head = oldTable.getTHead();
        // Inserting the thead first and then the colgroup leaves the colgroup ahead of the thead.
        // The colgroup is assumed to be the old table's first child.
        newTable.insertFirst(head);
        TableColElement colgroup = TableColElement.as(oldTable.getFirstChildElement());
        newTable.insertFirst(colgroup);

        // replace the old table and tbody with the new ones
        oldTable.getParentElement().replaceChild(newTable, oldTable);
    }

    /**
     * A null value clears the cell, 100 shows only the progress image, and any other value shows
     * the image plus a percentage, such as 40%. A missing element makes it a no-op.
     */
    @Override
    public void updateProgress(Integer id, Integer value) {
        String image = "<div style=\"float:left\"><img style=\"-webkit-user-select: none;margin: auto;\" src=\"/images/progress_image.jpg\"></div>";
        if (value == null || value == 100) {
            Element rowElement = Document.get().getElementById("versionId-" + id);
            if (rowElement != null) {
                if (value == null) {
                    rowElement.setInnerHTML("");
                } else {
                    rowElement.setInnerHTML(image);
                }
            }
        } else {
            Element rowElement = Document.get().getElementById("versionId-" + id);
            if (rowElement != null) {
                rowElement.setInnerHTML(image +
                        "<div style=\"margin-bottom:3px;margin-left:3px;float:left\">" + value + "%</div>");
            }
        }
    }

    /**
     * When no row has the given id it returns without change, although the update markup has
     * already been parsed.
     */
    @Override
    public void updateConvoRow(String id, SafeHtml rowUpdateHtml) {
        LOGGER.fine("Updating row '" + id + "' HTML with " + rowUpdateHtml.asString());
        TableRowElement rowUpdate = buildRow(rowUpdateHtml);
        Element rowElement = Document.get().getElementById(id);

        if (Objects.isNull(rowElement)) {
            return;
        }

        LOGGER.fine("Found existing row: " + rowElement);
        TableRowElement row = TableRowElement.as(rowElement);

        NodeList<TableCellElement> updateCells = rowUpdate.getCells();
        NodeList<TableCellElement> cells = row.getCells();
        int numUpdatedCells = updateCells.getLength();

        for (int i = 0; i < numUpdatedCells; i++) {
            // replaceChild moves the cell out of rowUpdate, and its live cell list shrinks each
            // time, so index 0 is always the next unused cell.
            TableCellElement updateCell = updateCells.getItem(0); // this will shrink as it is added
            // The first two cells of the existing row are kept; updated cells replace those from
            // index 2 onward.
            TableCellElement cell = cells.getItem(2 + i);
            LOGGER.fine("Replacing cell " + cell + " with updated cell " + updateCell);
            row.replaceChild(updateCell, cell);
        }

        // update 'unread' class:
        TableCellElement locationCell = row.getCells().getItem(getColumn(ColumnFilesTable.LOCATION));
        if ("unreadConvoId".equals(locationCell.getId())) {
            // if any convos unread, then this row will be highlighted too
            row.addClassName("unread");
        } else {
            row.removeClassName("unread");
        }
    }

    /**
     * The previous row id must exist in the document; the new row is placed right after it in the
     * same parent.
     */
    @Override
    public void addNewConvoRow(String previousRowId, SafeHtml newRowHtml) {
        LOGGER.fine("Adding new convo row after previous row ID '" + previousRowId
                + "': " + newRowHtml.asString());
        TableRowElement newRow = buildRow(newRowHtml);
        Element previousRowElement = Document.get().getElementById(previousRowId);
        LOGGER.fine("Found previous row: " + previousRowElement);
        TableRowElement previousRow = TableRowElement.as(previousRowElement);

        previousRow.getParentElement().insertAfter(newRow, previousRow);
    }

    /**
     * The note is written into the last cell of the overall convo row for that file version.
     */
    @Override
    public void updateAnnotation(int latestVersionId, SafeHtml html) {

        String rowId = AbstractChangelistPresenter.getOverallConvoTrId(latestVersionId);
        LOGGER.fine("Updating annotation for row ID '" + rowId + "'");

        Element rowElement = Document.get().getElementById(rowId);
        LOGGER.fine("Found row: " + rowElement);
        TableRowElement row = TableRowElement.as(rowElement);

        NodeList<TableCellElement> cells = row.getCells();
        TableCellElement notesCell = cells.getItem(cells.getLength() - 1);
        LOGGER.fine("Found notes cell: " + notesCell);

        LOGGER.fine("Updating note to " + html.asString());
        notesCell.setInnerSafeHtml(html);

    }

    /**
     * Created on first use, so a default format applies until setUserDateTimeFormat supplies one.
     */
    @Override
    public UserDateTimeFormat getUserDateTimeFormat() {
        if (userDateTimeFormat == null) {
            userDateTimeFormat = new UserDateTimeFormat();
        }
        return userDateTimeFormat;
    }

    /**
     * Re-runs the date column setup and formats the description date again with the new format.
     */
    @Override
    public void setUserDateTimeFormat(UserDateTimeFormat userDateTimeFormat) {
        this.userDateTimeFormat = userDateTimeFormat;
        updateDateTimeFormats();
    }

    private void updateDateTimeFormats() {
        addOrUpdateColumnDate();
        setFormattedDateTimeString();
    }

    /**
     * Does nothing until setDate has stored a date.
     */
    private void setFormattedDateTimeString() {
        if (date == null) {
            return;
        }
        UserDateTimeFormat userDateTimeFormat = getUserDateTimeFormat();
        DateTimeFormat dateTimeFormat = userDateTimeFormat.getDateTimeFormat();
        String formattedDateTimeString = dateTimeFormat.format(date);
        changelistDescription.setDate(formattedDateTimeString);
    }

    /**
     * Wraps the same table in a new wrapper on each call.
     */
    @Override
    public final <T> IsCellTable<T> getTable() {
        return CellTableWrapper.create(table);
    }

    @Override
    public void setEmptyText(String text) {
        table.setEmptyTableWidget(new Label(text));
    }

    @Override
    public void setHiddenChangelistDescription() {
        changelistDescription.asWidget().setVisible(false);
    }

    /**
     * The only call that shows the commit table and the toolbar delete and external diff buttons.
     */
    @Override
    public void setVisibleTable() {
        table.asWidget().setVisible(true);
        deleteButton.setVisible(true);
        externalDiffButton.setVisible(true);
    }
}
