/*
 * Statistics event that records server configuration: whether several integrations, SSO and
 * electronic signatures are enabled, plus counts of automatic links and triggers. Each annotated
 * getter exposes one field under the property name held in a matching constant. A caller fills the
 * event through the setters, and fields left unset report false or 0.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

public class ServerSettingsEvent
        extends CollaboratorEvent {

    private static final String EVENT_NAME = "Server Settings";
    /**
     * These constants are the property names the annotations attach; changing one changes the
     * label under which that value is reported, while the Java field and accessor names stay the
     * same.
     */
    private static final String IS_JIRA_INTEGRATION_ENABLED_NAME = "JIRA Integration";
    private static final String IS_TFS_INTEGRATION_ENABLED_NAME = "TFS Integration";
    private static final String IS_GITHUB_INTEGRATION_ENABLED_NAME = "GitHub Integration";
    private static final String IS_BITBUCKET_INTEGRATION_ENABLED = "Bitbucket Integration";
    private static final String IS_GITLAB_INTEGRATION_EHABLED = "Gitlab Integration";
    private static final String IS_SSO_ENABLED = "SSO";
    private static final String IS_ELECTRONIC_SIGNATURES_ENABLED = "Electronic Signatures";
    private static final String AUTOMATIC_LINKS_COUNT = "Number of Automatic Links";
    private static final String TRIGGERS_COUNT = "Number of Triggers";

    /**
     * Primitive fields, so an unset flag reads false and an unset count reads 0, never null.
     */
    private boolean isJiraIntegrationEnabled;
    private boolean isTfsIntegrationEnabled;
    private boolean isGitHubIntegrationEnabled;
    private boolean isBitbucketIntegrationEnabled;
    private boolean isGitlabIntegrationEnabled;
    private boolean isSSOEnabled;
    private boolean isElectronicSignaturesEnabled;
    private int automaticLinksCount;
    private int triggersCount;

    /**
     * Every instance reports the same event name; the details for each server come only from the
     * annotated getters.
     */
    @Override
    public String getName() {
        return EVENT_NAME;
    }

    /**
     * Boolean getters use the is prefix and pair with set-prefixed setters in the JavaBean style,
     * so isJiraIntegrationEnabled goes with setJiraIntegrationEnabled.
     */
    @StatisticCollectionSystemEventProperty(name = IS_JIRA_INTEGRATION_ENABLED_NAME)
    public boolean isJiraIntegrationEnabled() {
        return isJiraIntegrationEnabled;
    }

    public void setJiraIntegrationEnabled(boolean isJiraIntegrationEnabled) {
        this.isJiraIntegrationEnabled = isJiraIntegrationEnabled;
    }

    @StatisticCollectionSystemEventProperty(name = IS_TFS_INTEGRATION_ENABLED_NAME)
    public boolean isTfsIntegrationEnabled() {
        return isTfsIntegrationEnabled;
    }

    public void setTfsIntegrationEnabled(boolean isTfsIntegrationEnabled) {
        this.isTfsIntegrationEnabled = isTfsIntegrationEnabled;
    }

    @StatisticCollectionSystemEventProperty(name = IS_GITHUB_INTEGRATION_ENABLED_NAME)
    public boolean isGitHubIntegrationEnabled() {
        return isGitHubIntegrationEnabled;
    }

    public void setGitHubIntegrationEnabled(boolean isGitHubIntegrationEnabled) {
        this.isGitHubIntegrationEnabled = isGitHubIntegrationEnabled;
    }

    @StatisticCollectionSystemEventProperty(name = IS_BITBUCKET_INTEGRATION_ENABLED)
    public boolean isBitbucketIntegrationEnabled() {
        return isBitbucketIntegrationEnabled;
    }

    public void setBitbucketIntegrationEnabled(boolean isBitbucketIntegrationEnabled) {
        this.isBitbucketIntegrationEnabled = isBitbucketIntegrationEnabled;
    }

    @StatisticCollectionSystemEventProperty(name = IS_GITLAB_INTEGRATION_EHABLED)
    public boolean isGitlabIntegrationEnabled() {
        return isGitlabIntegrationEnabled;
    }

    public void setGitlabIntegrationEnabled(boolean isGitlabIntegrationEnabled) {
        this.isGitlabIntegrationEnabled = isGitlabIntegrationEnabled;
    }

    @StatisticCollectionSystemEventProperty(name = IS_SSO_ENABLED)
    public boolean isSSOEnabled() {
        return isSSOEnabled;
    }

    public void setSSOEnabled(boolean isSSOEnabled) {
        this.isSSOEnabled = isSSOEnabled;
    }

    @StatisticCollectionSystemEventProperty(name = IS_ELECTRONIC_SIGNATURES_ENABLED)
    public boolean isElectronicSignaturesEnabled() {
        return isElectronicSignaturesEnabled;
    }

    public void setElectronicSignaturesEnabled(boolean isElectronicSignaturesEnabled) {
        this.isElectronicSignaturesEnabled = isElectronicSignaturesEnabled;
    }

    /**
     * The two counts are plain ints set by callers; nothing here checks that they are
     * non-negative.
     */
    @StatisticCollectionSystemEventProperty(name = AUTOMATIC_LINKS_COUNT)
    public int getAutomaticLinksCount() {
        return automaticLinksCount;
    }

    public void setAutomaticLinksCount(int automaticLinksCount) {
        this.automaticLinksCount = automaticLinksCount;
    }

    @StatisticCollectionSystemEventProperty(name = TRIGGERS_COUNT)
    public int getTriggersCount() {
        return triggersCount;
    }

    /**
     * Each setter replaces the stored value, so calling it twice keeps only the last value.
     */
    public void setTriggersCount(int triggersCount) {
        this.triggersCount = triggersCount;
    }
}
