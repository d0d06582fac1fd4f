/*
 * Writes the review detail report as a PDF into a temporary file. The constructor loads the review
 * summary, and computePdfFile hands it, together with the review, the user and the servlet
 * context, to ReviewDetailReport.
 */
package com.welvitro.pdf;

import com.welvitro.ccollab.controllers.ReviewDetailReport;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewSummary;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.report.detailreport.reviewdetail.ReviewDetailReportSectionManager;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.ServletContext;

public class PDFReviewDetails extends ReviewDetailReportSectionManager {

    private Review review;

    private ReviewSummary summary;

    private User currentUser;

    private ServletContext context;
    /**
     * The summary is fetched only for a non-null review; computePdfFile rejects a null review
     * before the summary is used.
     */
    public PDFReviewDetails (Review review, User currentUser, ServletContext context) {
        super(currentUser.getEngine());
        this.review = review;
        this.currentUser = currentUser;
        this.context = context;

        if (review != null) {
            this.summary  = review.getEngine().reviewGetSummary(review);
        }
    }
    public File computePdfFile() throws Exception {
        if (review == null || currentUser == null) {
            throw new Exception("Review or currentUser is null");
        }

        File reviewDetailsFile = PathUtils.createTempFile("review-detail", review.getId().toString());
        try (FileOutputStream fos = new FileOutputStream(reviewDetailsFile)) {
            ReviewDetailReport report = new ReviewDetailReport();
            // The report writes straight into the file stream, which the try block closes before
            // the file is returned.
            report.printForReviewArchive(fos, review, summary, currentUser, context);
        }
        return reviewDetailsFile;
    }

}
