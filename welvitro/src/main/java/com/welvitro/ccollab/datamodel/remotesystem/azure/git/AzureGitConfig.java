/*
 * Settings of an Azure DevOps Git system whose reopen-review setter always switches off the
 * commit-comment trigger before handing the choice to the parent class.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReview;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;

/**
 * The settings of an Azure DevOps Git repository. Azure DevOps has no comments on single commits,
 * so a review is never reopened by one.
 */
public class AzureGitConfig extends PrRemoteSystemConfig
{
    @Override
    @ValidateBean.Property( token = "reopen-review", label = "Reopen a review when" )
    public void setReopenReview( ReopenReview reopenReview )
    {
        // A null choice passes through unchanged; otherwise the commit-comment entry is forced to
        // false, even when the stored value was true.
        if ( reopenReview != null )
            reopenReview.getProperties().put( ReviewReopenTrigger.COMMIT_COMMENT, false );
        super.setReopenReview( reopenReview );
    }
}
