package com.welvitro.ccollab.dynreport;

import com.welvitro.util.UtcDateUtils;

import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public final class DynReportUtils
{
   // use the reporting timezone regardless of system settings
   public static final TimeZone REPORTING_TIMEZONE = UtcDateUtils.UTC_TIMEZONE;
   
   /**
    * Look up an IDbColumn by its token.   
    * 
    * @param token
    * @return Returns the found IDbColumn, or null if not found
    */
   public static IDbColumn getColumnByToken(final Iterable<IDbColumn> columns, String token)
   {
      // A blank token returns null without scanning; otherwise the first case-insensitive match
      // wins.
      if (StringUtils.isBlank(token))
         return null;
      for (IDbColumn c : columns)
      {
         if (c.getToken().equalsIgnoreCase(token))
            return c;
      }
      return null;
   }
}
