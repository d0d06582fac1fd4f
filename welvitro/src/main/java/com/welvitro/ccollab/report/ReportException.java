/*
 * Checked, so every caller that makes a report must handle or declare it; the second constructor
 * keeps the underlying failure as its cause.
 */
package com.welvitro.ccollab.report;

/**
 * A report could not be made; the message says why.
 */
public class ReportException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ReportException(String message)
  {
    super(message);
  }

  public ReportException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
