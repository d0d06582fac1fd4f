/*
 * Static helpers that report designs call to turn ids and numbers from result rows into display
 * values and totals. Lookups load the object through the given Engine by id, and most return null
 * when the object is missing, so a bad id shows as an empty cell rather than an exception. Every
 * method is static synchronized on the class, which also serializes use of the two shared
 * MessageFormat fields, since MessageFormat is not thread-safe.
 */
package com.welvitro.ccollab.report;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Activity;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class ReportUtilities
{
    /**
     * The ampersand is written as "&amp;" so the link can be embedded in HTML markup. Fractional
     * ids are truncated by intValue.
     */
    public static synchronized String getReviewLink(Number num)
    {
        int id = num.intValue();

        return CollabReusable.getUrl( "go?reviewid=" + id + "&amp;page=ReviewDisplay" );
    }

    public static synchronized String getDefectSeverity(Integer id, Engine engine)
    {
        Defect defect = engine.loadEngineObjectById( Defect.class, id );
        if (defect != null)
        {
            // Severity may be unset on an existing defect, so that null is passed through rather
            // than dereferenced.
            return defect.getSeverity() == null ? null : defect.getSeverity().getDisplayName();
        }
        else
        {
            return null;
        }
    }

    public static synchronized String getDefectStatus(Integer id, Engine engine)
    {
        Defect defect = engine.loadEngineObjectById( Defect.class, id );
        if (defect != null)
        {
            // Only the fixed flag is read, so any defect not marked fixed reports as Open.
            if (defect.isMarkedFixed())
            {
                return "Fixed";
            }
            else
            {
                return "Open";
            }
        }
        else
        {
            return null;
        }
    }

    public static synchronized String getDefectType(Integer id, Engine engine)
    {
        Defect defect = engine.loadEngineObjectById( Defect.class, id );
        if (defect != null)
        {
            return defect.getType() == null ? null : defect.getType().getDisplayName();
        }
        else
        {
            return null;
        }
    }

    public static synchronized String getChangelistAuthor(Number id, Engine engine)
    {
        // The id is narrowed to int for the lookup, so fractional values are truncated and values
        // beyond int range wrap.
        int intID = id.intValue();

        Changelist changelist = engine.loadEngineObjectById( Changelist.class, intID );
        if (changelist != null)
        {
            return changelist.getAuthor();
        }
        else
        {
            return null;
        }
    }

    public static synchronized Integer getReviewUsers(Integer id, Engine engine)
    {
        Review review = engine.loadEngineObjectById( Review.class, id );
        if (review != null)
        {
            // Returns null rather than 0 when the review is missing, so a report can tell an
            // unknown review from one with no assignments.
            return review.getUserAssignments().size();
        }
        else
        {
            return null;
        }
    }

    public static synchronized Integer getReviewDefects(Integer id, Engine engine)
    {
        Review review = engine.loadEngineObjectById( Review.class, id );
        if (review != null)
        {
            return review.getDefects().size();
        }
        else
        {
            return null;
        }
    }

    public static synchronized Long getAuthorTime(Integer id, Engine engine)
    {
        Review review = engine.loadEngineObjectById( Review.class, id );
        if (review != null)
        {
            List<Activity> activity = review.getActivity();
            // The summary is rebuilt from the whole activity list on each call; getReviewerTime
            // repeats the same work to read a different field.
            Activity.Summary activitySummary = Activity.getSummary( activity );
            return activitySummary.secondsForAuthor;
        }
        else
        {
            return null;
        }
    }

    public static synchronized Long getReviewerTime(Integer id, Engine engine)
    {
        Review review = engine.loadEngineObjectById( Review.class, id );
        if (review != null)
        {
            List<Activity> activity = review.getActivity();
            Activity.Summary activitySummary = Activity.getSummary( activity );
            return activitySummary.secondsForReview;
        }
        else
        {
            return null;
        }
    }

    // yes, we're missing 'days'
    private static MessageFormat timeFormat = new MessageFormat( "{0,number,00}:{1,number,00}:{2,number,00}" );
    /**
     * Argument {3} is the day count, matching the fourth element of the array built in
     * formatDuration.
     */
    private static MessageFormat dayFormat = new MessageFormat( "{3}d, {0,number,00}:{1,number,00}:{2,number,00}" );

    /**
     * Splits a count of seconds into hours, minutes and seconds by repeated mod and divide; null
     * counts as zero and gives "00:00:00". Example: 3725 gives secs 5, mins 2, hours 1, so
     * "01:02:05".
     */
    public static synchronized String formatDuration(Number obj)
    {
        if (obj == null)
        {
            obj = 0;
        }
        long t = obj.longValue();
        long secs = (t % 60);
        t /= 60;
        long mins = (t % 60);
        t /= 60;
        long hours = t;
        // yes, I could have done this a lot more generically, but why?
        if (hours < 30)
        {
            // Below 30 hours the hours field is not capped at 24, so 100800 seconds prints
            // "28:00:00".
            return timeFormat.format( new Object[] { Long.valueOf( hours ), Long.valueOf( mins ), Long.valueOf( secs ) } );
        }
        else
        {
            // hey, no rollover in days
            hours %= 24;
            // t still holds total hours, so dividing by 24 gives whole days while hours keeps the
            // remainder: 108000 seconds gives hours 30, then 6, days 1, so "1d, 06:00:00".
            t /= 24;
            long days = t;
            return dayFormat.format( new Object[] { Long.valueOf( hours ), Long.valueOf( mins ), Long.valueOf( secs ), Long.valueOf( days ) } );
        }
    }

    public static synchronized Long getTotalActivityDuration(String startDate, String endDate, Engine engine)
    {
        try
        {
            // Each string may be date-only or date and time; DateUtils tries the patterns in
            // order, and a value matching neither returns null from this method.
            Date start = DateUtils.parseDate( startDate, new String[] { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" } );
            Date end = DateUtils.parseDate( endDate, new String[] { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" } );
            return engine.activityTotalDuration( start, end, null );
        }
        catch (ParseException pe)
        {
            return null;
        }
    }

    public static synchronized Review getReview(Integer id, Engine engine)
    {
        return engine.loadEngineObjectById( Review.class, id );
    }

    public static synchronized ReviewSummary getReviewSummary(Integer id, Engine engine)
    {
        // The loaded review is not checked here, so a missing one is handed to the overload as
        // null.
        Review review = engine.loadEngineObjectById( Review.class, id );
        return getReviewSummary( review, engine );
    }

    public static synchronized ReviewSummary getReviewSummary(Review review, Engine engine)
    {
        return engine.reviewGetSummary( review );
    }
}
