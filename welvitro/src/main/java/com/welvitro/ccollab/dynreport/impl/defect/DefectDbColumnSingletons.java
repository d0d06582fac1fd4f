/*
 * Holds the column catalogue for defect reports. Each column pairs a token, a group label and a
 * table singleton with a display column and a SQL field expression built from that table's alias,
 * so the table chosen fixes which join conditions the expression depends on. Location columns
 * reach the version, changelist and SCM tables through the chain d, version, chglst, scm. Review
 * columns use dReview, the group title uses table g joined from dReview, and creator columns use a
 * user table aliased dCreat. getAllColumns picks the columns for one engine, adding some only when
 * product features or system settings allow.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.dynreport.DynReportUtils;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewCreationDate;
import com.welvitro.ccollab.dynreport.impl.DbColumnReviewGroupTitle;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserFullName;
import com.welvitro.ccollab.dynreport.impl.DbColumnUserLogin;
import com.welvitro.ccollab.dynreport.impl.DbTableUser;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewCompletionDate;
import com.welvitro.ccollab.dynreport.impl.review.DbColumnReviewId;
import com.welvitro.ccollab.dynreport.impl.review.DbTableActivitySummary;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnDefectId;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.DateFormats;
import com.welvitro.util.commons.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DefectDbColumnSingletons {

  /**
   * Passed to both creator user columns as their title prefix.
   */
  private static final String DEFECT_CREATOR_TITLE_PREFIX = "Creator ";

  /**
   * Group labels under which the columns are listed; GROUP_DEFECT_REVIEW is also used by
   * DefectDbColumnReviewIdSecret.
   */
  public static final String GROUP_DEFECT = "Defect";
  public static final String GROUP_DEFECT_CREATOR = "Defect Creator";
  public static final String GROUP_DEFECT_LOCATION = "Defect Location";
  public static final String GROUP_DEFECT_REVIEW = "Defect Review";

  /**
   * Defect key d.defect_id, read from the root defect table, which itself supplies no join SQL.
   */
  public static final IDbColumn DEFECT_ID = new AbstractDbColumn("defectId", DefectDbColumnSingletons.GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnDefectId("{Defect} ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".defect_id";
    }
  };

  /**
   * Defect creation time, shown as a date-time with time zone name in the DynReportUtils reporting
   * time zone.
   */
  public static final IDbColumn DEFECT_CREATION_DATE = new AbstractDbColumn("defectCreatedOn", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnDateTime("Created", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".defect_createdon";
    }
  };

  /**
   * User table for the defect's creator under alias "dCreat". The alias is written both as the
   * constructor argument and inside the join text d.defect_userid = dCreat.user_id, so renaming it
   * means changing both. It must stay declared before the creator columns that use it: Java
   * rejects a simple-name forward reference in a static initializer, and a qualified one would
   * read null.
   */
  public static final IDbTable SINGLETON_DEFECT_CREATOR = new DbTableUser("dCreat", DbTableDefect.SINGLETON.getAlias() + ".defect_userid = dCreat.user_id");

  /**
   * Creator login and full name are both read from dCreat and grouped under Defect Creator.
   */
  public static final IDbColumn DEFECT_CREATOR_LOGIN = new DbColumnUserLogin("defectCreator", GROUP_DEFECT_CREATOR, SINGLETON_DEFECT_CREATOR, DEFECT_CREATOR_TITLE_PREFIX);

  public static final IDbColumn DEFECT_CREATOR_FULL_NAME = new DbColumnUserFullName("defectCreator", GROUP_DEFECT_CREATOR, SINGLETON_DEFECT_CREATOR, DEFECT_CREATOR_TITLE_PREFIX);

  /**
   * Defect state stored in d.defect_state; postProcess turns the stored value into a readable
   * state name.
   */
  public static final IDbColumn DEFECT_STATE = new AbstractDbColumn("defectState", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("State");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".defect_state";
    }

    // Only a value exactly one character long is decoded: that character is looked up with
    // Defect.getState and the state's name is returned. A value of any other length, including an
    // empty string, comes back as its string form unchanged.
    @Override
    public Object postProcess(Object data) {
      final String asString = ObjectUtils.toString(data, "");
      if (asString.length() == 1) {
        final Character stateChar = asString.charAt(0);
        final DefectState state = Defect.getState(stateChar);
        return state.getName();
      }
      return asString;
    }
  };

  public static final IDbColumn DEFECT_LOCATOR_TYPE = new AbstractDbColumn("defectLocatorType", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("LocatorType");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".defect_locatortype";
    }

    // Decoded like the state: a one-character value is mapped through LocatorType.getFromCode to
    // its display name, and a value of any other length is returned as a string.
    @Override
    public Object postProcess(Object data) {
      final String asString = ObjectUtils.toString(data, "");
      if (asString.length() == 1) {
        final Character stateChar = asString.charAt(0);
        final LocatorType locatorType = LocatorType.getFromCode(stateChar);
        return locatorType.getDisplayName();
      }
      return asString;
    }
  };

  /**
   * File path of the version the defect is attached to. Its SQL refers to alias version, whose
   * join to d is version.version_id = d.defect_versionid.
   */
  public static final IDbColumn DEFECT_FILE = new AbstractDbColumn("defectFile", GROUP_DEFECT_LOCATION, DbTableVersion.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnPath("File");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".version_filepath";
    }
  };

  public static final IDbColumn DEFECT_FILE_VERSION = new AbstractDbColumn("defectFileVersion", GROUP_DEFECT_LOCATION, DbTableVersion.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("File Version");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".version_scmversionname";
    }
  };

  /**
   * Changelist columns read from chglst, which is two joins from the defect: chglst to version on
   * the changelist id, then version to d. The ID shown is changelist_scmidentifier, not the
   * changelist_id key used in the join.
   */
  public static final IDbColumn DEFECT_FILE_CHANGELIST_ID = new AbstractDbColumn("defectChangeId", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("Changelist ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".changelist_scmidentifier";
    }
  };

  public static final IDbColumn DEFECT_FILE_CHANGELIST_DATE = new AbstractDbColumn("defectChangeDate", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnDateTime("Changelist Date", DynReportUtils.REPORTING_TIMEZONE, DateFormats.DATETIME_WITH_TZ_NAME);
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".changelist_date";
    }
  };

  public static final IDbColumn DEFECT_FILE_CHANGELIST_AUTHOR = new AbstractDbColumn("defectChangeAuthor", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("Changelist Author");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".changelist_author";
    }
  };

  public static final IDbColumn DEFECT_FILE_CHANGELIST_COMMENT = new AbstractDbColumn("defectChangeComment", GROUP_DEFECT_LOCATION, DbTableChangelist.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("Changelist Comment");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".changelist_comment";
    }
  };

  /**
   * SCM provider from the end of the chain: scm.scm_id = chglst.changelist_scmid,
   * chglst.changelist_id = version.version_changelistid, version.version_id = d.defect_versionid.
   */
  public static final IDbColumn DEFECT_FILE_SCM_PROVIDER = new AbstractDbColumn("defectScmProvider", GROUP_DEFECT_LOCATION, DbTableScm.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("SCM Type");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".scm_provider";
    }
  };

  /**
   * Line number stored on the defect row itself, shown as a numeric column.
   */
  public static final IDbColumn DEFECT_LOCATION = new AbstractDbColumn("defectLocation", GROUP_DEFECT_LOCATION, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnNumeric("Location (Origin)");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".defect_linenumber";
    }
  };

  public static final IDbColumn DEFECT_TEXT = new AbstractDbColumn("defectText", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("Comment");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".defect_text";
    }
  };

  /**
   * getAllColumns offers this column only when the system globals report that metrics are
   * collected.
   */
  public static final IDbColumn DEFECT_EXTERNAL_NAME = new AbstractDbColumn("defectExternalName", GROUP_DEFECT, DbTableDefect.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("External Name");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".defect_externalname";
    }
  };

  /**
   * Review ID of the defect's review, read as dReview.review_id through the join dReview.review_id
   * = d.defect_reviewid. DEFECT_REVIEW_ID_SECRET uses the same SQL and display column.
   */
  public static final IDbColumn DEFECT_REVIEW_ID = new AbstractDbColumn("defectReviewId",
      DefectDbColumnSingletons.GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON) {

    public IDataColumn getDataColumn() {
      return new DbColumnReviewId.DataColumnReviewId("Review ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".review_id";
    }
  };

  /**
   * getAllColumns offers this column only when reports access is RESPECT_PERMS.
   */
  public static final IDbColumn DEFECT_REVIEW_ID_SECRET = new DefectDbColumnReviewIdSecret("defectReviewIdSecret");

  public static final IDbColumn DEFECT_REVIEW_TITLE = new AbstractDbColumn("defectReviewTitle", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumnFormatted("Review Title");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      return getTable().getAlias() + ".review_title";
    }
  };

  /**
   * Review creation date, built by DbColumnReviewCreationDate against the dReview alias.
   */
  public static final IDbColumn DEFECT_REVIEW_CREATED = new DbColumnReviewCreationDate("reviewCreated", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON);

  /**
   * Review group table under alias g. getTableSql passes the GroupDescription class name to the
   * dialect. The join is built from DialectTable mappings of Review.groupId under dReview and
   * GroupDescription.id under g, not from literal column names. Because that join names dReview,
   * getDependants returns the defect review table.
   */
  public static final IDbTable TABLE_GROUP = new IDbTable() {
    public boolean isSubquery() {
      return false;
    }

    public String getAlias() {
      return "g";
    }

    public Collection<IDbTable> getDependants() {
      return Collections.singleton(DbTableDefectReview.SINGLETON);
    }

    public String getTableSql(IDatabaseDialect dialect) {
      return dialect.getNormalizedTableName(GroupDescription.class.getName());
    }

    public String getTableJoinSql(IDatabaseDialect dialect) {
      final DialectTable review = new DialectTable(dialect, Review.class);
      review.setAlias(DbTableDefectReview.SINGLETON.getAlias());

      final DialectTable group = new DialectTable(dialect, GroupDescription.class);
      group.setAlias(getAlias());

      return review.getFieldWithAlias("groupId") + " = " + group.getFieldWithAlias("id");
    }
  };

  /**
   * Group ID read straight from the review row through the Review.groupId mapping under dReview,
   * so it refers only to the review alias and not to g.
   */
  public static final IDbColumn DEFECT_REVIEW_GROUP_ID = new AbstractDbColumn("groupId", GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON) {
    public IDataColumn getDataColumn() {
      return new DataColumn("{Group} ID");
    }

    public String getFieldSql(IDatabaseDialect dialect) {
      final DialectTable review = new DialectTable(dialect, Review.class);
      review.setAlias(DbTableDefectReview.SINGLETON.getAlias());

      return review.getFieldWithAlias("groupId");
    }
  };

  /**
   * Group title bound to TABLE_GROUP, so it must stay declared after that field for the same
   * reason as the creator columns.
   */
  public static final IDbColumn DEFECT_REVIEW_GROUP = new DbColumnReviewGroupTitle("reviewGroup", DefectDbColumnSingletons.GROUP_DEFECT_REVIEW, TABLE_GROUP, "Review {Group}");

  /**
   * Activity summary table joined on Activity.reviewId equal to Defect.reviewId under alias d,
   * both through DialectTable mappings. Only the join condition is overridden; the alias and table
   * SQL come from DbTableActivitySummary.
   */
  public static final IDbTable DEFECT_REVIEW_ACTIVITY = new DbTableActivitySummary() {
    public String getTableJoinSql(IDatabaseDialect dialect) {
      final DialectTable defect = new DialectTable(dialect, Defect.class);
      defect.setAlias(DbTableDefect.SINGLETON.getAlias());

      final DialectTable activity = new DialectTable(dialect, Activity.class);
      activity.setAlias(getAlias());

      return activity.getFieldWithAlias("reviewId") + " = " + defect.getFieldWithAlias("reviewId");
    }
  };

  /**
   * Review completion date from DbColumnReviewCompletionDate on the dReview alias.
   */
  public static final IDbColumn DEFECT_REVIEW_COMPLETED = new DbColumnReviewCompletionDate("reviewCompletionDate", DefectDbColumnSingletons.GROUP_DEFECT_REVIEW, DbTableDefectReview.SINGLETON);

  /**
   * Builds the columns offered for one engine in a fixed order: identity and state, review
   * details, creation and creator, location, then locator type and text. Nineteen are always
   * present and three depend on settings: group support, metrics collection, and reports access
   * RESPECT_PERMS. That makes at most 22 entries, within the initial capacity of 30.
   */
  public static List<IDbColumn> getAllColumns(Engine engine) {
    final ArrayList<IDbColumn> list = new ArrayList<IDbColumn>(30);

    list.add(DEFECT_ID);
    list.add(DEFECT_REVIEW_ID);
    list.add(DEFECT_STATE);

    list.add(DEFECT_REVIEW_TITLE);
    // The group title is added only when the product's features support groups.
    if (Product.getFeatures().supportsGroups()) {
      list.add(DEFECT_REVIEW_GROUP);
    }
    list.add(DEFECT_REVIEW_CREATED);
    list.add(DEFECT_REVIEW_COMPLETED);

    list.add(DEFECT_CREATION_DATE);
    list.add(DEFECT_CREATOR_LOGIN);
    list.add(DEFECT_CREATOR_FULL_NAME);

    list.add(DEFECT_FILE);
    list.add(DEFECT_FILE_VERSION);
    list.add(DEFECT_FILE_CHANGELIST_ID);
    list.add(DEFECT_FILE_CHANGELIST_DATE);
    list.add(DEFECT_FILE_CHANGELIST_AUTHOR);
    list.add(DEFECT_FILE_CHANGELIST_COMMENT);
    list.add(DEFECT_FILE_SCM_PROVIDER);
    list.add(DEFECT_LOCATION);

    list.add(DEFECT_LOCATOR_TYPE);
    list.add(DEFECT_TEXT);

    if (engine.getSystemGlobals().getCollectMetrics()) {
      list.add(DEFECT_EXTERNAL_NAME);
    }
    if (engine.getSystemGlobals().getShowReportsAccess() == SystemGlobals.UserAccess.RESPECT_PERMS) {
      list.add(DEFECT_REVIEW_ID_SECRET);
    }
    // Wrapped as unmodifiable so callers cannot change the list; the entries themselves are the
    // shared static column objects.
    return Collections.unmodifiableList(list);
  }
}
