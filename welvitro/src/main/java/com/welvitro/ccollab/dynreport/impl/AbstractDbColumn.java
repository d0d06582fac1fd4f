/*
 * Base for report columns that holds a token, a group and a single table. getTables returns only
 * that table, postProcess returns data unchanged, and a mutable visible flag starts out true.
 * Subclasses supply the data column and the field SQL.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbTable;

import java.util.Collection;
import java.util.Collections;

public abstract class AbstractDbColumn implements IDbColumn
{
   private final String token;
   private final String group;
   private final IDbTable dbTable;

   public AbstractDbColumn(String token, String group, IDbTable dbTable)
   {
      this.token = token;
      this.dbTable = dbTable;
      this.group = group;
   }

   @Override
   public final String getToken()
   {
      return this.token;
   }

   @Override
   public final String getGroup()
   {
      return this.group;
   }

   public final IDbTable getTable()
   {
      return this.dbTable;
   }

   @Override
   public Collection<? extends IDbTable> getTables()
   {
      // An immutable one-element collection, so callers cannot add tables to it.
      return Collections.singleton(getTable());
   }

   @Override
   public Object postProcess(Object data)
   {
      return data;
   }

   @Override
   public boolean isVisible()
   {
      return visible;
   }

   @Override
   public void setVisible(boolean isVisible)
   {
      this.visible = isVisible;
   }

   /**
    * Starts as true, so a new column is shown until setVisible(false) is called.
    */
   private boolean visible = true;
}
