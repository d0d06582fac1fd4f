/*
 * Presents a password entry as two masked InputText fields, a primary and a confirmation, behind
 * one IFormInput. Most setters forward to both fields so they render and behave alike, while
 * getters, server-side validation and the reported value come from the primary field alone; the
 * subtext is the exception and lives on the confirmation field. The generated client script runs
 * each field's own checks and then blocks the submit when the two typed values differ.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

public class InputPassword implements IFormInput
{
   /**
    * Form last passed to setForm; both inner fields are given the same form.
    */
   private Form form;
   private InputText passwordField;
   private InputText confirmField;

   public InputPassword()
   {
      // Both fields get the same password settings so the second is a true re-entry of the first.
      passwordField = new InputText();
      passwordField.setPassword( true );
      passwordField.setFirstHiddenCharIndex( -1 );
      confirmField = new InputText();
      confirmField.setPassword( true );
      confirmField.setFirstHiddenCharIndex( -1 );
   }

   @Override
   public Form getForm()
   {
      return form;
   }

   @Override
   public void setForm( Form form )
   {
      // Each inner field prints its own element and validation script, so each needs the form too.
      this.passwordField.setForm( form );
      this.confirmField.setForm( form );
      this.form = form;
   }

   @Override
   public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
   {
      passwordField.printFormElement( container, out );
      out.println( "<br>" );
      confirmField.printFormElement( container, out );
      out.println( "&nbsp;&nbsp;(again to confirm)" );
   }

   @Override
   public void printValidationJavascript( HtmlWriter out ) throws IOException
   {
      passwordField.printValidationJavascript( out );
      confirmField.printValidationJavascript( out );
      // Runs after both fields' own checks and compares their values by the suffixed names from
      // setName; with name pw it tests form.pw1.value != form.pw2.value, alerts and returns false
      // to stop the submit.
      out
            .print( "if ( form." + passwordField.getName() + ".value != form." + confirmField.getName() + ".value )" );
      out.println( "{ alert(\"Input Error: Password fields don't match.\"); return false; }" );
   }

   @Override
   public String getCssClass()
   {
      return passwordField.getCssClass();
   }

   @Override
   public void setCssClass( String cssClass )
   {
      passwordField.setCssClass( cssClass );
      confirmField.setCssClass( cssClass );
   }

   @Override
   public boolean isLabeled()
   {
      return true;
   }

   @Override
   public boolean isVisible()
   {
      return passwordField.isVisible();
   }

   @Override
   public String validate()
   {
      // Only the primary field is checked here; the match between the two entries is checked only
      // by the generated script.
      return passwordField.validate();
   }

   @Override
   public String getDefaultValue()
   {
      return passwordField.getDefaultValue();
   }

   @Override
   public String getGeneralDefaultValue()
   {
      return passwordField.getGeneralDefaultValue();
   }

   @Override
   public String getEncodedHelpDoc()
   {
      return passwordField.getEncodedHelpDoc();
   }

   @Override
   public String getEncodedSubtext()
   {
      // Subtext is read from and written to the confirmation field, unlike the other getters,
      // which read the primary field.
      return confirmField.getEncodedSubtext();
   }

   @Override
   public String getName()
   {
      // Returns the primary field's suffixed name, not the name passed to setName; setName("pw")
      // makes this return pw1.
      return passwordField.getName();
   }

   @Override
   public String getOnChange()
   {
      return passwordField.getOnChange();
   }

   @Override
   public String getOnClick()
   {
      return passwordField.getOnClick();
   }

   @Override
   public void setOnChange( String onChange )
   {
      passwordField.setOnChange( onChange );
      confirmField.setOnChange( onChange );
   }

   @Override
   public void setOnClick( String onClick )
   {
      passwordField.setOnClick( onClick );
      confirmField.setOnClick( onClick );
   }

   @Override
   public String getTitle()
   {
      return passwordField.getTitle();
   }

   @Override
   public String getValue()
   {
      return passwordField.getValue();
   }

   @Override
   public void setDefaultValue( String defaultValue )
   {
      passwordField.setDefaultValue( defaultValue );
      confirmField.setDefaultValue( defaultValue );
   }

   @Override
   public void setGeneralDefaultValue( String defaultValue )
   {
      passwordField.setGeneralDefaultValue( defaultValue );
   }

   @Override
   public void setEncodedHelpDoc( String helpDoc )
   {
      passwordField.setEncodedHelpDoc( helpDoc );
   }

   @Override
   public void setEncodedSubtext( String subtext )
   {
      confirmField.setEncodedSubtext( subtext );
   }

   @Override
   public void setName( String name )
   {
      // Suffixes keep the two submitted names distinct; the validation script relies on these two
      // names.
      passwordField.setName( name + "1" );
      confirmField.setName( name + "2" );
   }

   @Override
   public void setTitle( String title )
   {
      passwordField.setTitle( title );
   }

   @Override
   public void setValue( String value )
   {
      passwordField.setValue( value );
      confirmField.setValue( value );
   }

   @Override
   public boolean isReadOnly()
   {
      return passwordField.isReadOnly();
   }

   @Override
   public void setReadOnly( boolean readOnly )
   {
      passwordField.setReadOnly( readOnly );
      confirmField.setReadOnly( readOnly );
   }

   @Override
   public InputStream getInputStream()
   {
      // Holds only text; setInputStream rejects any stream, so this is always null.
      return null;
   }

   @Override
   public void setInputStream( InputStream inputStream )
   {
      throw new UnsupportedOperationException( "Input stream only supported for file upload" );
   }

   @Override
   public boolean isMultipart()
   {
      return false;
   }

   @Override
   public String getEncodedInitializationScript()
   {
      // Empty; the inner fields' initialization scripts are not included.
      return "";
   }
}
