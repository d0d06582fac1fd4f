/*
 * Keeps JiraConfigJson's fields unchanged; it only overrides the token setter, to label it
 * "Password" and mark it as a password, while the value still goes to the parent's field.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira;

import com.welvitro.beans.ValidateBean;

/**
 * The settings of the legacy Jira integration (one per server): like Jira's, but the account signs
 * in with its password, and the projects fill the "JIRA Project" review field.
 */
public class JiraLegacyConfigJson extends JiraConfigJson
{
    @Override
    @ValidateBean.Property( token = "api-token", label = "Password", password = true, authToken = true, maxLength = 1000 )
    public void setApiToken( String apiToken )
    {
        super.setApiToken( apiToken );
    }
}
