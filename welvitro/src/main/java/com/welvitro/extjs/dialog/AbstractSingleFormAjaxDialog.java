/*
 * Renders an ExtJS window around the single form of an ajax controller class that a subclass
 * names, and submits that form by ajax with progress polling. emit writes, in order, a progress
 * dialog, the window body (subclass HTML, the form, two hidden error boxes, more subclass HTML),
 * the window script, and a script that registers editable text fields with an Ext BasicForm. The
 * Dialog and Form are built on first use and cached, so the show and close scripts and every emit
 * refer to the same window variable and form.
 */
package com.welvitro.extjs.dialog;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.JsonSingleFormControllerBase;
import com.welvitro.extjs.progress.ProgressDialog;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputText;
import com.welvitro.util.WelvitroUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.Validate;

@NotThreadSafe
public abstract class AbstractSingleFormAjaxDialog {

    public AbstractSingleFormAjaxDialog( String containerId ) {
        this.containerId = containerId;
    }

    public String getShowDialogJavascript() {
        return getDialog().getShowDialogJavascript();
    }

    public String getCloseDialogJavascript() {
        return getDialog().getCloseDialogJavascript();
    }

    public final void emit( final Controller controller, HtmlWriter out ) throws IOException {
        final Dialog dialog = getDialog();
        final Form form = getForm( controller );

        // Request parameter that carries the per-submit guid; the same JavaScript variable guid is
        // also handed to the progress updater task.
        final String PARAM_MONITOR_GUID = "monitorGuid";

        final String AJAX_SERVICE_NAME = WelvitroUtils.getLastJavaClassComponent( getAjaxCallbackClass()
                                                                                           .getName() );
        final String FORM_NAME         = form.getName();

        // Ids derive from the dialog's counter-based unique name, so several dialogs on one page
        // stay apart; dlg3 yields dlg3FieldErrorsMsg, dlg3GeneralErrorsMsg and dlg3MonitorDialog.
        final String DIALOG_NAME             = dialog.getUniqueName();
        final String FIELD_ERRORS_DIV_ID     = DIALOG_NAME + "FieldErrorsMsg";
        final String GENERAL_ERRORS_DIV_ID   = DIALOG_NAME + "GeneralErrorsMsg";
        final String PROGRESS_DIALOG_ID      = DIALOG_NAME + "MonitorDialog";

        final ProgressDialog progress = new ProgressDialog( PROGRESS_DIALOG_ID );
        progress.emit( out );

        configureDialog( dialog );

        dialog.emitDialog( out, new Dialog.DialogContent() {
            @Override
            public void emitContent( HtmlWriter out ) throws IOException {

                emitHtmlBeforeForm( controller, out );

                // The handler makes a fresh guid and posts to the ajax url with page and
                // monitorGuid applied over the form's base params. Ext.applyIf lets these two win
                // over same-named base params. The call asks Ext to reset the form and allows
                // 1,800,000 ms. Both outcomes stop polling: success closes the window and calls
                // updateMaterials, and failure joins errorMessages with line breaks into the
                // general box. Polling starts right after the submit call, every 100 ms, and
                // returning false stops the browser's own submission.
                form.setOnSubmit(
                        "var guid = SmartBear.util.generateGuid();\n"

                        + FORM_NAME + ".submit({\n"
                        + " url: 'ajax', \n"
                        + "params: Ext.applyIf( {\n"
                        + "page : '" + AJAX_SERVICE_NAME + "',\n"
                        + PARAM_MONITOR_GUID + " : guid\n"
                        + "   },"+FORM_NAME+".baseParams ), \n"
                        + " reset: true, \n"
                        + " timeout: " + AJAX_COMMAND_TIMEOUT_MILLIS + ",\n"
                        + " success: function(form,action){ \n"
                        + progress.getJsCancelUpdateFromServer()
                        + dialog.getCloseDialogJavascript() + ";\n"
                        + "updateMaterials();\n"
                        + "}, failure: function(form,action){ \n"
                        + progress.getJsCancelUpdateFromServer()
                        + "if ( action.result.errorMessages ) { \n"
                        + "var errBox = Ext.fly('" + GENERAL_ERRORS_DIV_ID + "');\n"
                        + "errBox.show();\n"
                        + "errBox.update( action.result.errorMessages.join('<br>') );\n"
                        + "}\n"
                        + "}\n"
                        + "});"
                        + progress.getJsCreateUpdaterTask( "guid", AJAX_PROGRESS_UPDATE_FREQUENCY_MILLIS )
                        + "return false;\n");
                form.printAsLongForm( controller, out );

                // put an error badge container for field errors as well as a general errors below the form
                out.println( "<div id=\"" + FIELD_ERRORS_DIV_ID + "\" class=\"NoteBar NoteBarVariantRed\" style=\"display:none; margin-top: 1ex;\"></div>" );
                // The field box is the msgTarget of the validators set up at the end of emit; the
                // general box is shown on failure and hidden again on close.
                out.println( "<div id=\"" + GENERAL_ERRORS_DIV_ID + "\" class=\"NoteBar NoteBarVariantRed\" style=\"display:none; margin-top: 1ex;\"></div>" );

                emitHtmlAfterForm( controller, out );
            }
        } );
        // Hide listener that clears the form and the general errors box for the next opening; it
        // must be set before dialog.emit, which reads it.
        dialog.setOnClose( 
                "function() { "
                + FORM_NAME + ".reset(); "
                + "Ext.fly('" + GENERAL_ERRORS_DIV_ID + "').hide();"
                +"}" );
        dialog.emit( out );

        // finally, apply input validators to each visible, editable text field in the form by adding it to
        // Ext.form.BasicForm and enabling inline feedback
        out.printJavaScriptStart();
        out.println( "var formInput;" );
        // Declares the global variable, named after the form, that the submit and close scripts
        // call.
        out.println( "var " + FORM_NAME + " = new Ext.form.BasicForm('" + FORM_NAME + "');" );
        for ( IFormInput input : form.getInputs( true ) ) {
            // Only visible, editable InputText fields get an Ext TextField applied to their
            // existing markup, looked up by the input name, reporting into the field errors box.
            if ( input.isVisible() && ! input.isReadOnly() && input instanceof InputText ) {
                out.println( "formInput = new Ext.form.TextField({msgTarget:'"+FIELD_ERRORS_DIV_ID+"', msgDisplay:'block'});" );
                out.println( "formInput.applyToMarkup( '" + input.getName() + "' );" );
                out.println( FORM_NAME + ".add( formInput );" );
            }
        }
        out.printJavaScriptEnd();
    }

    private Dialog getDialog()
    {
        if ( dialogCache == null ) {
            dialogCache = new Dialog( containerId, getDialogTitleHtml() );
        }
        return dialogCache;
    }

    /**
     * Creates the callback controller with its no-arg constructor, passes it the current page
     * context and takes its only form. Validate.isTrue throws when there are zero or several
     * forms, and reflection failures become CollabException. Later calls ignore the controller
     * argument.
     */
    private Form getForm( Controller controller )
    {
        if ( formCache == null ) {
            try {
                JsonSingleFormControllerBase ajaxController = getAjaxCallbackClass().newInstance();
                controller.forwardPageContext( ajaxController );

                List<Form> forms = ajaxController.getForms();
                Validate.isTrue( forms.size() == 1 );

                formCache = forms.get( 0 );
            }
            catch ( IllegalAccessException e ) {
                throw new CollabException( e );
            }
            catch ( InstantiationException e ) {
                throw new CollabException( e );
            }
        }
        return formCache;
    }

    protected abstract String getDialogTitleHtml();

    /**
     * Needs an accessible no-arg constructor; its class name also supplies the page value that the
     * submit script sends.
     */
    protected abstract Class<? extends JsonSingleFormControllerBase> getAjaxCallbackClass();

    /**
     * This method should configure the dialog.
     * @param dialog the dialog
     */
    protected abstract void configureDialog( Dialog dialog );

    /**
     * Hooks that write into the window body, before and after the form and its error boxes.
     */
    protected abstract void emitHtmlBeforeForm( Controller controller, HtmlWriter out ) throws IOException;
    protected abstract void emitHtmlAfterForm( Controller controller, HtmlWriter out ) throws IOException;

    // ajax operations are allowed to run for up to 30 minutes
    private static final long AJAX_COMMAND_TIMEOUT_MILLIS = 1000 * 60 * 30;

    // update the progress bar every .1 second
    private static final long AJAX_PROGRESS_UPDATE_FREQUENCY_MILLIS = 100;

    private final String containerId;

    /**
     * Filled on first use without locking, so instances are not thread safe.
     */
    private Dialog dialogCache = null;
    private Form   formCache   = null;
}
