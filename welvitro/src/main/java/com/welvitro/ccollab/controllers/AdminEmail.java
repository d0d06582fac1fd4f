/*
 * Builds and handles an admin page for outgoing email, arranged as a tab control with up to three
 * tabs: SMTP and sender configuration, periodic stalled-review and deadline notifications (only
 * when the product feature allows it), and a form that mails every active user. doInit builds the
 * tabs' forms, with field defaults read from the engine's SystemGlobals. On submit,
 * doAdminPageLoad finds the submitted tab and records its index. It then writes that tab's values
 * back to SystemGlobals and saves them, or sends a test email or a bulk message in batches. print
 * reopens the tab control on the recorded tab. The stored SMTP password is shown masked, and a
 * submitted value is taken as a new password only when it differs from a fully masked string.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.AbstractTab;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputEmail;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHost;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputInternetPort;
import com.welvitro.html.form.InputPassword;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Admin page for setting up sending email.
 */
public class AdminEmail extends AbstractAdminWizardPage {
    /**
     * Class-level logger, used only for the test-email audit line; the bulk-mail failure logging
     * goes through getLog() instead.
     */
    private static final Log log = LogFactory.getLog(AdminEmail.class);

    /**
     * Built in doInit and read by both doAdminPageLoad and print, so doInit must run before
     * either. Tabs are added in a fixed order: Configuration, then the optional notification tab,
     * then Email All Users.
     */
    private TabControl emailTabControl;
    /**
     * Each token is both the tab's token and the key doAdminPageLoad compares, case-insensitively,
     * against the submitted tab's token to choose which settings to save.
     */
    private static final String CONFIGURATION_TOKEN = "Configuration";
    private static final String AUTOMATICPERIODICNOTIFICATION_TOKEN = "AutomaticPeriodicNotification";
    private static final String EMAILUSERS_TOKEN = "EmailUsers";

    /**
     * Form inputs are kept as fields because doInit creates them and doAdminPageLoad later reads
     * the submitted values from the same objects. The six stalled/deadline inputs stay null when
     * the notification tab isn't created.
     */
    private InputBoolean emailEnabled;
    private InputHost smtpHost;
    private InputInternetPort smtpPort;
    private InputText smtpUserName;
    private InputPassword smtpPassword;
    private InputBoolean sendEmailFromUser;
    private InputEmail sendTestEmail;
    private InputEmail fromAddress;
    private InputText subjectPrefix;
    private InputEmail supportAddress;
    private InputEmail notificationList;
    private InputBoolean useCalOrganizer;
    private InputInteger stalledInspectionHours;
    private InputInteger stalledInspectionRepeatHours;
    private InputInteger stalledInspectionCheckInterval;
    private InputInteger deadlineInspectionHours;
    private InputInteger deadlineInspectionRepeatHours;
    private InputInteger deadlineInspectionCheckInterval;
    private InputText subject;
    private InputTextArea message;
    /**
     * Position of the tab to show when the page is printed. It starts at 0, the Configuration tab,
     * and changes only when some tab was submitted.
     */
    private int activeTabIndex = 0;

    @Override
    public boolean hasEmDash() {
        return true;
    }

    @Override
    public String getPageTitle() {
        return " Email";
    }

    @Override
    protected boolean isIndent() {
        return true;
    }

    @Override
    public IconImage getIcon() {
        return null;
    }

    @Override
    public String getHelpContextToken() {
        return "admin-email";
    }

    /**
     * The configuration tab is created first, so it always has index 0, which matches the initial
     * activeTabIndex.
     */
    @Override
    public void doInit() throws CollabException {
        super.doInit();

        emailTabControl = new TabControl("Email");

        createConfigurationTab();

        createAutoPeriodNotificationTab();

        createEmailUsersTab();
    }

    /**
     * The notify form has no revert button and a wider default input width. The subject allows 256
     * characters and the message 1024 * 64 = 65536 characters. Its tab holds no saved settings:
     * submitting it triggers sendEmailToAll, which uses the subject and message values.
     */
    private void createEmailUsersTab() {
        Form notifyForm = new Form();
        notifyForm.setName("notify");
        notifyForm.setSubmitTitle("Send");
        notifyForm.setHasRevert(false);
        notifyForm.setDefaultInputWidth(60); // make the subject and message text areas wider

        InputHeader header = new InputHeader("Email All Users");
        header.setEncodedSubtext("Use this form to send an email to all users who have configured their email settings.  Users who have not configured their email address in User Preferences will not receive an email.");
        notifyForm.addInput(header);

        subject = new InputText();
        subject.setTitle("Subject");
        subject.setName("subject");
        subject.setMaxLength(256);
        notifyForm.addInput(subject);

        message = new InputTextArea();
        message.setTitle("Message");
        message.setName("message");
        message.setNumRows(10);
        message.setMaxLength(1024 * 64);
        notifyForm.addInput(message);

        // Registering the form with the page is what lets the submitted values be filled into
        // subject and message before doAdminPageLoad runs.
        addForm(notifyForm);

        SettingsFormTab tab = new SettingsFormTab(EMAILUSERS_TOKEN, "Email All Users", EMAILUSERS_TOKEN,
                new Form[]{notifyForm}, this);
        emailTabControl.addTab(tab);
    }

    /**
     * The whole tab, including its six inputs, exists only when the product supports
     * stalled-review notifications. When it is absent, the Email All Users tab moves from index 2
     * to index 1, and the null inputs are never read, because the matching branch in
     * doAdminPageLoad needs this tab to have been submitted.
     */
    private void createAutoPeriodNotificationTab() {
        if (Product.getFeatures().supportsStalledReviewNotifications()) {
            Form autoPeriodNotificationForm = new Form();
            autoPeriodNotificationForm.setName("email");
            autoPeriodNotificationForm.setSubmitTitle("Save");

            autoPeriodNotificationForm.addInput(new InputHeader("Automatic Periodic Notification"));

            // Each input starts from the current SystemGlobals value and may not be blank.
            // Thresholds accept 0 to 1000000 hours, and their help text says 0 disables that
            // notification. Repeat intervals need at least 1 hour, and check intervals at least 10
            // minutes.
            stalledInspectionHours = new InputInteger();
            stalledInspectionHours.setName("stalled-inspection-hours");
            stalledInspectionHours.setTitle("Stalled Review Threshold");
            stalledInspectionHours.setEncodedSubtext(
                    "When a review is in progress and a reviewer hasn't marked the review complete <i>and</i>" +
                            " hasn't made a comment in this number of hours, send a special notification to that reviewer." +
                            " To disable stalled review notifications, set this value to zero (0).");
            stalledInspectionHours.setBlankAllowed(false);
            stalledInspectionHours.setDefaultValue(engine.getSystemGlobals().getStalledInspectionHours());
            stalledInspectionHours.setMinValue(0);
            stalledInspectionHours.setMaxValue(1000000);
            stalledInspectionHours.setUnits("hours");
            autoPeriodNotificationForm.addInput(stalledInspectionHours);

            stalledInspectionRepeatHours = new InputInteger();
            stalledInspectionRepeatHours.setName("stalled-inspection-repeat-hours");
            stalledInspectionRepeatHours.setTitle("Stalled Review Alert Repeat");
            stalledInspectionRepeatHours.setEncodedSubtext(
                    "If a reviewer is stalling a review (see above), repeat the notification this often (in hours)" +
                            " if the review continues to be stalled.");
            stalledInspectionRepeatHours.setBlankAllowed(false);
            stalledInspectionRepeatHours.setDefaultValue(engine.getSystemGlobals().getStalledInspectionRepeatHours());
            stalledInspectionRepeatHours.setMinValue(1);
            stalledInspectionRepeatHours.setMaxValue(1000000);
            stalledInspectionRepeatHours.setUnits("hours");
            autoPeriodNotificationForm.addInput(stalledInspectionRepeatHours);

            stalledInspectionCheckInterval = new InputInteger();
            stalledInspectionCheckInterval.setName("stalled-inspection-check");
            stalledInspectionCheckInterval.setTitle("Stalled Review Check Interval");
            stalledInspectionCheckInterval.setEncodedSubtext("The system will check for reviews being stalled at this regular interval. Too short of " +
                            "an interval could result in performance issues.");
            stalledInspectionCheckInterval.setBlankAllowed(false);
            stalledInspectionCheckInterval.setDefaultValue(engine.getSystemGlobals().getStalledInspectionCheckInterval());
            stalledInspectionCheckInterval.setMinValue(10);
            stalledInspectionCheckInterval.setMaxValue(1000000);
            stalledInspectionCheckInterval.setUnits("minutes");
            autoPeriodNotificationForm.addInput(stalledInspectionCheckInterval);

            deadlineInspectionHours = new InputInteger();
            deadlineInspectionHours.setName("deadline-inspection-hours");
            deadlineInspectionHours.setTitle("Review Deadline Threshold");
            deadlineInspectionHours.setEncodedSubtext(
                    "When an in progress review is within this many hours of its deadline, send a special notification." +
                            "  To disable approaching deadline notifications, set this value to zero (0).");
            deadlineInspectionHours.setBlankAllowed(false);
            deadlineInspectionHours.setDefaultValue(engine.getSystemGlobals().getDeadlineInspectionHours());
            deadlineInspectionHours.setMinValue(0);
            deadlineInspectionHours.setMaxValue(1000000);
            deadlineInspectionHours.setUnits("hours");
            autoPeriodNotificationForm.addInput(deadlineInspectionHours);

            deadlineInspectionRepeatHours = new InputInteger();
            deadlineInspectionRepeatHours.setName("deadline-inspection-repeat-hours");
            deadlineInspectionRepeatHours.setTitle("Review Deadline Alert Repeat");
            deadlineInspectionRepeatHours.setEncodedSubtext(
                    "When an in progress review is approaching its deadline (see above), repeat the notification this" +
                            " often (in hours) until the review completes.");
            deadlineInspectionRepeatHours.setBlankAllowed(false);
            deadlineInspectionRepeatHours.setDefaultValue(engine.getSystemGlobals().getDeadlineInspectionRepeatHours());
            deadlineInspectionRepeatHours.setMinValue(1);
            deadlineInspectionRepeatHours.setMaxValue(1000000);
            deadlineInspectionRepeatHours.setUnits("hours");
            autoPeriodNotificationForm.addInput(deadlineInspectionRepeatHours);

            deadlineInspectionCheckInterval = new InputInteger();
            deadlineInspectionCheckInterval.setName("deadline-inspection-check");
            deadlineInspectionCheckInterval.setTitle("Review Deadline Check Interval");
            deadlineInspectionCheckInterval.setEncodedSubtext("The system will check for reviews approaching the deadline at this regular interval. Too short of " +
                            "an interval could result in performance issues.");
            deadlineInspectionCheckInterval.setBlankAllowed(false);
            deadlineInspectionCheckInterval.setDefaultValue(engine.getSystemGlobals().getDeadlineInspectionCheckInterval());
            deadlineInspectionCheckInterval.setMinValue(10);
            deadlineInspectionCheckInterval.setMaxValue(1000000);
            deadlineInspectionCheckInterval.setUnits("minutes");
            autoPeriodNotificationForm.addInput(deadlineInspectionCheckInterval);

            addForm(autoPeriodNotificationForm);

            SettingsFormTab autoPeriodNotificationTab = new SettingsFormTab(AUTOMATICPERIODICNOTIFICATION_TOKEN,
                    "Automatic Periodic Notification", AUTOMATICPERIODICNOTIFICATION_TOKEN,
                    new Form[]{autoPeriodNotificationForm}, this);
            emailTabControl.addTab(autoPeriodNotificationTab);
        }
    }

    /**
     * Every SMTP connection field (host, port, user name, password) turns read-only, with its help
     * text replaced, when the product feature forbids SMTP configuration. The other settings stay
     * editable either way.
     */
    private void createConfigurationTab() {
        Form configurationForm = new Form();
        configurationForm.setName("Configuration");
        configurationForm.setSubmitTitle("Save");

        configurationForm.addInput(new InputHeader("Email Configuration"));

        // The boolean inputs map their two options to stored codes: "N"/"Y" here and for
        // sendEmailFromUser, "0"/"1" for useCalOrganizer.
        this.emailEnabled = new InputBoolean("N", "No", "Y", "Yes");
        this.emailEnabled.setName("emailEnabled");
        this.emailEnabled.setTitle("Enable Email Notifications");
        this.emailEnabled.setEncodedHelpDoc(
                "If enabled, users will have the option to receive notifications of review activity via email.");
        this.emailEnabled.setDefaultValue(engine.getSystemGlobals().isEmailEnabled());
        configurationForm.addInput(this.emailEnabled);

        smtpHost = new InputHost();
        smtpHost.setName("smtp-host");
        smtpHost.setTitle("SMTP Host");
        smtpHost.setEncodedHelpDoc("Address of the SMTP server for sending out-going email.<br>" +
                "Changes to the SMTP host require restarting " + Product.current.getProductName() + ".");
        smtpHost.setDefaultValue(engine.getSystemGlobals().getSmtpHost());
        if (!Product.getFeatures().canConfigureSmtpServer()) {
            smtpHost.setReadOnly(true);
            smtpHost.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
        }
        configurationForm.addInput(smtpHost);

        smtpPort = new InputInternetPort();
        smtpPort.setName("smtp-port");
        smtpPort.setTitle("SMTP Port");
        // A general default of 25 goes with the port; doAdminPageLoad also passes 25 when it reads
        // the port back for comparison and saving.
        smtpPort.setGeneralDefaultValue(25);
        smtpPort.setEncodedHelpDoc("Port number for the SMTP server for sending out-going email.<br>" +
                "Changes to the SMTP port require a server reboot to take effect.");
        smtpPort.setDefaultValue(engine.getSystemGlobals().getSmtpPort());
        if (!Product.getFeatures().canConfigureSmtpServer()) {
            smtpPort.setReadOnly(true);
            smtpPort.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
        }

        configurationForm.addInput(smtpPort);

        smtpUserName = new InputText();
        smtpUserName.setName("smtp-user-name");
        smtpUserName.setTitle("SMTP UserName");
        smtpUserName.setDefaultValue(engine.getSystemGlobals().getSmtpUserName());
        smtpUserName.setEncodedHelpDoc("User Name for the SMTP server for sending out-going email. " +
                "If this field is left blank, behavior will default to anonymous SMTP.");
        if (!Product.getFeatures().canConfigureSmtpServer()) {
            smtpUserName.setReadOnly(true);
            smtpUserName.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
        }

        configurationForm.addInput(smtpUserName);

        // The stored password is never put into the form. Default and value are both set to the
        // masked text, so an untouched field submits the mask and isPasswordChangedFromHidden
        // reports no change.
        String hiddenPassword = hidePassword(true);
        smtpPassword = new InputPassword();
        smtpPassword.setName("password");
        smtpPassword.setTitle("SMTP Password");
        smtpPassword.setDefaultValue(hiddenPassword);
        smtpPassword.setValue(hiddenPassword);
        smtpPassword.setEncodedHelpDoc("Password for the SMTP server for sending out-going email.");
        if (!Product.getFeatures().canConfigureSmtpServer()) {
            smtpPassword.setReadOnly(true);
            smtpPassword.setEncodedHelpDoc("This cannot be changed in this edition of the server software.");
        }
        configurationForm.addInput(smtpPassword);

        this.sendEmailFromUser = new InputBoolean("N", "Always use the default email address", "Y",
                "Use the user's email address when possible");
        this.sendEmailFromUser.setName("send-email-from-user");
        this.sendEmailFromUser.setTitle("Send email as User");
        this.sendEmailFromUser.setEncodedHelpDoc("Emails sent by " + Product.current.getProductName() +
                " can appear to come from specific users or from the default email address above.");
        this.sendEmailFromUser.setDefaultValue(engine.getSystemGlobals().getSendEmailFromUser());
        configurationForm.addInput(this.sendEmailFromUser);

        fromAddress = new InputEmail();
        fromAddress.setName("mail_from");
        fromAddress.setTitle("Default \"From\" Address");
        fromAddress.setEncodedHelpDoc("The default \"from\" email address for all out-going mail.  "
                + "This has to be a real email address on the mail server.  "
                + "Typically this is the system maintainer's email address.");
        fromAddress.setDefaultValue(engine.getSystemGlobals().getDefaultFromAddress());
        configurationForm.addInput(fromAddress);

        subjectPrefix = new InputText();
        subjectPrefix.setName("subject_prefix");
        subjectPrefix.setTitle("Subject Prefix");
        subjectPrefix.setEncodedHelpDoc("Prefix to prepend to email subject lines to facilitate mail filtering.");
        subjectPrefix.setDefaultValue(engine.getSystemGlobals().getMailSubjectPrefix());
        configurationForm.addInput(subjectPrefix);

        notificationList = new InputEmail();
        notificationList.setName("mailing_list");
        notificationList.setTitle("Notification List");
        notificationList.setEncodedHelpDoc("A single email address, usually of an email list, that" +
                " will receive all notification emails.  If blank, no emails will be sent to the list.");
        notificationList.setDefaultValue(engine.getSystemGlobals().getNotificationEmailList());
        configurationForm.addInput(notificationList);

        supportAddress = new InputEmail();
        supportAddress.setName("support-email-addr");
        supportAddress.setTitle("Tech Support Address");
        supportAddress.setEncodedHelpDoc("The email address to use for technical support questions," +
                " e.g. for the link in the page footer.<br>By default this is " + Product.current.getCompanyNormalName()
                + " Customer Support at <tt>"
                + Product.current.getProductSupportEmail() + "</tt>, but often this really should be the system" +
                " maintainer's email address.");
        supportAddress.setDefaultValue(engine.getSystemGlobals().getSupportEmailAddress());
        configurationForm.addInput(supportAddress);

        useCalOrganizer = new InputBoolean("0", "Disabled", "1", "Enabled");
        useCalOrganizer.setName("use-organizer");
        useCalOrganizer.setTitle("Use iCal organizer");
        useCalOrganizer.setEncodedHelpDoc("Populate the \"Organizer\" field of the iCal invitations with the" +
                " actor who triggered the invite. This may confuse some non-Microsoft e-mail clients," +
                " and the iCal may show up as an attachment.");
        useCalOrganizer.setDefaultValue(engine.getSystemGlobals().getUseCalOrganizer());
        configurationForm.addInput(useCalOrganizer);

        // No default value, so the field is blank unless the admin types an address; a blank value
        // skips the test email.
        sendTestEmail = new InputEmail();
        sendTestEmail.setName("send_test_email");
        sendTestEmail.setTitle("Test Email Address");
        sendTestEmail.setEncodedHelpDoc("If set, send a test email to this address.");
        configurationForm.addInput(sendTestEmail);

        addForm(configurationForm);

        SettingsFormTab configurationTab = new SettingsFormTab(CONFIGURATION_TOKEN, "Configuration",
                CONFIGURATION_TOKEN, new Form[]{configurationForm}, this);
        emailTabControl.addTab(configurationTab);
    }

    /**
     * With initial true, the text to mask is the stored SMTP password from SystemGlobals. With
     * false, it is the password field's current value, which doAdminPageLoad uses right after
     * saving a newly entered password. The whole length, from index 0 to the end, is passed for
     * masking.
     */
    private String hidePassword(boolean initial) {
        String password;
        if (initial) {
            password = engine.getSystemGlobals().getSmtpPassword();
        } else {
            password = smtpPassword.getValue();
        }
        return ValidateBeanHtmlUtils.calculateHiddenText(password, 0, password.length());
    }

    /**
     * Counts '*' characters and reports a change only when some character is not '*'. For example,
     * "****" (length 4, count 4) counts as unchanged, while "ab**" (length 4, count 2) counts as
     * changed. An empty value also counts as unchanged, since both counts are zero.
     */
    private boolean isPasswordChangedFromHidden() {
        String password = smtpPassword.getValue();
        int astrixCount = 0;
        for (int i = 0; i < password.length(); i++) {
            if (password.charAt(i) == "*".charAt(0))
                astrixCount++;
        }

        return !Objects.equals(password.length(), astrixCount);
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
        // Finds the first tab reporting a submission. tabIndex is incremented only after a
        // non-matching tab, so at the break it equals the submitted tab's position in the list.
        AbstractTab submittedTab = null;
        List<AbstractTab> tabs = emailTabControl.getTabs();
        int tabIndex = 0; // keep track of which tab was selected so that the page will show it.
        for (AbstractTab tab : tabs) {
            if (((SettingsFormTab) tab).wasSubmitted()) {
                submittedTab = (SettingsFormTab) tab;
                break;
            }
            tabIndex++;
        }

        // With no submitted tab, nothing is saved and activeTabIndex keeps its previous value.
        if (submittedTab == null) {
            return null;
        }

        activeTabIndex = tabIndex;  // the selected tab's index, so print() can show the same tab.

        SystemGlobals systemGlobals = engine.getSystemGlobals();

        // These plain settings are copied from the form on every configuration submit, whether or
        // not they changed.
        if (CONFIGURATION_TOKEN.equalsIgnoreCase(submittedTab.getToken())) {
            systemGlobals.setEmailEnabled(emailEnabled.getValueBoolean());
            systemGlobals.setDefaultFromAddress(fromAddress.getValue());
            systemGlobals.setMailSubjectPrefix(subjectPrefix.getValue());
            systemGlobals.setSupportEmailAddress(supportAddress.getValue());
            systemGlobals.setSendEmailFromUser(sendEmailFromUser.getValueBoolean());
            systemGlobals.setNotificationEmailList(notificationList.getValue());
            systemGlobals.setUseCalOrganizer(useCalOrganizer.getValueBoolean());

            // SMTP values are written only if the feature allows it and at least one of host,
            // port, user name or password differs from what is stored. The port is read with 25 as
            // the default, so a stored port of 587 and a value read as 25 counts as a change. A
            // change also adds the restart warning.
            if (Product.getFeatures().canConfigureSmtpServer()) {
                boolean passwordChangedFromHidden = isPasswordChangedFromHidden();
                if (!systemGlobals.getSmtpHost().equals(smtpHost.getValue())
                        || smtpPort.getIntValue(25) != systemGlobals.getSmtpPort()
                        || !systemGlobals.getSmtpUserName().equals(smtpUserName.getValue())
                        || passwordChangedFromHidden) {
                    systemGlobals.setSmtpHost(smtpHost.getValue());
                    systemGlobals.setSmtpPort(smtpPort.getIntValue(25));
                    systemGlobals.setSmtpUserName(smtpUserName.getValue());
                    // The new password must be stored before the field is overwritten, because
                    // hidePassword(false) reads the field and replaces it with the masked text.
                    // Reversing the order would store the mask as the password.
                    if (passwordChangedFromHidden) {
                        systemGlobals.setSmtpPassword(smtpPassword.getValue());
                        smtpPassword.setValue(hidePassword(false)); //only display the hiding text ** in HTML
                    }
                    appendWarning(Product.current.getProductName() + " must be restarted for SMTP settings to take effect.");
                }
            }

            // If the form has a test address on it, send a test email
            if ((sendTestEmail.getValue() != null) && (sendTestEmail.getValue().length() > 0)) {
                try {
                    User currentUser = getCurrentUser();
                    String fromEmail;
                    String fromName;
                    // getSendEmailFromUser is read after setSendEmailFromUser above, so the test
                    // follows the choice just submitted. With it on, the sender is the current
                    // user's email if it isn't blank, otherwise the default from-address, and the
                    // user's display name. With it off, the sender is the default address under
                    // the product name.
                    if (systemGlobals.getSendEmailFromUser()) {
                        if (StringUtils.isNotBlank(currentUser.getEmail())) {
                            fromEmail = currentUser.getEmail();
                        } else {
                            fromEmail = systemGlobals.getDefaultFromAddress();
                        }
                        fromName = currentUser.getDisplayName();
                    } else {
                        fromEmail = systemGlobals.getDefaultFromAddress();
                        fromName = Product.current.getProductName();
                    }
                    Mailer.sendEmail(Mailer.createEmailBean(engine, fromEmail, fromName,
                            new String[]{sendTestEmail.getValue()}, null, null, null,
                            Product.current.getProductName() + " Test Email",
                            "This is a test email.  If you are reading this, email is properly configured."));
                    log.info("Test email send by " + currentUser.getLogin());
                } catch (MessagingException e) {
                    appendError("Error sending email: " + e.getMessage());
                }
            }

            engine.saveAll();

        } else if (AUTOMATICPERIODICNOTIFICATION_TOKEN.equalsIgnoreCase(submittedTab.getToken())) {
            // Each value is stored only if the input holds one; getIntValue is given 0 as its
            // default.
            if (stalledInspectionHours.getValue() != null) {
                systemGlobals.setStalledInspectionHours(stalledInspectionHours.getIntValue(0));
            }
            if (stalledInspectionRepeatHours.getValue() != null) {
                systemGlobals.setStalledInspectionRepeatHours(stalledInspectionRepeatHours.getIntValue(0));
            }
            if (stalledInspectionCheckInterval.getValue() != null) {
                systemGlobals.setStalledInspectionCheckInterval(stalledInspectionCheckInterval.getIntValue(0));
            }
            if (deadlineInspectionHours.getValue() != null) {
                systemGlobals.setDeadlineInspectionHours(deadlineInspectionHours.getIntValue(0));
            }
            if (deadlineInspectionRepeatHours.getValue() != null) {
                systemGlobals.setDeadlineInspectionRepeatHours(deadlineInspectionRepeatHours.getIntValue(0));
            }
            if (deadlineInspectionCheckInterval.getValue() != null) {
                systemGlobals.setDeadlineInspectionCheckInterval(deadlineInspectionCheckInterval.getIntValue(0));
            }

            engine.saveAll();

        } else if (EMAILUSERS_TOKEN.equalsIgnoreCase(submittedTab.getToken())) {
            sendEmailToAll();
        }

        return null;
    }

    /**
     * Loads users up to Integer.MAX_VALUE and skips inactive ones and users without an address.
     * The size check runs after each active user, so a batch is sent as soon as it reaches 10. For
     * example, 23 addresses go out as batches of 10, 10 and then the final 3 after the loop.
     */
    private void sendEmailToAll() {
        List<User> users = engine.usersFind(Integer.MAX_VALUE);
        final int BATCH_SIZE = 10; // send to this many addresses at a time
        ArrayList<Address> emailAddresses = new ArrayList<Address>(BATCH_SIZE);
        ArrayList<Address> successfulAddresses = new ArrayList<Address>();
        ArrayList<Address> unsuccessfulAddresses = new ArrayList<Address>();
        ArrayList<Address> invalidAddresses = new ArrayList<Address>();
        for (User user : users) {
            if (user.isActive()) { // don't send to inactive users
                Address address = Mailer.addressForUser(user);
                if (address != null) {
                    emailAddresses.add(address);
                }

                if (emailAddresses.size() >= BATCH_SIZE) {
                    sendEmails(emailAddresses, successfulAddresses, unsuccessfulAddresses, invalidAddresses);
                    emailAddresses.clear();
                }
            }
        }

        if (emailAddresses.size() > 0) {
            sendEmails(emailAddresses, successfulAddresses, unsuccessfulAddresses, invalidAddresses);
        }

        // Failures are reported twice: on the page, HTML-encoded and separated by <br>, and, when
        // info logging is on, in the log as plain text separated by commas.
        if (!unsuccessfulAddresses.isEmpty() || !invalidAddresses.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder(1000);
            errorMessage.append("Some emails could not be delivered.  ");

            if (!invalidAddresses.isEmpty()) {
                errorMessage.append("<br>The following addresses are invalid: <br>");


                appendAddresses(errorMessage, invalidAddresses, "<br>", true);

                if (getLog().isInfoEnabled()) {
                    StringBuilder logMessage = new StringBuilder(100);
                    logMessage.append("Could not deliver mail to invalid addresses: ");
                    appendAddresses(logMessage, invalidAddresses, ", ", false);
                    getLog().info(logMessage);
                }
            }

            if (!unsuccessfulAddresses.isEmpty()) {
                errorMessage.append("<br>The following addresses could not be delivered: <br>");

                appendAddresses(errorMessage, unsuccessfulAddresses, "<br>", true);


                if (getLog().isInfoEnabled()) {
                    StringBuilder logMessage = new StringBuilder(100);
                    logMessage.append("Could not deliver mail to the following addresses: ");
                    appendAddresses(logMessage, unsuccessfulAddresses, ", ", false);
                    getLog().info(logMessage);
                }
            }

            appendError(errorMessage.toString());
        }
    }

    /**
     * The emitComma flag puts joinString before every address except the first. For example,
     * addresses a, b, c with ", " give "a, b, c". encode HTML-escapes each address, for text that
     * goes into the page error.
     */
    private void appendAddresses(StringBuilder errorMessage, ArrayList<Address> addresses, String joinString, boolean encode) {
        boolean emitComma = false;
        for (Address a : addresses) {
            if (emitComma) {
                errorMessage.append(joinString);
            }

            if (encode) {
                errorMessage.append(ESAPI.encoder().encodeForHTML(a.toString()));
            } else {
                errorMessage.append(a.toString());
            }

            emitComma = true;

        }
    }

    /**
     * Only addresses the first failure reported as valid but unsent are tried again. Invalid
     * addresses are recorded straight away and never retried.
     */
    private void sendEmails(ArrayList<Address> emailAddresses, ArrayList<Address> successfulAddresses, ArrayList<Address> unsuccessfulAddresses, ArrayList<Address> invalidAddresses) {
        // Try to do the send to all of the addresses.  If the send fails, the exception holds
        // the valid unsent addresses, which are tried once more.
        ArrayList<Address> unsent = new ArrayList<Address>();
        sendAndRecord(emailAddresses, successfulAddresses, unsent, invalidAddresses);

        // If any of the mail sends did not go through, try another round
        if (!unsent.isEmpty()) {
            // Addresses still reported as valid but unsent on this second attempt end up in
            // unsuccessfulAddresses, which the caller lists in the page error.
            sendAndRecord(unsent, successfulAddresses, unsuccessfulAddresses, invalidAddresses);
        }
    }

    /**
     * Only failed sends are recorded: a send that throws nothing adds no addresses to any
     * collection. A MessagingException other than SendFailedException only adds a page error, so
     * that batch's addresses go into none of the lists.
     */
    private void sendAndRecord(Collection<Address> addresses, Collection<Address> successfulAddresses, Collection<Address> unsuccessfulAddresses, Collection<Address> invalidAddresses) {
        // If we're being called with no addresses, don't do anything.
        if (addresses == null || addresses.isEmpty()) {
            return;
        }

        try {
            doSend(addresses);
        } catch (SendFailedException sfe) {
            Address[] validSentAddresses = sfe.getValidSentAddresses();

            if (validSentAddresses != null) {
                successfulAddresses.addAll(Arrays.asList(validSentAddresses));
            }

            Address[] invAddresses = sfe.getInvalidAddresses();
            if (invAddresses != null) {
                invalidAddresses.addAll(Arrays.asList(invAddresses));
            }

            Address[] unsentAddresses = sfe.getValidUnsentAddresses();
            if (unsentAddresses != null) {
                unsuccessfulAddresses.addAll(Arrays.asList(unsentAddresses));
            }
        } catch (MessagingException me) {
            appendError("Error sending email: " + me.getMessage());
        }
    }

    /**
     * Sends from the default from-address under the product name plus " Administrator ", with the
     * subject and message submitted in the notify form. The batch goes in as an Address array,
     * while the String recipient arguments are empty arrays and an empty string.
     */
    private void doSend(Collection<Address> emailAddresses) throws MessagingException {
        Mailer.sendEmail(Mailer.createEmailBean(engine, engine.getSystemGlobals().getDefaultFromAddress(),
                Product.current.getProductName() + " Administrator ",
                new String[0], "", new String[0], emailAddresses.toArray(new Address[emailAddresses.size()]), subject.getValue(), message.getValue()));
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {


        // The active index must be set before emit, so that after a submit the page reopens on the
        // tab that was submitted, not the first tab.
        emailTabControl.setActiveTabIndex(activeTabIndex);
        emailTabControl.emit(out);
    }
}
