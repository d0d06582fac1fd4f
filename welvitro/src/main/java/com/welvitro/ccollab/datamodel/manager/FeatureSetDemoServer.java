/*
 * The enterprise edition with three set-up switches turned off: licensing, the SMTP server and the
 * public URL can't be configured. Every other flag, limit and name part is inherited from
 * FeatureSetEnterprise.
 */
package com.welvitro.ccollab.datamodel.manager;

/**
 * The public demonstration server: the enterprise features, but the server's own set-up
 * (licensing, mail server, public URL) is fixed, and the admin pages refuse changes from anyone
 * but the system administrator. A licence code for the product token {@link #getToken()} selects
 * it.
 */
public class FeatureSetDemoServer extends FeatureSetEnterprise {
    /**
     * The one shared instance; editions hold no state, so one serves every caller.
     */
    public static final FeatureSetDemoServer SINGLETON = new FeatureSetDemoServer();

    protected FeatureSetDemoServer() {
    }

    @Override
    public String getToken() {
        // Matched against the product token of a licence code, as the class comment says.
        return "demo";
    }

    @Override
    public String getSecondaryName() {
        return "Demo Server";
    }

    @Override
    public boolean canConfigureLicensing() {
        return false;
    }

    @Override
    public boolean canConfigureSmtpServer() {
        return false;
    }

    @Override
    public boolean canChangePublicUrl() {
        return false;
    }
}
