/*
 * Form that creates a new highlighting schema from a single title field. It refuses a title the
 * schema manager reports as already taken, and otherwise creates the schema and clears the
 * syntax-coloring cache.
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.html.form.InputText;

import org.owasp.esapi.ESAPI;

public class NewHighlightingSchemaForm extends BaseHighlightingForm
{
    private static final String FORM_ID = "new_highlighting_schema_form";

    private final InputText schemaTitle_InputText;

    public NewHighlightingSchemaForm( HighlightingController controller )
    {
        super( FORM_ID, controller );

        setSubmitTitle( "Create" );
        setHasRevert( false );
        setScrollPreserved(false);

        this.schemaTitle_InputText = new InputText();
        this.schemaTitle_InputText.setName( FORM_ID + "_schema_title" );
        this.schemaTitle_InputText.setTitle( "Schema name" );
        // Limits the title to between 1 and 255 characters.
        this.schemaTitle_InputText.setMinLength( 1 );
        this.schemaTitle_InputText.setMaxLength( 255 );

        this.addInput( this.schemaTitle_InputText );
    }

    @Override
    public boolean saveData()
    {
        // Returns false without doing anything unless this form is the one being submitted.
        if ( !shouldSubmitData() )
            return false;

        String schemaTitle = this.schemaTitle_InputText.getValue();
        // A duplicate title adds an error whose title is HTML-encoded, and nothing is created.
        if( getHighlightingManager().isSchemaTitleExists( schemaTitle ) )
        {
            getController().appendError( String.format( "Schema with name \"%s\" already exists.", ESAPI.encoder().encodeForHTML( schemaTitle ) ) );
            return false;
        }

        getHighlightingManager().createSchema( schemaTitle, true );
        // Cleared after creation so that cached highlighted output does not outlast the schema
        // change.
        getController().resetHighlightingCache();

        return true;
    }
}
