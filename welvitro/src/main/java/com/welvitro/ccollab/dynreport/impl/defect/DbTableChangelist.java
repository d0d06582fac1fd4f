/*
 * Describes the changelist table for defect reports under alias "chglst", with its name normalized
 * by the dialect. It is joined with chglst.changelist_id = version.version_changelistid, and since
 * that condition names the version alias, getDependants returns the version table singleton.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

final class DbTableChangelist implements IDbTable {
  public static final IDbTable SINGLETON = new DbTableChangelist();

  private DbTableChangelist() {
  }

  public Collection<IDbTable> getDependants() {
    return Collections.singleton(DbTableVersion.SINGLETON);
  }

  public String getAlias() {
    return "chglst";
  }

  public boolean isSubquery() {
    return false;
  }

  public String getTableSql(IDatabaseDialect dialect) {
    return dialect.getNormalizedTableName("changelist");
  }

  public String getTableJoinSql(IDatabaseDialect dialect) {
    return getAlias() + ".changelist_id = " + DbTableVersion.SINGLETON.getAlias() + ".version_changelistid";
  }
}
