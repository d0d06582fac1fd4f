/*
 * Form whose submit, after the browser confirmation, asks the schema manager to restore the
 * built-in schemas and then clears the syntax-coloring cache.
 */
package com.welvitro.ccollab.controllers.highlighting;

class RestoreDefaultHighlightingSchemasForm extends BaseHighlightingForm
{
    private static final String FORM_ID = "restore_default_highlighting_schemas_form";

    RestoreDefaultHighlightingSchemasForm( HighlightingController controller )
    {
        super(FORM_ID, controller );

        setSubmitTitle( "Restore Defaults" );
        // Cancelling the confirm dialog stops the form from submitting.
        setOnSubmit( String.format("return confirm('%s');", "Are you sure you want to restore default schemas? This action will not delete custom-created schemas.") );
        setHasRevert( false );
        setScrollPreserved(false);
    }

    @Override
    public boolean saveData()
    {
        if ( !shouldSubmitData() )
            return false;

        // Runs only when this form is the one submitted, and the cache is reset after the restore.
        getHighlightingManager().restoreBuiltInSchemas();
        getController().resetHighlightingCache();

        return true;
    }
}
