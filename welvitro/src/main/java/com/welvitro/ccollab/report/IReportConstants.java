/*
 * Names of report parameters shared across the report code; StartDate and EndDate match the keys
 * the date filter and data source read.
 */
package com.welvitro.ccollab.report;

public interface IReportConstants
{
  public final static String PARAMETER_REPORT_TITLE = "ReportTitle";
  public final static String PARAMETER_ENGINE = "Engine";
  public final static String PARAMETER_USER = "User";

  public final static String PARAMETER_START_DATE = "StartDate";

  public final static String PARAMETER_END_DATE = "EndDate";
}
