/*
 * Renders and handles an admin tab that lists one schema's own lexeme patterns of a single
 * LexemeType with edit and delete links, then read-only tables of the patterns each ancestor
 * schema contributes. The links carry action, patternId and tabId as URL parameters. executeAction
 * reads the action back: "delete" removes the pattern the controller loads from page state, while
 * "edit" and "new" set showEditPatternForm so a later printTabContent shows the pattern form.
 * saveData submits the parameters form before the pattern form. The flag is private and only ever
 * set to true here, so once set it stays set for this tab object.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.LexemePattern;
import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.highlighting.IBaseLexicalInfoInternal;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.highlighting.ILexemePatternDataAccess;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class EditLexemePatternsTab extends BaseHighlightingTab
{
    /**
     * Chooses which of the six pattern collections the tab reads in both schema lookups; any other
     * value gives an empty list.
     */
    private final LexemeType lexemeType;

    /**
     * Edits a single pattern; shown only after an "edit" or "new" action.
     */
    private final BaseHighlightingForm editLexemePatternForm;
    /**
     * Edits the tab's parameters; printed only when the schema has a parent schema.
     */
    private final BaseHighlightingForm editLexemePatternsDataForm;

    private boolean showEditPatternForm = false;

    public EditLexemePatternsTab( String tabId, String tabTitle, String tabHint,
                                  IHighlightingSchema schema, LexemeType lexemeType,
                                  BaseHighlightingForm editLexemePatternForm,
                                  BaseHighlightingForm editLexemePatternsDataForm)
    {
        // Both forms are handed to the base tab, and the controller comes from the pattern form,
        // so editLexemePatternForm must not be null.
        super(tabId, tabTitle, tabHint, schema, new Form[] {editLexemePatternForm, editLexemePatternsDataForm }, editLexemePatternForm.getController());
        this.lexemeType = lexemeType;

        this.editLexemePatternForm = editLexemePatternForm;
        this.editLexemePatternsDataForm = editLexemePatternsDataForm;
    }

    /**
     * Only patterns implementing IHasId can produce an id; any other pattern throws
     * UnsupportedOperationException, so no edit or delete link can be built for it.
     */
    private Integer getPatternId( ILexemePattern lexemePattern )
    {
        if( lexemePattern instanceof IHasId )
        {
            return ((IHasId)lexemePattern).getId();
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Example: actionType "delete" for a pattern with id 42 gives params {patternId=42,
     * action=delete, tabId=<tab token>}. A null pattern leaves out patternId, which the "new" link
     * relies on.
     */
    private String getUrlToAction( String actionType, ILexemePattern lexemePattern )
    {
        HashMap<String, String> params = new HashMap<String, String>();
        if ( lexemePattern != null )
        {
            Integer patternId = getPatternId( lexemePattern );
            params.put("patternId", patternId.toString() );
        }
        params.put( "action", actionType );
        params.put("tabId", this.getToken());

        return this.getController().getUrlToSelf( params );
    }

    private ActionBase createEditPatternAction( ILexemePattern lexemePattern )
    {
        String urlToEdit = getUrlToAction( "edit", lexemePattern );
        String patternTitle = lexemePattern.getTitle();
        return new ActionBase( patternTitle, urlToEdit, "Edit this lexeme pattern parameters" );
    }

    private ActionBase createDeletePatternAction( ILexemePattern lexemePattern )
    {
        String urlToDelete = getUrlToAction( "delete", lexemePattern );
        // The browser follows the link only when confirm returns true, so cancelling the dialog
        // sends no delete request.
        String onDeleteClickJScriptHandler = String.format("return confirm('%s');", "Are you sure you want to delete this pattern? This action can not be undone.");
        String patternTitle = lexemePattern.getTitle();
        return new ActionBase( "Delete", urlToDelete, String.format("Delete '%s' lexeme pattern", patternTitle), onDeleteClickJScriptHandler );
    }

    /**
     * Columns are title-as-edit-link, regex, then delete link, and fillOwnPatternsDataTable adds
     * each row's values in that same order.
     */
    private DataTable createOwnPatternsTable()
    {
        DataTable result = new DataTable();
        DataColumnAction titleActionColumn = new DataColumnAction( "Title" );
        titleActionColumn.setTitleInBrackets(false);
        IDataColumn nameColumn = result.addColumn( titleActionColumn );
        nameColumn.setLeftBorderStyleBit( DataColumn.BORDER_STYLE_DIVIDER, false );
        result.addColumn(new DataColumnFormatted("Regular Expression" ) );
        // This untitled action column holds the delete link.
        result.addColumn(new DataColumnAction(  ) );

        fillOwnPatternsDataTable(result);
        return result;
    }

    /**
     * Has no action columns, so inherited patterns cannot be edited from this tab. Rows are added
     * by printParentPatterns.
     */
    private DataTable createParentPatternsTable()
    {
        DataTable result = new DataTable();
        IDataColumn nameColumn = result.addColumn(new DataColumnHtml( "Title" ) );
        nameColumn.setLeftBorderStyleBit( DataColumn.BORDER_STYLE_DIVIDER, false );
        result.addColumn(new DataColumnFormatted("Regular Expression" ) );

        return result;
    }

    /**
     * Returns every pattern of the type, inherited ones included. It is used only to compare
     * counts with the own patterns.
     */
    private Collection<ILexemePattern> getSchemaPatterns()
    {
        switch( lexemeType )
        {
            case COMMENT:
                return this.schema.getCommentPatterns();
            case CONSTANT:
                return this.schema.getConstantPatterns();
            case FUNCTIONAL:
                return this.schema.getFunctionalPatterns();
            case INNER:
                return this.schema.getInnerPatterns();
            case KEYWORD:
                return this.schema.getKeywordPatterns();
            case STRING:
                return this.schema.getStringPatterns();
            default:
                return new ArrayList<ILexemePattern>();
        }
    }

    private Collection<ILexemePattern> getSchemaOwnPatterns( IHighlightingSchema schema )
    {
        // Thrown as an explicit AssertionError rather than an assert statement, so the check runs
        // even when JVM assertions are disabled.
        if( !( schema instanceof IBaseLexicalInfoInternal ) )
            throw new AssertionError( "IBaseLexicalInfoInternal must be supported by IHighlightingSchema implementation." );

        IBaseLexicalInfoInternal internalInfo = (IBaseLexicalInfoInternal) schema;

        switch( lexemeType )
        {
            case COMMENT:
                return internalInfo.getOwnCommentPatterns();
            case CONSTANT:
                return internalInfo.getOwnConstantPatterns();
            case FUNCTIONAL:
                return internalInfo.getOwnFunctionalPatterns();
            case INNER:
                return internalInfo.getOwnInnerPatterns();
            case KEYWORD:
                return internalInfo.getOwnKeywordPatterns();
            case STRING:
                return internalInfo.getOwnStringPatterns();
            default:
                return new ArrayList<ILexemePattern>();
        }
    }

    private void fillOwnPatternsDataTable( DataTable dataTable )
    {
        Collection<ILexemePattern> patterns = getSchemaOwnPatterns(schema);
        for( ILexemePattern pattern : patterns )
        {
            ArrayList<IAction> editAction = new ArrayList<IAction>();
            editAction.add( createEditPatternAction( pattern ) );

            ArrayList<IAction> deleteAction = new ArrayList<IAction>();
            deleteAction.add(createDeletePatternAction(pattern));

            // Every own pattern must also implement ILexemePatternDataAccess, or this cast throws
            // ClassCastException.
            ILexemePatternDataAccess patternData = (ILexemePatternDataAccess) pattern;
            dataTable.addRow( editAction, patternData.getRegExRawData(), deleteAction);
        }

    }

    private void printParentPatterns( HtmlWriter out ) throws IOException
    {
        String parentSchemaGuid = this.schemaData.getParentSchemaGuidRawData();
        // A schema without a parent prints no inherited section.
        if( StringUtils.isBlank( parentSchemaGuid ) )
            return;

        Collection<ILexemePattern> allPatterns = getSchemaPatterns();
        Collection<ILexemePattern> ownPatterns = getSchemaOwnPatterns( this.schema );

        // Compares counts, not contents. For example, 5 total and 3 own means something is
        // inherited, so the box is printed; 3 and 3 means nothing is, and the method returns.
        if( allPatterns.isEmpty() || allPatterns.size() == ownPatterns.size() )
            return;

        // The box end sits in the finally block below, so an IOException partway through still
        // closes the box.
        CommonHtml.printTitleBoxStart( out, "Inherited patterns" );
        try
        {
            CommonHtml.printTitleBoxStartContent( out );
            IHighlightingSchema parentSchema = this.schema.getParentSchema();
            // Walks up the chain one ancestor at a time until getParentSchema returns null. An
            // ancestor with no own patterns of this type gets no heading or table.
            while ( parentSchema != null )
            {
                Collection<ILexemePattern> patterns = getSchemaOwnPatterns( parentSchema );
                if( !patterns.isEmpty() )
                {
                    out.print( String.format( "<h2>Patterns inherited from the '%s' schema</h2>", ESAPI.encoder().encodeForHTML( parentSchema.getTitle() ) ) );
                    DataTable parentPatternsTable = createParentPatternsTable();

                    for( ILexemePattern pattern : patterns )
                    {
                        ILexemePatternDataAccess patternData = (ILexemePatternDataAccess) pattern;
                        // Titles are HTML-encoded because the Title column is a DataColumnHtml.
                        parentPatternsTable.addRow( ESAPI.encoder().encodeForHTML( pattern.getTitle() ), patternData.getRegExRawData() );
                    }

                    parentPatternsTable.print( out, engine, CollabReusable.getDefaultTextDecorator() );
                }
                parentSchema = parentSchema.getParentSchema();
            }
        } finally
        {
            CommonHtml.printTitleBoxEnd( out );
        }
    }

    @Override
    public boolean executeAction()
    {
        String actionName = getRequestActionName();

        // With no action requested, false reports that nothing was handled.
        if( actionName == null )
            return false;

        if( "edit".equals( actionName ) )
        {
            this.showEditPatternForm = true;
            return true;
        }
        else if( "delete".equals( actionName ) )
        {
            HighlightingController controller = (HighlightingController) this.getController();
            // The pattern comes from the "patternId" page state that getUrlToAction put in the
            // delete link. With no id the result is null, nothing is deleted, and the action still
            // counts as handled.
            LexemePattern lexemePattern = controller.getLexemePattern();
            if( lexemePattern != null )
            {
                lexemePattern.delete();
                // The title is read from the in-memory object after delete(), for the confirmation
                // message.
                String formattedTitle = ESAPI.encoder().encodeForHTML( lexemePattern.getTitle() );
                controller.appendMessage( String.format( "Lexeme pattern %s was deleted.", formattedTitle ) );
                // Clears the cached rendered HTML so that highlighted output no longer uses the
                // deleted pattern.
                controller.resetHighlightingCache();
            }
            return true;
        }
        else if( "new".equals( actionName ) )
        {
            // Shows the pattern form with no patternId in the request, the same way as "edit".
            this.showEditPatternForm = true;
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public void saveData()
    {
        // The parameters form is saved before the pattern form. Each is saved only when
        // shouldSubmitData reports it as the one being submitted.
        if( editLexemePatternsDataForm.shouldSubmitData() )
            editLexemePatternsDataForm.saveData();

        if ( editLexemePatternForm.shouldSubmitData() )
            editLexemePatternForm.saveData();
    }

    @Override
    public void printTabContent(HtmlWriter out) throws IOException
    {
        printTabTutorial(out);

        // The parameters form appears only for schemas with a parent, matching the check in
        // printParentPatterns.
        String parentSchemaGuid = this.schemaData.getParentSchemaGuidRawData();
        if( StringUtils.isNotBlank( parentSchemaGuid ) )
        {
            out.println( Strings.indentHeaderHtml("Configure parameters") );
            this.editLexemePatternsDataForm.printAsLongForm( this.getController(), out );
            out.println( "<BR>" );
        }

        // Titled with the schema name and the lower-cased type name, for example "Java keyword
        // patterns".
        CommonHtml.printTitleBoxStart( out, String.format("%s %s patterns", this.schema.getTitle(), lexemeType.getName().toLowerCase() ) );
        try
        {
            String urlToCreate = getUrlToAction( "new", null);

            CommonHtml.printTitleBoxToolbarItem( out, null, IconImage.FORM_ADD, "New Pattern", "Create a new lexeme pattern", urlToCreate );
            CommonHtml.printTitleBoxStartContent( out );

            DataTable ownPatternsTable = createOwnPatternsTable();
            ownPatternsTable.print( out, engine, CollabReusable.getDefaultTextDecorator() );
        } finally
        {
            CommonHtml.printTitleBoxEnd( out );
        }

        // Printed below the own-patterns box and before the inherited section, because
        // executeAction has already run for this request.
        if( showEditPatternForm )
        {
            out.println(Strings.indentHeaderHtml("Configure lexeme pattern data"));
            this.editLexemePatternForm.printAsLongForm( this.getController() , out );
        }

        printParentPatterns(out);
    }
}
