/*
 * Describes the file version table under alias "version", joined straight to the defect with
 * version.version_id = d.defect_versionid. The changelist table's join names this alias, so
 * version sits between the defect and changelist tables, and its own dependant set is empty.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

final class DbTableVersion implements IDbTable {
  public static final IDbTable SINGLETON = new DbTableVersion();

  private DbTableVersion() {
  }

  public Collection<IDbTable> getDependants() {
    return Collections.emptySet();
  }

  public String getAlias() {
    return "version";
  }

  public boolean isSubquery() {
    return false;
  }

  public String getTableSql(IDatabaseDialect dialect) {
    return dialect.getNormalizedTableName("version");
  }

  public String getTableJoinSql(IDatabaseDialect dialect) {
    return getAlias() + ".version_id = " + DbTableDefect.SINGLETON.getAlias() + ".defect_versionid";
  }
}
