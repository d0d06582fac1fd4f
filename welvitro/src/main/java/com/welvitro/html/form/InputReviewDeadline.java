/*
 * Configures a date input named dueDate and titled Deadline for a review deadline, defaulting to
 * the given date and rejecting dates before UtcDateUtils.UTC().
 */
package com.welvitro.html.form;

import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.TimeZone;

public class InputReviewDeadline extends InputDate
{
   public InputReviewDeadline(Date defaultDate, TimeZone timezone ) 
{
	   super(timezone);
	   super.setName("dueDate");
	   super.setTitle( "Deadline" );
	   super.setEncodedHelpDoc( "Enter the review deadline. The review should be completed on or before this day. After this day, the review will show as overdue." );
	   super.setDefaultValue(defaultDate);
	   super.setEarliestValidDate(UtcDateUtils.UTC());
   }

}
