/*
 * Filter offering a fixed list of choices in a dropdown or combo box, where each choice knows the
 * SQL predicate it stands for. getFormInput builds the input once, with a blank select entry
 * first, and caches it. The selected item then drives isFilterSpecified, getSql and
 * getHumanReadableValue. getFormInput must run before those methods because they read the cached
 * input.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.form.InputCombo;
import com.welvitro.html.form.InputSelect;

import java.util.List;

public abstract class AbstractDbFilterChoices extends AbstractDbFilterSingleColumn
{
   private static final String SELECT_MESSAGE = "-- Select --";
   /**
    * Stays null until the first getFormInput call, then holds the same input for this filter's
    * lifetime.
    */
   private InputSelect input = null;

   /**
    * A view item for the choice. Implements IDropDownItem, adding the SQL producer for the dropdown
    * item.
    */

   protected static abstract class AbstractFilterChoice implements IDropDownItem
   {
      /**
       * @return the SQL for implementing this choice
       */
      public abstract String getSql(IDatabaseDialect dbmsDialect, Engine engine);

      public String getHelpText()
      {
         return null;
      }

   }

   /**
    * A basic filter choice that is a single string (like an SQL = test);
    */
   protected static class ConstantStringFilterChoice extends AbstractFilterChoice
   {
      private final IDbColumn column;
      private final String name;
      private final String value;

      public ConstantStringFilterChoice(IDbColumn column, String name, String value)
      {
         this.column = column;
         this.name = name;
         this.value = value;
      }

      public String getSql(IDatabaseDialect dialect, Engine engine)
      {
         // Builds column = 'value' through the dialect, so the quoting and string comparison
         // follow the database, roughly r.status = 'open'.
         return dialect.getStringComparisonExpression(
            this.column.getFieldSql(dialect), "=", dialect.getStringConstant(this.value));
      }

      public String getDisplayName()
      {
         return this.name;
      }

      public String getValue()
      {
         return this.value;
      }
   }

   protected abstract List<? extends AbstractFilterChoice> getDropDownItems(Engine engine);

   /**
    * By default, a filter uses a dropdown box. If this method is overridden to
    * return true, then a combo box (i.e., an input box/dropdown combination)
    * will be used instead.
    */
   protected boolean useComboBox()
   {
      return false;
   }

   public AbstractDbFilterChoices(IDbColumn column)
   {
      super(column);
   }

   public final InputSelect getFormInput(Engine engine)
   {
      // Later calls return the cached input, so items are loaded from getDropDownItems only once
      // and the engine argument is ignored after that.
      if (this.input == null)
      {
         this.input = useComboBox() ? new InputCombo() : new InputSelect();
         this.input.setName(this.getToken());
         this.input.setTitle(DataModelUtils.replaceCustomLabels(
            this.getTitle(), engine.getSystemGlobals()));
         this.input.setValueRequired(false);
         this.input.setHorizontalPadding(false);
         // The blank entry is a plain DropDownItem rather than an AbstractFilterChoice, so
         // selecting it makes getSelectedChoice return null and leaves the filter unset.
         this.input.addItem(new DropDownItem("", SELECT_MESSAGE));
         this.input.addItems(getDropDownItems(engine));
      }
      return this.input;
   }

   public String getSql(IDatabaseDialect dialect, Engine engine)
   {
      AbstractFilterChoice selectedItem = getSelectedChoice();
      // A null result means this filter adds no condition.
      if (selectedItem == null)
         return null;
      return selectedItem.getSql(dialect, engine);
   }

   public final boolean isFilterSpecified()
   {
      return (getSelectedChoice() != null);
   }

   @Override
   public String getHumanReadableValue(Engine engine)
   {
      final AbstractFilterChoice selectedItem = getSelectedChoice();
      // Needs a selected choice; callers check isFilterSpecified first because the blank entry has
      // no choice to name.
      return selectedItem.getDisplayName();
   }

   protected final AbstractFilterChoice getSelectedChoice()
   {
      // Reads the input built by getFormInput. The blank entry, or no selection at all, is not an
      // AbstractFilterChoice and yields null.
      IDropDownItem valueItem = this.input.getValueItem();
      if (valueItem instanceof AbstractFilterChoice)
         return (AbstractFilterChoice)valueItem;
      else
         return null;
   }

}
