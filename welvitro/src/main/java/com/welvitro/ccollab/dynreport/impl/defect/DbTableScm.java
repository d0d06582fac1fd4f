/*
 * Describes the SCM table under alias "scm", joined through the changelist table with scm.scm_id =
 * chglst.changelist_scmid. Because that condition names the changelist alias, getDependants
 * returns the changelist singleton, whose own dependant is in turn the version table.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

final class DbTableScm implements IDbTable {
  public static final IDbTable SINGLETON = new DbTableScm();

  private DbTableScm() {
  }

  public Collection<IDbTable> getDependants() {
    return Collections.singleton(DbTableChangelist.SINGLETON);
  }

  public String getAlias() {
    return "scm";
  }

  public boolean isSubquery() {
    return false;
  }

  public String getTableSql(IDatabaseDialect dialect) {
    return dialect.getNormalizedTableName("scm");
  }

  public String getTableJoinSql(IDatabaseDialect dialect) {
    return getAlias() + ".scm_id = " + DbTableChangelist.SINGLETON.getAlias() + ".changelist_scmid";
  }
}
