/*
 * Renders a choice among drop-down items as radio buttons sharing the input's name, or as the
 * chosen item's plain text when read-only. printFormElement works out which item to check and
 * passes it to the inherited printItems, and printItem is overridden here to write each button
 * with its label and optional help text. Validation settles an empty value here and defers any
 * other value to InputSelect.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputRadioSelect<I extends IDropDownItem> extends InputSelect<I>
{

   @Override
   public void applyXmlAttributes( Properties attributes )
   {
      // Stores the display name of the current item, not its key, as the value attribute; nothing
      // is set when no item matches.
      I selectedItem = getValueItem();
      if (selectedItem != null)
         attributes.setProperty( "value", getDisplayName( selectedItem ) );
   }

   @Override
   public String validateImpl( )
   {
      String key = getValue();
      // An empty or null key is settled before the superclass runs; with value "" and no value
      // required this returns null.
      if ( StringUtils.isEmpty( key ) ) {
         if ( this.isValueRequired() )
            return "you must select an option to continue";
         else 
            return null;
      }
      String problem = super.validateImpl();
      if (problem != null) {
         return problem;
      }

      return null;
   }

   @Override
   public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
   {
      I selected = null;

      if ( selected == null )
      {
         // Fallback order: the current value's item, then the default item, then an item whose
         // display name equals the default value string.
         selected = this.getValueItem();
      }
      if ( selected == null )
      {
         selected = getDefaultValueItem();
      }
      if ( selected == null && StringUtils.isNotEmpty( getDefaultValue() ) )
      {
         selected = getItemByDisplayName( this.getDefaultValue() );
      }

      if ( isReadOnly() )
      {
         // Read-only mode prints no inputs, only the chosen item's name; if no item was found,
         // nothing is printed.
         if ( selected != null )
         {
            out.print( "<div class=\"PromptTableText\">");
            out.print( ESAPI.encoder().encodeForHTML( getDisplayName( selected ) ) );
            out.println("</div>");
         }
      }
      else {
         printItems(out, selected);
      }
   }

   protected String additionalCssClass() {
      // The wrapper div and the radio input share this class: the configured CSS class, or radio
      // when none is set.
      String cssClass = getCssClass();
      if(null == cssClass) {
         return "radio";  
      }else {
         return cssClass;
      }
   }
   
   @Override
   protected void printItem( HtmlWriter out, IDropDownItem item, boolean selected ) throws IOException {
      // The item value is HTML-encoded into both ids; with name product and value x the input id
      // is input-product-x.
      out.print( "<div id=\"div-product-" + ESAPI.encoder().encodeForHTML( item.getValue() ) + "\" class=\""+additionalCssClass()+"\">" );
      out.print( "<input type=\"radio\" value=\"" + ESAPI.encoder().encodeForHTML( item.getValue() ) + "\"" ); 
      out.print( " class=\""+additionalCssClass()+"\" name=\"" + getName() + "\" id=\"input-" + getName() + "-" + ESAPI.encoder().encodeForHTML( item.getValue() ) + "\"" ); 
      if ( selected )
      {
         out.print( " checked" ); 
      }
      // Each handler attribute is written only when its string is non-empty; length() is called on
      // it, so it must not be null.
      if ( getOnClick().length() > 0 )
      {
         out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
      }
      if ( getOnChange().length() > 0 )
      {
         out.print( " onChange=\"" + HtmlWriter.quotedEncode( getOnChange() ) + "\"" );
      }
      if(getOnFocus().length() > 0 )
         out.print( " onFocus=\"" + HtmlWriter.quotedEncode( getOnFocus() ) + "\"" );
      if(getSelectStyle(out) != null )
         out.print( " style=\"" + getSelectStyle(out) + "\"" );
      if (isDisabled())
      {
         out.print(" disabled=\"true\"");
      }
      out.println( "/>" );      
      out.print(ESAPI.encoder().encodeForHTML(getDisplayName(item)));//Display the item to the right of the radio button
      if(haveHorizontalPadding()) {
         out.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      }
      // Help text follows the label only when explanations are turned on.
      if ( getShowExplain() )
      {
         out.println(ESAPI.encoder().encodeForHTML(item.getHelpText())); //Show the item's help text
      }
      out.println( "</div>" );
   }

}
