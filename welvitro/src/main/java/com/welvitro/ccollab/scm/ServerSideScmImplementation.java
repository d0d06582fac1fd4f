package com.welvitro.ccollab.scm;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.datamodel.IScmConfigInfo;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.html.beans.IBeanFormConnector;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputText;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.net.InetAddress;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Provides server-side implementation of a particular SCM configuration specific to that SCM/server
 * and can be composed with standard GUI features to enhance the general implementation.
 */
@ThreadSafe
@Immutable
public final class ServerSideScmImplementation {

    /**
     * Only read by createGlobalOptions, which ties the debug option to whether this logger has
     * debug enabled.
     */
    private static final Log log = LogFactory.getLog(ServerSideScmImplementation.class);

    private final IServerSideScmBackEnd backend;

    /**
     * A null backend is rejected here with IllegalArgumentException, so every other method can
     * call backend without checking it.
     */
    public ServerSideScmImplementation(IServerSideScmBackEnd backend) {
        Validate.notNull(backend);
        this.backend = backend;
    }

    /**
    * @return The non-server-specific SCM provider for this implementation.
    */
    public IScmSystem getScmSystem() {
        return backend.getScmSystem();
    }

    /**
    * Creates a form for editing <code>ScmOptions</code> on the server.
    * @param formName The name to use for the form.  Each form displayed on a single page
    * needs a unique name.
    * @param existingConfig An existing configuration to edit, of the same SCM type as this
    * implementation.
    * @return A client configuration form that can be used by a browser to edit basic
    * SCM configuration settings on the server.
    */
    public ClientConfigurationForm createClientConfigurationForm(String formName, IScmConfigInfo existingConfig) {
        final ScmOptions defaultValues;
        if (existingConfig != null) {
            defaultValues = existingConfig.getConfiguration();
        } else {
            defaultValues = new ScmOptions();
        }

        ClientConfigurationForm form = new ClientConfigurationForm(formName, existingConfig);

        // Properties the SCM registers as undocumented, or without server affinity, never get an
        // input. They keep their defaults when the form is copied back into options.
        for (ValidateBeanProperty<ScmOptions> property : getScmConfigurationProperties()) {
            if (property.isUndocumented() || !property.hasAffinity(ValidateBean.ClientAffinity.Client.SERVER)) {
                continue;
            }

            IBeanFormConnector connector = ValidateBeanHtmlUtils.getBeanFormConnector(property);
            IFormInput input = connector.createFormInput(property, ValidateBeanUtils.get(property, defaultValues));
            form.addInput(input);
        }
        // Overrides run before the backend adds its own fields. Inputs the backend adds are only
        // overridden when copyClientConfigurationFieldsIntoScmConfig applies the overrides again.
        updateFormWithOverrides(form);
        backend.enhanceClientConfigurationFields(form);
        return form;
    }


    /**
    * Takes all the fields present in a client configuration form and copies them into
    * an SCM configuration object.
    * @param form A client configuration form to use to update the given configuration.
    * @param config The configuration to update with fields from this form.
    * @throws IllegalStateException if the form was not validated.
    */
    public void copyClientConfigurationFieldsIntoScmConfig(ClientConfigurationForm form, IScmConfigInfo config) {
        Validate.notNull(form);
        Validate.notNull(config);

        // Ensure we're setting the form from properly constrained/filtered values.
        // Rather than modifying the existing settings, and possibly overwriting
        // a value that had special significance (such as a url-based password),
        // regenerate the settings from scratch using the values from the form.
        ScmOptions options = new ScmOptions();
        try {
            // Overrides are applied again so that the system properties win over whatever the
            // browser submitted for a read-only input.
            updateFormWithOverrides(form);
            ValidateBeanHtmlUtils.setBeanFromForm(form, options, config.getConfiguration());
            // The backend sees options built only from the form, after the conversion above.
            backend.enhanceScmOptions(options);
        } catch (ValidateBeanConversionException e) {
            // We've already gone through validation once, and unless we've got alterations happening between
            // validation and here, the above should not throw any errors.
            throw new IllegalStateException("Form was not validated: " + e.getMessage(), e);
        }

        // Only non-template configurations have the title and attach inputs, and only they are
        // cast to ScmConfig.
        if (!config.isTemplate()) {
            ((ScmConfig) config).setTitle(form.getInputByName(FORM_INPUT_TITLE).getValue());

            // This is the same test the form constructor uses, so the attach input is read only
            // when it was created.
            if (isAllowAttachFromServer(config.getScmSystem())) {
                ((ScmConfig) config).setAllowAttachFromServer(
                        ((InputBoolean) form.getInputByName(FORM_ALLOW_ATTACH_FROM_SERVER)).getValueBoolean()
                );
            }
        }
        // The options built above replace the stored configuration as a whole.
        config.setConfiguration(options);
        IFormInput enforceAccessPermission = form.getInputByName(FORM_ENFORCE_ACCESS_PERMISSION);
        // The input exists only when the product and the SCM both allow access checks. Otherwise
        // the stored flag is left unchanged.
        if (enforceAccessPermission != null) {
            config.setEnforceAccessPermission(((InputBoolean)enforceAccessPermission).getValueBoolean());
        }
    }

    /**
     * Any input can be forced by the system property "com.welvitro.override." followed by the
     * input name. For example, -Dcom.smartbear.override.configTitle=Main sets the title input to
     * "Main" and makes it read-only.
     */
    public void updateFormWithOverrides(ClientConfigurationForm form) {
        // See if there are any overrides specified.  This "overriding" can whack the value back to the default
        // value, so keep form validation in mind.
        for (IFormInput input : form.getInputs(true)) {
            String override = System.getProperty("com.welvitro.override." + input.getName());
            if (override != null) {
                input.setValue(override);
                input.setReadOnly(true);
            }
        }

    }


    /**
     * Server-side SCM calls must never prompt or open a browser, so both are turned off.
     */
    public static ISettableGlobalOptions createGlobalOptions() {
        GlobalOptions options = new GlobalOptions();
        options.setDebug(log.isDebugEnabled());
        options.setNoBrowser(true);
        options.setNonInteractive(true);
        return options;
    }

    /**
    * @param config The configuration to transform into server options.
    * This configuration must be the same type as the one used to create this
    * instance-- this is not a generic constructor for <code>ISettableScmOptions</code>!
    * @return <code>ISettableScmOptions</code> for use by an {@link IScmSystem} provided
    * by the backend.
    */
    public ISettableScmOptions createScmOptions(ScmConfig config) {
        // A non-null config must belong to the same SCM as this implementation, compared by token.
        // A null config is accepted only by the None system, and it gets fresh default options.
        if (config != null) {
            Validate.isTrue(config.getScmSystem().getToken().equals(getScmSystem().getToken()),
                "SCM system mismatch; was given: ", config.getScmSystem().getToken());
        } else {
            Validate.isTrue(getScmSystem().equals(NoneSystem.INSTANCE));
        }

        return (config == null) ? new ScmOptions() : config.getConfiguration();
    }


    /**
     * An SCM with no registered properties yields an empty set, so its form has only the fixed
     * inputs.
     */
    private Set<ValidateBeanProperty<ScmOptions>> getScmConfigurationProperties() {
        Set<ValidateBeanProperty<ScmOptions>> properties = (Set) ValidateBeanUtils.getValidateBeanPropertiesByScm(ScmOptions.class)
                .get(getScmSystem());
        if (properties == null) {
            properties = new TreeSet<ValidateBeanProperty<ScmOptions>>();
        }
        return properties;
    }


    private static final String FORM_INPUT_TITLE = "configTitle";
    private static final String FORM_ALLOW_ATTACH_FROM_SERVER = "configAllowAttachFromServer";
    static final String FORM_ENFORCE_ACCESS_PERMISSION = "configEnforceAccessPermission";

    /**
     * This is an inner class so that validation can reach the enclosing backend and SCM system.
     */
    @NotThreadSafe
    @Mutable
    public class ClientConfigurationForm extends Form {
        private final boolean template;

        private final InputText inputTitle;
        final InputBoolean allowAttachFromServer;
        private InputBoolean enforceAccessPermission;
        private final InputButton inputTestConnection;

        private ClientConfigurationForm(String formName, IScmConfigInfo existingConfigInfo) {
            super(formName);

            // The template flag is fixed at construction. Templates get no title, attach or
            // test-connection inputs, and those fields stay null.
            template = existingConfigInfo != null && existingConfigInfo.isTemplate();
            if (!isTemplate()) {
                inputTitle = new InputText();
                inputTitle.setName(FORM_INPUT_TITLE);
                // A minimum length of 1 makes an empty title fail validation.
                inputTitle.setMinLength(1);
                inputTitle.setTitle("Title");
                if (existingConfigInfo != null) {
                    inputTitle.setDefaultValue(((ScmConfig) existingConfigInfo).getTitle());
                }
                addInput(inputTitle);

                if (isAllowAttachFromServer(getScmSystem())) {
                    allowAttachFromServer = new InputBoolean("Disabled", "Enabled");
                    allowAttachFromServer.setName(FORM_ALLOW_ATTACH_FROM_SERVER);
                    allowAttachFromServer.setTitle("Attach changelists from browser");
                    allowAttachFromServer.setEncodedHelpDoc("Allow users to attach committed changelists from this server to a review directly from the Web UI, without having to install any client programs.");
                    if (existingConfigInfo != null) {
                        allowAttachFromServer.setDefaultValue(((ScmConfig) existingConfigInfo).isAllowAttachFromServer());
                    }
                    addInput(allowAttachFromServer);
                } else {
                    allowAttachFromServer = null;
                }
            } else {
                inputTitle = null;
                allowAttachFromServer = null;
            }

            // When this condition is false, enforceAccessPermission stays null and its getter
            // returns null.
            if (Product.getFeatures().canRestrictAccessToReviewContent() && getScmSystem().supportsCheckingAccessPermission()) {
                enforceAccessPermission = new InputBoolean("No", "Yes");
                enforceAccessPermission.setName(FORM_ENFORCE_ACCESS_PERMISSION);
                enforceAccessPermission.setTitle("Enforce Access Permission");
                enforceAccessPermission.setEncodedHelpDoc("Check access permission with version control server when a user tries to access the content of a managed file.");
                if (existingConfigInfo != null) {
                    enforceAccessPermission.setDefaultValue(existingConfigInfo.isEnforceAccessPermission());
                }
                addInput(enforceAccessPermission);
            }

            if (!isTemplate()) {
                inputTestConnection = new InputButton();
                inputTestConnection.setName("testConnection");
                inputTestConnection.setTitle("Test Connection");
                addSubmit(inputTestConnection);
            } else {
                inputTestConnection = null;
            }
        }


        /**
         * Base validation runs first and stops on errors. Then a trial conversion runs, then the
         * backend check, so the backend only sees fields that convert.
         */
        @Override
        public void validate(FormContainer container) {
            super.validate(container);

            if (hasValidationErrors()) {
                return;
            }

            try {
                // The throwaway ScmOptions is only used to surface conversion errors. Those
                // errors are registered against no particular input.
                ValidateBeanHtmlUtils.setBeanFromForm(this, new ScmOptions());
            } catch (ValidateBeanConversionException e) {
                registerValidationError(container, null, e.getMessage());
                return;
            }

            String error = backend.validateClientConfigurationFields(this);
            if (error != null) {
                registerValidationError(container, null, error);
            }
        }

        public InputBoolean getEnforceAccessPermission() {
            return enforceAccessPermission;
        }

        public boolean isTemplate() { return template; }

        public boolean isTestConnection() {
            // Templates have no test button, so the template check must come first to avoid
            // dereferencing null.
            return !isTemplate() && inputTestConnection.wasClicked();
        }
    }

    private boolean isAllowAttachFromServer(IScmSystem scmSystem) {
        // RTC is excluded even when it is listed among the changelist SCMs.
        return RtcSystem.INSTANCE != scmSystem && ScmUtils.CHANGELIST_SCMS.contains(scmSystem);
    }

    /**
     * Returns quietly when the product or the SCM cannot restrict access. A cache hit skips the
     * SCM call. A denial propagates as an exception, and only successful checks are cached.
     */
    public void checkAccessPermission(ScmConfig config, String depotPath, User user, InetAddress host)
            throws ScmCommunicationException, ScmAccessControlException, ScmConfigurationException {
        if (!Product.getFeatures().canRestrictAccessToReviewContent()) {
            return;
        }

        IScmSystem scmSystem = config.getScmSystem();
        if (!scmSystem.supportsCheckingAccessPermission()) {
            return;
        }

        if (!ScmAccessPermissionCache.hasAccess(config, depotPath, user, host)) {
            // The Collaborator login is passed to the SCM as its user name.
            String scmUser = user.getLogin();
            scmSystem.checkAccessPermission(createScmOptions(config), NullAskUser.INSTANCE, depotPath, scmUser, host, new NullProgressMonitor());
            ScmAccessPermissionCache.addAccessToken(config, depotPath, user, host);
        }
    }
}
