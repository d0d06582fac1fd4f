package com.welvitro.extjs.dialog;

import com.welvitro.extjs.AbstractExtJsControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;

/**
 * Wraps an Ext.Window around a hidden div; each instance owns a distinct page-level JavaScript
 * variable, "dlg" plus a counter.
 */
public final class Dialog extends AbstractExtJsControl {

    public static abstract class DialogContent {
        public abstract void emitContent( HtmlWriter out ) throws IOException;
    }

    /**
     * Creates a JavaScript string that can be used to initialize a modal message box with an OK button.
     * @param inAttribute If true, apply HTML attribute encoding, otherwise apply only JavaScript encoding.
     * @param htmlTitle The title of the modal message box.
     * @param htmlMessage The message.
     * @param onCloseFunction Optional callback function that should be called when the dialog closes.
     * @return The JavaScript string.
     */
    public static String getMessageDialogJs( boolean inAttribute, String htmlTitle, String htmlMessage,
                                             String onCloseFunction )
    {
        return getMessageBoxJs( inAttribute, htmlTitle, htmlMessage, onCloseFunction, MESSAGEBOX_BUTTONS_OK,
                                                              false, false, null
                              );
    }

    /**
     * Creates a JavaScript string that can be used to initialize a modal message box with YES/NO buttons.
     * @param inAttribute If true, apply HTML attribute encoding, otherwise apply only JavaScript encoding.
     * @param htmlTitle The title of the modal message box.
     * @param htmlMessage The message.
     * @param onCloseFunction function(boolean yes) that will be called when Yes or No is pressed.
     * @return The JavaScript string.
     */
    public static String getConfirmDialogJs( boolean inAttribute, String htmlTitle, String htmlMessage,
                                             String onCloseFunction )
    {
        return getMessageBoxJs( inAttribute, htmlTitle, htmlMessage, onCloseFunction, MESSAGEBOX_BUTTONS_YESNO,
                                                              false, false, null
                              );
    }

    /**
     * Creates a JavaScript string that can be used to initialize a modal message box with OK/Cancel buttons
     * and an input field.
     * Note that the callback function must take two arguments.
     * @param inAttribute If true, apply HTML attribute encoding, otherwise apply only JavaScript encoding.
     * @param htmlTitle The title of the modal message box.
     * @param htmlMessage The message.
     * @param onCloseFunction function(boolean ok, String text) that will be called when OK or Cancel is pressed.
     * @param defaultString Default value for the input field.
     * @param multiLine true, if input field should be a textarea, otherwise it will be a single line field.
     * @return The JavaScript string.
     */
    public static String getTextInputDialogJs( boolean inAttribute,
                                               String htmlTitle, String htmlMessage,
                                               String onCloseFunction,
                                               String defaultString, boolean multiLine )
    {
        return getMessageBoxJs( inAttribute, htmlTitle, htmlMessage, onCloseFunction, MESSAGEBOX_BUTTONS_OKCANCEL,
                                                              true, multiLine, defaultString
                              );
    }

    private static String getMessageBoxJs( boolean inAttribute,
                                           String htmlTitle, String htmlMessage,
                                           String onCloseFunction,
                                           String buttons,
                                           boolean prompt,
                                           boolean multiline,
                                           String defaultString
                                         )
    {
        // Each text becomes a quoted JavaScript string literal. With inAttribute the whole literal
        // is also HTML-attribute encoded, so it can sit inside an event attribute. jsConstantValue
        // only reaches the output when defaultString is non-empty.
        String jsConstantTitle   = "'" + ESAPI.encoder().encodeForJavaScript( htmlTitle   ) + "'";
        String jsConstantMessage = "'" + ESAPI.encoder().encodeForJavaScript( htmlMessage ) + "'";
        String jsConstantValue   = "'" + ESAPI.encoder().encodeForJavaScript( defaultString ) + "'";
        if ( inAttribute ) {
            Encoder encoder = ESAPI.encoder();
            jsConstantTitle   = encoder.encodeForHTMLAttribute( jsConstantTitle   );
            jsConstantMessage = encoder.encodeForHTMLAttribute( jsConstantMessage );
            jsConstantValue = encoder.encodeForHTMLAttribute( jsConstantValue );
        }

        // onCloseFunction is inserted as a JavaScript expression, not a string. The wrapper passes
        // true for 'ok' or 'yes' and false for any other button, plus the prompt text. A blank
        // value means no callback.
        String scriptPart = StringUtils.isNotBlank( onCloseFunction )
                ? ",fn: function(__btn,__text){var __clbk="+onCloseFunction+"; __clbk(__btn=='ok'||__btn=='yes',__text);}"
                : "";
        String promptPart = prompt ? ",prompt: true" : "";
        String multilinePart = multiline ? ",multiline: true" : "";
        String valuePart  = StringUtils.isNotEmpty( defaultString ) ? ",value: " + jsConstantValue + "," : "";
        // Message boxes always use DEFAULT_WIDTH (300), whatever width a Dialog instance is set
        // to.
        return "Ext.MessageBox.show({title:"   + jsConstantTitle   + "," +
                                 "msg:"     + jsConstantMessage + "," +
                                 "buttons: "+ buttons           + "," +
                                 "width: "  + DEFAULT_WIDTH     +
                  scriptPart +
                  promptPart +
                  multilinePart+
                  valuePart  +
               "})";
    }

    /**
     * Each construction takes the next counter value, even if the dialog is never emitted.
     * Defaults: 300x100, minimum 100x50, modal, resizable and closable.
     */
    public Dialog( String containerId, String title ) {
        super( containerId );
        this.title  = title;
        this.varDialog = getUniqueDialogVariable();

        this.height = DEFAULT_HEIGHT;
        this.width  = DEFAULT_WIDTH;

        this.minHeight = DEFAULT_MINHEIGHT;
        this.minWidth  = DEFAULT_MINWIDTH;

        this.modal = DEFAULT_MODAL;

        this.resizable = DEFAULT_RESIZABLE;
        this.closable  = DEFAULT_CLOSABLE;
    }

    public String getUniqueName() {
        return varDialog;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight( int height ) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth( int width ) {
        this.width = width;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight( int minHeight ) {
        this.minHeight = minHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth( int minWidth ) {
        this.minWidth = minWidth;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal( boolean modal ) {
        this.modal = modal;
    }

    public void setResizable( boolean resizable ) {
        this.resizable = resizable;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setClosable( boolean closable ) {
        this.closable = closable;
    }

    public boolean isClosable() {
        return closable;
    }

    public void setOnClose( String onClose ) {
        this.onClose = onClose;
    }

    public void emit( HtmlWriter out ) throws IOException {
        // The container id is encoded as a JavaScript string literal for the el option.
        String jsConstantId   = Strings.encodeJsStringInScript( getContainerId() );

        out.printJavaScriptStart();
        // The window variable is assigned without var inside onReady, so it is global but
        // undefined until the DOM is ready; show and close scripts must run after that.
        out.println( "Ext.onReady( function() { "               );
        out.println( "  " + varDialog + " = new Ext.Window({"    );
        // With closeAction 'hide', closing only hides the window, so the hide listener is where
        // onClose runs on every close.
        if ( StringUtils.isNotBlank( onClose ) ) {
            out.println( "    listeners: { hide: " + onClose + " }," );
        }
        out.println( "    el: " + jsConstantId  + ","           );
        out.println( "    height: " + getHeight() + ","         );
        out.println( "    width: "  + getWidth()  + ","         );
        out.println( "    minHeight: " + getMinHeight() + ","   );
        out.println( "    minWidth: "  + getMinWidth()  + ","   );
        out.println( "    modal: " + isModal() + ","            );
        out.println( "    resizable: " + isResizable() + ","    );
        out.println( "    closable: "  + isClosable()  + ","    );
        out.println( "    proxyDrag: true,"                     );
        out.println( "    shadow: true,"                        );
        out.println( "    closeAction: 'hide',"                 );
        out.println( "    layout: 'fit',"                       );
        out.println( "    plain: true"                          );
        out.println( "  });"    );
        out.println( "});"       );
        out.printJavaScriptEnd();
    }

    public void emitDialog( HtmlWriter out, DialogContent content )
    throws IOException
    {
        // x-hidden keeps the markup invisible until the Ext.Window takes over this element.
        out.print( "<div id=\"" ).print( getContainerId() ).println( "\" class=\"x-hidden\">" );
        out.print( "<div class=\"x-window-header\">" ).print( ESAPI.encoder().encodeForHTML(getTitle()) ).println( "</div>" );
        out.print( "<div class=\"x-window-body\">" );
        // Content is written inside the body div, which is closed right after, so content must
        // leave its own tags balanced.
        content.emitContent( out );
        out.println( "</div></div>" );
    }

    public String getShowDialogJavascript() {
        return varDialog + ".show()";
    }

    public String getCloseDialogJavascript() {
        // Guarded by isVisible, so running it on a dialog that is already hidden does nothing.
        return "if ( " + varDialog + ".isVisible() ) { " + varDialog + ".hide(); }";
    }

    //---------------------------------------------------------------------------------------------------------------
    // private section
    //---------------------------------------------------------------------------------------------------------------

    // the names used to construct HTML element IDs and JavaScript object variables must be unique from all other names
    // for all ExtJS libraries given the shared behavior of all exposed functions in the JS environment, so we create
    // one unique per new dialog
    private static String getUniqueDialogVariable() {
        // The counter is static and atomic, so names stay unique across threads within one class
        // loader, e.g. dlg1, dlg2.
        return "dlg" + dialogCounter.incrementAndGet();
    }

    private String title;
    private int height;
    private int width;
    private int minHeight;
    private int minWidth;
    private boolean modal;
    boolean resizable;
    boolean closable;
    private String onClose;
    private final String varDialog;

    private static final int DEFAULT_WIDTH     = 300;
    private static final int DEFAULT_HEIGHT    = 100;
    private static final int DEFAULT_MINWIDTH  = 100;
    private static final int DEFAULT_MINHEIGHT = 50;
    private static final boolean DEFAULT_MODAL = true;
    private static final boolean DEFAULT_RESIZABLE = true;
    private static final boolean DEFAULT_CLOSABLE = true;

    private static final String MESSAGEBOX_BUTTONS_OK       = "Ext.MessageBox.OK";
    private static final String MESSAGEBOX_BUTTONS_OKCANCEL = "Ext.MessageBox.OKCANCEL";
    private static final String MESSAGEBOX_BUTTONS_YESNO    = "Ext.MessageBox.YESNO";

    private static final AtomicInteger dialogCounter = new AtomicInteger( 0 );
}
