/*
 * Plain-text variant of the review conversation section. All thread selection, table building and
 * BIRT layout are inherited; only the message rendering changes, returning each comment's stored
 * text.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;

import org.eclipse.birt.report.engine.api.IReportRunnable;

/**
* Review Detail Report plain text Review conversations section. The report contains overall and file conversations
*/
public class ReviewDetailReportReviewPlainTextConversation  extends ReviewDetailReportReviewConversation{

    @Override
    public void initialize(Engine engine, Review review, ReviewSummary summary, User currentUser,
    		IReportRunnable reportRunnable, boolean isPrintable) {
        super.initialize(engine, review, summary, currentUser, reportRunnable, isPrintable);
    }
    
    /**
     * Returns the raw message text and ignores accentedMessageColor, so conversation cells carry
     * no colour accent.
     */
    @Override
    protected String getUserMessageText( VersionLocatableEngineObjectBase message, String accentedMessageColor )
    {
		return message.getText();
    }

}
