/*
 * Builds a chain of LEFT JOINs from the review alias r through review-changelist links,
 * changelists and file versions to file metrics, dropping metrics rows for binary, image and
 * spreadsheet paths and for versions whose local type is U. Unlike the other tables here, it has
 * no separate join condition: getFullTableJoin returns the whole join text, and getTableSql
 * returns that same text.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.google.common.base.Splitter;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.webclient.utils.string.StringUtils;
import com.welvitro.database.IDatabaseDialect;

import java.util.Collection;
import java.util.Collections;

/**
 * Singleton for the joins that bring in the files and file metrics of a review,
 * leaving out binary, image and spreadsheet files.
 */
public final class DbTableFileSummary implements IDbTable {
  public static final IDbTable SINGLETON = new DbTableFileSummary();

  private DbTableFileSummary() {
  }

  @Override
  public Collection<IDbTable> getDependants() {
    return Collections.emptySet();
  }

  @Override
  public String getAlias() {
    return "file_summary";
  }

  /**
   * @return true, since we're joining on this table, this table will not be listed in the from
   * statement.
   */
  @Override
  public boolean isSubquery() {
    return true;
  }

  /**
   * Appends one NOT LIKE clause per comma-separated pattern, skipping blanks; single quotes are
   * doubled and * becomes the SQL % wildcard, so *.png yields AND v.version_filepath NOT LIKE
   * '%.png'.
   */
  private void updateFilePathIgnoreBuilder(String filePatterns,
          StringBuilder filePathIgnoreBuilder) {
    Splitter.on(",").trimResults().split(filePatterns).forEach(ext -> {
      if (StringUtils.isNotEmpty(ext)) {
        filePathIgnoreBuilder.append(" AND v.version_filepath NOT LIKE '");
        filePathIgnoreBuilder.append(ext.replace("'", "''").replace("*", "%"));
        filePathIgnoreBuilder.append("' ");
      }
    });
  }

  @Override
  public String getTableSql(IDatabaseDialect dialect) {
    String versionTable = dialect.getNormalizedTableName("version");
    String changelistTable = dialect.getNormalizedTableName("changelist");
    String changelistFieldTable = dialect.getNormalizedTableNameForFields("changelist");
    String fileMetricsTable = dialect.getNormalizedTableName("filemetrics");
    String jrcTable = dialect.getNormalizedTableName("joinreviewchangelist");
    String jrcFieldTable = dialect.getNormalizedTableNameForFields("joinreviewchangelist");

    // Patterns are read from the system globals on every call rather than cached.
    SystemGlobals systemGlobals = CollabReusable.getEngine(null).getSystemGlobals();
    StringBuilder filePathIgnoreBuilder = new StringBuilder();
    updateFilePathIgnoreBuilder(systemGlobals.getBinaryFilePatterns(), filePathIgnoreBuilder);
    updateFilePathIgnoreBuilder(systemGlobals.getImageFilePatterns(), filePathIgnoreBuilder);
    // Extensions are turned into patterns of the form %.ext; an extension list of a and b gives
    // %.a,%.b.
    updateFilePathIgnoreBuilder(
            "%." + String.join(",%.", SpreadsheetProvider.SUPPORTED_EXTENSIONS),
            filePathIgnoreBuilder);
    // Appended last, so it also sits inside the metrics join condition.
    filePathIgnoreBuilder.append(" AND v.version_localtype <> 'U' ");

    // The exclusions sit in the ON clause of the final LEFT JOIN, so excluded files keep their
    // review, changelist and version rows and only get null metrics instead of being removed.
    StringBuilder sql = new StringBuilder(" LEFT JOIN ")
            .append(jrcTable).append(" jrc ON (jrc.")
            .append(jrcFieldTable).append("_reviewid = r.review_id) ")
            .append(" LEFT JOIN ").append(changelistTable).append(" chg ON (chg.")
            .append(changelistFieldTable).append("_id = jrc.")
            .append(jrcFieldTable).append("_changelistid) ")
            .append(" LEFT JOIN ").append(versionTable).append(" v ON (v.version_changelistid = chg.")
            .append(changelistFieldTable).append("_id) ")
            .append(" LEFT JOIN ").append(fileMetricsTable).append(" metrics ON (metrics.filemetrics_versionid = v.version_id ")
            .append(filePathIgnoreBuilder.toString()).append(" ) ");

    return sql.toString();
  }

  @Override
  public String getTableJoinSql(IDatabaseDialect dialect) {
    return null;
  }

  @Override
  public String getFullTableJoin(IDatabaseDialect dialect) {
    return getTableSql(dialect);
  }
}
