/*
 * Renders a timeline of review events as an HTML table. With a reviewid request parameter it lists
 * that review's events and titles the page with the review; without it, it lists at most 100
 * events across reviews with a review-number column. Title, review lookup and listing each read
 * the parameter from the request again.
 */
package com.welvitro.ccollab.controllers;

import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.IReviewEvent;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ReviewTimeline extends ReviewPageController
{
    @Override
    public String getHelpContextToken()
    {
        return null;
    }

    @Override
    public String getPageTitle()
    {
        // For example, no parameter gives "Timeline", and reviewid=7 with no such review gives
        // "Timeline of Review #7 (does not exist)".
        StringBuilder builder = new StringBuilder("Timeline");
        Integer reviewId = getReviewId();
		if (reviewId == null)
            return builder.toString();
        builder.append(" of Review #").append(reviewId);
        Review review = getReview();
        if (review == null)
            builder.append(" (does not exist)");
        else
            builder.append(" ").append(review.getTitle());
        return builder.toString();
    }

    private Integer getReviewId()
    {
        String param = getRequest().getParameter("reviewid");
        // A missing parameter gives null, which print treats as "all reviews". A present parameter
        // always gives a number, with -1 passed as parseInteger's fallback, so the page stays in
        // single-review mode.
        return param == null ? null : Integer.valueOf(NumberUtils.parseInteger(param, -1));
    }

    @Override
    public Review getReview()
    {
        return getEngine().loadEngineObjectById(Review.class, getReviewId());
    }

    @Override
    public void print(HtmlWriter out) throws IOException, CollabException
    {
        out.println("<table cellspacing='10'>");
        int bound = 100;
        Integer reviewId = getReviewId();
        List<IReviewEvent> list = engine.getSortedTimelineEvents(reviewId);
        Iterator<IReviewEvent> events = list.iterator();
        // The || stops at its left side when an id is present, so bound is only counted down in
        // all-reviews mode: it passes for values 100 down to 1, allowing 100 rows. hasNext is
        // checked first, so an exhausted list stops the loop without touching bound.
        while (events.hasNext() && (reviewId != null || bound-- > 0))
        {
            IReviewEvent event = events.next();
            String message = event.getTimelineMessage();

            // Events whose message starts with this prefix are shown on a red row.
            boolean error = message.startsWith("Error displaying ReviewEvent");

            out.print("<tr");
            if (error)
                out.print(" style='background-color: red'");
            out.println(">");

            // The review-number column appears only in all-reviews mode, where rows can belong to
            // different reviews.
            if (reviewId == null)
                out.print("<td>Review #" + event.getReview().getId() + "</td>");
            out.print("<td>" + UtcDateUtils.toFields(event.getTimestamp()).toString() + "</td>");

            out.print("<td>");
			// The message is HTML-escaped by SafeHtmlBuilder, and appendEscapedLines also turns
			// its line breaks into br tags.
			out.print(new SafeHtmlBuilder().appendEscapedLines(message).toSafeHtml().asString());
            out.print("</td>");
            out.println("</tr>");
        }
        out.println("</table>");
    }
}
