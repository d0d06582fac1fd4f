/*
 * Describes the defect table, the root that the other defect-report tables join against. Its alias
 * "d" appears in their join conditions, it lists no dependants, and both its table SQL and its
 * join SQL are null.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

public final class DbTableDefect implements IDbTable {
  public static final IDbTable SINGLETON = new DbTableDefect();

  private DbTableDefect() {
  }

  public Collection<IDbTable> getDependants() {
    return Collections.emptySet();
  }

  public String getAlias() {
    return "d";
  }

  public boolean isSubquery() {
    return false;
  }

  public String getTableSql(IDatabaseDialect dialect) {
    return null;
  }

  public String getTableJoinSql(IDatabaseDialect dialect) {
    return null;
  }
}
