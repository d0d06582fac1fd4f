package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.owasp.esapi.ESAPI;

/**
 * A form input that selects multiple items from a list and displays them in a 
 * single select block.
 * Two example single select blocks are shown -- current users/available users.  The user selects items
 * with mouse pointer (possibly using shift or ctrl) then clicks an '>' button to transfer the
 * items to the other select.  For example, the user clicks '>' to add items to the current users adjacent
 * to the selected items in the available users.  A '>>' button is available to add all available
 * items.
 */
public class InputMultiSelectTwoPanel<I extends IDropDownItem> extends InputMultiSelect<I>
{
   /**
    * Emitted into the inline style as "height:150" with no unit.
    */
   protected static final int DEFAULT_HEIGHT = 150;

   /**
    * The plural label to use for items, this will be embedded in the header of the 
    * user interface.  
    */
   private final String pluralItemLabel;
   private boolean showAvailableFilter = false;
   private boolean showHideDisabledFilter = false;

   /**
    * @param pluralItemLabel The plural label to use for items, this will be embedded in
    * the header of the user interface.  
    */
   public InputMultiSelectTwoPanel( String pluralItemLabel )
   {
      this.pluralItemLabel = pluralItemLabel;
   }

   /**
    * Indicate whether to show a filter for the available items - the
    * available items will show items that match a regular expression.
    */
   public void setShowAvailableFilter( boolean show )
   {
      showAvailableFilter = show;
   }

   /**
    * Indicate whether to allow the option to hide disabled items.
    * Requires the available filter. Disabled items are indicated by
    * " [disabled]" at the end of the item name.  Display items must
    * follow this convention to ensure correct behavior of this filter.
    */
   public void setShowHideDisabledfilter( boolean show )
   {
      showHideDisabledFilter = show;
   }

   /**
    * Client script that turns the whole widget on or off. Disabling sets all four move buttons
    * off. Enabling re-runs the update function instead, so each button again follows the current
    * selection. That function only exists once the initialization script has run.
    */
   public String getEncodedDisableScript( boolean disabled )
   {
      StringBuilder script = new StringBuilder();
      script.append("Ext.getDom('").append( getName() ).append("').disabled = ").append( disabled ).append(';');
      script.append("Ext.getDom('").append( getAvailableItemsSelectId() ).append("')").append(".disabled = ").append( disabled ).append(';');
      // The filter box and the hide-disabled checkbox are printed only under these same flags, so
      // their ids exist only then.
      if (showAvailableFilter) {
         script.append("Ext.getDom('").append( getAvailableItemsFilterId() ).append("')").append(".disabled = ").append( disabled ).append(';');
         if (showHideDisabledFilter) {
            script.append("Ext.getDom('").append( getHideDisabledFilterId() ).append("')").append(".disabled = ").append( disabled ).append(';');
         }
      }
      if (disabled) {
         for (String buttonId : getButtonIds()) {
            script.append("Ext.getDom('").append( buttonId ).append("')").append(".disabled = ").append( disabled ).append(';');
         }
      } else {
         script.append(getUpdateButtonsFunction()).append("();");
         
      }
      return script.toString();
   }

   @Override
   public String getEncodedInitializationScript()
   {
      StringBuilder script = new StringBuilder();

      // Comparator method and associated vars used for keeping sort order
      script.append("document.").append( getOptionComparatorMethodName() ).append(" = function(a,b) {\n")
                .append("   var aId = parseInt(a.id.substring(").append( getOptionIdPrefix().length() ).append("));\n")
                .append("   var bId = parseInt(b.id.substring(").append( getOptionIdPrefix().length() ).append("));\n")
                .append("   return aId - bId;\n")
                .append("}\n;");

      // Add and Remove are enabled only when the source list has a selected option. Add All and
      // Remove All are enabled only when the source list is non-empty.
      script.append( getUpdateButtonsFunction() ).append(" = function() {\n")
                .append("   var available = Ext.getDom('").append( getAvailableItemsSelectId() ).append("');\n")
                .append("   var current = Ext.getDom('").append( getCurrentItemsSelectId() ).append("');\n")
                .append( "\n" )
                .append("   var singleButtonDisabled = function(select) {\n")
                .append("      var i;\n")
                .append("      for (i=0;i<select.length;i++)\n")
                .append("         if (select.options[i].selected)\n")
                .append("            return false;\n")
                .append("      return true;\n")
                .append("      };\n")
                .append("   Ext.getDom('").append( getAddButtonId() ).append("').disabled = singleButtonDisabled(available);\n")
                .append("   Ext.getDom('").append( getRemoveButtonId() ).append("').disabled = singleButtonDisabled(current);\n")
                .append("   var multiButtonDisabled = function(select) {\n")
                .append("      return select.length == 0;\n")
                .append("      };\n")
                .append("   Ext.getDom('").append( getAddAllButtonId() ).append("').disabled = multiButtonDisabled(available);\n")
                .append("   Ext.getDom('").append( getRemoveAllButtonId() ).append("').disabled = multiButtonDisabled(current);\n")
                .append("};\n");

      // In read-only mode the buttons are printed disabled, and running the update here would
      // re-enable them.
      if (!isReadOnly()) {
         script.append( getUpdateButtonsFunction() ).append("();\n");
      }

      // Make both select inputs the same width based on the larger one
      script.append("var availableWidth = Ext.fly( '").append( getAvailableItemsSelectId() ).append("').getWidth();\n");
      script.append("var selectedWidth = Ext.fly( '").append( getCurrentItemsSelectId() ).append("').getWidth();\n");
      // Both lists get the wider of the two widths, with a floor of 100 px. The filter box reuses
      // w further down, so this must come first.
      script.append("var w = Math.max( 100, Math.max( availableWidth, selectedWidth ) );\n");
      script.append("Ext.fly( '").append( getAvailableItemsSelectId() ).append("').setWidth(w);\n");
      script.append("Ext.fly( '").append( getCurrentItemsSelectId() ).append("').setWidth(w);\n");

      // Without the filter, no update-available-items function is defined. printMoveButtonRow only
      // calls it when showAvailableFilter is set, so the two checks must stay in step.
      if (!showAvailableFilter) {
         return script.toString();
      }
      
      // The filter returns true for options to hide. The filter text is matched as a
      // case-insensitive regular expression. Empty text or the placeholder text means no text
      // filtering.
      script.append( getUpdateAvailableItemsFunction() ).append(" = function() {\n")
                .append("   var filter = function(option) {\n");
      // The checkbox element exists only when showHideDisabledFilter is set.
      if (showHideDisabledFilter) {
         script.append("      var checked = Ext.getDom('").append( getHideDisabledFilterId() ).append("').checked;\n");
      } else {
         script.append("      var checked = false;\n");
      }
      // The '<Type to filter>' literal must stay identical to emptyText below, or the placeholder
      // would itself be used as a pattern.
      script.append("      var filterText = Ext.fly('").append( getAvailableItemsFilterId() ).append("').getValue();\n")
                .append("      var filtered = filterText && filterText != '<Type to filter>' && option.text.search(new RegExp(filterText, \"i\"),'i') == -1;\n")
                .append("      if (!checked)\n")
                .append("         return filtered;\n")
                .append("      else\n")
                .append("         return filtered || option.text.search(/\\[disabled\\]$/) >= 0;\n")
                .append("   };\n")
                .append("   var available = Ext.fly('").append( getAvailableItemsSelectId() ).append("').dom;\n")
                .append("   filterSelect(available, filter, document.").append( getFilteredItemsVariable() ).append(",document.").append( getOptionComparatorMethodName() ).append(");\n")
                .append("   ").append( getUpdateButtonsFunction() ).append("();\n")
                .append("}\n");

      // This array stores the items that are currently hidden by the filter
      script.append("document.").append( getFilteredItemsVariable() ).append(" = [];\n");

      // Re-filters the available list on every keyup.
      script.append("new Ext.form.TextField({\n")
                .append("   applyTo: '").append( getAvailableItemsFilterId() ).append("',\n")
                .append("   emptyText: '<Type to filter>',\n")
                .append("   enableKeyEvents: true,\n")
                .append("   listeners: {\n")
                .append("      'keyup': ").append( getUpdateAvailableItemsFunction() ).append("\n")
                .append("   }\n")
                .append("});");

      // The available list is shortened by the filter controls' heights so both columns end level.
      // The current list's id is getName().
      script.append("Ext.get('").append( getAvailableItemsSelectId() ).append("')\n")
                .append("   .setHeight(\n")
                .append("      Ext.get('").append( getName() ).append("').getHeight()\n")
                .append("      -\n")
                .append("      Ext.get('").append( getAvailableItemsFilterId() ).append("').getHeight()\n");
      if (showHideDisabledFilter) {
         script.append("      -\n")
               .append("      Ext.get('").append( getHideDisabledFilterId() ).append("').getHeight()\n");
      }
      script.append("   );\n");
      script.append("Ext.fly('").append( getAvailableItemsFilterId() ).append("').setWidth(w);\n");

      // Disable the available items filter if the multi-input is disabled
      script.append("Ext.getDom('").append( getAvailableItemsFilterId() ).append("').disabled = ").append( isReadOnly() ).append(";\n");


      return script.toString();
   }

  /**
   * See {@link FormInput} for a detailed description.
   */
   @Override
   public void printValidationJavascript( HtmlWriter out ) throws IOException
   {
      // Select all of the options in the select element so that all form fields will be submitted.
      out.println("var select = form['"+ getName() +"'];");
      // Only the current list has a name attribute, so only its selected options are submitted and
      // the available list never is.
      out.println("for (var i=0; i< select.options.length; i++)");
      out.println("   select.options[i].selected = true;");
   }

   @Override
   public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
   {
      out.println( "<table class=\"Layout x-multi-select\">" );
      out.println( "<tr>" );
      out.println( "<td>Available " + pluralItemLabel + "</td><td>&nbsp;</td><td>Current " + pluralItemLabel + "</td>" );
      out.println( "</tr>" );
      out.println( "<tr>" );
      out.println( "<td>" );
      printAvailableItems( out );
      out.println( "</td>" );
      out.println( "<td>" );
      printButtons( out );
      out.println( "</td>" );
      out.println( "<td>" );
      printCurrentItems( out );
      out.println( "</td>" );
      out.println( "</tr>" );
      out.println( "</table>" );
   }

   /**
    * All element ids derive from getName(). For example, "users" gives "users_add" and
    * "users_available_filter".
    */
   private final String getAddButtonId()
   {
      return getName() + "_add";
   }
   
   private final String getAddAllButtonId()
   {
      return getName() + "_addAll";
   }
   
   private final String getRemoveButtonId()
   {
      return getName() + "_remove";
   }
   
   private final String getRemoveAllButtonId()
   {
      return getName() + "_removeAll";
   }

   /**
    * Used only to disable every button at once, so the order does not matter.
    */
   private final List<String> getButtonIds() {
      return Arrays.asList( getAddButtonId(), getAddAllButtonId(), getRemoveButtonId(), getRemoveAllButtonId() );
   }

   private final String getUpdateButtonsFunction()
   {
      // getName() becomes part of global JavaScript identifiers here and below. It must therefore
      // hold only characters valid in an identifier.
      return "update" + getName() + "ButtonEnablement";
   }

   private final String getUpdateAvailableItemsFunction()
   {
      return "update" + getName() + "AvailableItems";
   }

   private final String getFilteredItemsVariable()
   {
      return getName() + "FilteredItems";
   }

   /**
    * Option ids are this prefix plus the item's index in getItems(). For example, "users" gives
    * "usersOption12". The comparator strips the prefix by its length (11 here) to recover 12 and
    * restore the original order.
    */
   private final String getOptionIdPrefix()
   {
      return getName() + "Option";
   }

   private final String getOptionComparatorMethodName()
   {
      return getName() + "OptionComparator";
   }

   /**
    * The current list uses the bare name, since it is the field that is submitted.
    */
   private final String getCurrentItemsSelectId()
   {
      return getName();
   }
   
   private final String getAvailableItemsSelectId()
   {
      return getName() + "_available";
   }

   private final String getAvailableItemsFilterId()
   {
      return getAvailableItemsSelectId() + "_filter";
   }

   private final String getHideDisabledFilterId()
   {
      return getAvailableItemsSelectId() + "_disabled_filter";
   }

   /**
    * Print the select element with all of the selectable (ie available) items
    * @param out Where to write the output HTML
    * @throws IOException if there is a problem writing HTML
    */
   protected void printAvailableItems ( HtmlWriter out ) throws IOException
   {
      if (showAvailableFilter) {
         out.println("<input id='" + getAvailableItemsFilterId() + "' type='text'></input><br>");
         if (showHideDisabledFilter) {
            out.println("<input id='" + getHideDisabledFilterId() + "' type='checkbox' onChange='" + getUpdateAvailableItemsFunction() + "();'>Hide Disabled " + pluralItemLabel + "</input><br>");
         }
      }
      //All availableItems are simply other items in the original list that aren't currently selected
      List<I> availableItems = new ArrayList<I>( getItems() );
      // removeAll drops every item equal to any selected item, including duplicates.
      availableItems.removeAll( getSelectedItems() );

      out.print("<select class=\"x-form-field\" id=\"" + getAvailableItemsSelectId() + "\"");
      out.print(" multiple");
      if (isReadOnly())
      {
         out.print(" disabled");
      }
      out.print(" style=\"height:" + DEFAULT_HEIGHT + "\"");
      out.print(" onChange=\"" + getUpdateButtonsFunction() + "();\"");
      out.println(">");

      printOptions(out, availableItems);

      out.print("</select>");
   }

  /**
   * Print the select element with all of the current selected items
   * @param out Where to write the output HTML
   * @throws IOException if there is a problem writing HTML
   */
   private void printCurrentItems( HtmlWriter out ) throws IOException
   {
      //All currentItems are simply other items in the original list that are currently selected
      List<I> currentItems = new ArrayList<I>( getItems() );
      // retainAll keeps the order of getItems(), not the order of selection.
      currentItems.retainAll( getSelectedItems() );
   
      out.print("<select class=\"x-form-field\" id=\"" + getName() + "\" name=\"" + getName() + "\"");
      out.print(" multiple");
      if (isReadOnly())
      {
         out.print(" disabled");
      }
      out.print(" style=\"height:" + DEFAULT_HEIGHT + "\"");
      out.print(" onChange=\"" + getUpdateButtonsFunction() + "();\"");
      out.println(">");

      printOptions(out, currentItems);

      out.print("</select>");
   }

   private void printOptions(HtmlWriter out, List<I> items) throws IOException
   {
      for (I item : items)
      {
         // indexOf returns the first equal item, so equal items share an id and sort index.
         String id = getOptionIdPrefix() + getItems().indexOf(item);

         // Print the option element with the item value as the value attribute and the display name as the text
         out.print("<option id=\"" + id + "\" value=\"" + ESAPI.encoder().encodeForHTML( item.getValue() ) + "\">");
         out.print(ESAPI.encoder().encodeForHTML(getDisplayName(item)));
         out.println("</option>");
      }
   }

   /**
    * Prints all of the arrow buttons between the two select lists to the provided output 
    * @param out Where to write the output HTML
    * @throws IOException if there is a problem writing HTML
    */
   private void printButtons( HtmlWriter out ) throws IOException
   {
      String current = getCurrentItemsSelectId();
      String available = getAvailableItemsSelectId();

      out.println("<table class=\"Layout\">");
      // Each row's from and to are swapped for the remove buttons.
      printMoveButtonRow(out, getAddButtonId(), "Add >", available, current, false);
      printMoveButtonRow(out, getAddAllButtonId(), "Add All >>", available, current, true);

      out.println("<tr><td>&nbsp;</td></tr>");
      printMoveButtonRow(out, getRemoveButtonId(), "< Remove", current, available, false);
      printMoveButtonRow(out, getRemoveAllButtonId(), "<< Remove All", current, available, true);

      out.println("</table>");
   }

   private void printMoveButtonRow( 
         HtmlWriter out, 
         String name, 
         String label, 
         String from, 
         String to,
         boolean moveAll) throws IOException
   {
      out.println("<tr><td><div class=\"buttonContainer\">");

      out.print("<input class=\"Button\" type=\"button\" style=\"width:100%;\" id=\"" + name + "\"" );
      if (isReadOnly()) 
      {
         out.print(" disabled");
      }
      out.print(" onClick=\"");
      out.print("moveSelectOptions('" + from + "', '" + to + "', " + Boolean.toString(moveAll) + ", document." + getOptionComparatorMethodName() + ");");
      // The filter re-runs after a move so options moved back into the available list are hidden
      // if they don't match. The button update comes last so it sees the final state of both
      // lists.
      if ( showAvailableFilter ) 
      {
         out.print( getUpdateAvailableItemsFunction() + "();" );
      }
      out.print( getUpdateButtonsFunction() + "();" );
      out.print("\"");
      out.println(" value=\"" + ESAPI.encoder().encodeForHTML( label ) + "\" \\>");
      out.println("</div></td></tr>");
   }

   @Override
   protected int getSelectTagHeight()
   {
      // The height is never below 10.
      return Math.max( super.getSelectTagHeight(), 10 );
   }


}
