/*
 * GWT Messages interface whose getTitle fills the pattern; for example, 42 and Fix give Review
 * #42: Fix.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.gwt.i18n.client.Messages;

interface DocumentTitleMessage extends Messages {
    String DOCUMENT_TITLE_PATTERN = "Review #{0}: {1}";

    @DefaultMessage(DOCUMENT_TITLE_PATTERN)
    String getTitle(int reviewId, String reviewTitle);
}
