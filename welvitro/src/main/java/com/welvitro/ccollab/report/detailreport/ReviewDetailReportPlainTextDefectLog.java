/*
 * Plain-text variant of the defect log section. It keeps all inherited defect log behaviour and
 * changes only how a user message is turned into text, returning the stored message text as is.
 */
package com.welvitro.ccollab.report.detailreport;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;

import org.eclipse.birt.report.engine.api.IReportRunnable;

/**
* Review Detail Report plain text Defect log section
*/
public class ReviewDetailReportPlainTextDefectLog  extends ReviewDetailReportDefectLog{

    @Override
    public void initialize(Engine engine, Review review, ReviewSummary summary, User currentUser,
    		IReportRunnable reportRunnable, boolean isPrintable) {
        super.initialize(engine, review, summary, currentUser,  reportRunnable, isPrintable);
    }
    
    /**
     * Returns the message's own text and ignores accentedMessageColor, so no colour accent is
     * applied to the message.
     */
    @Override
    protected String getUserMessageText( VersionLocatableEngineObjectBase message, String accentedMessageColor )
    {
		return message.getText();
    }
}
