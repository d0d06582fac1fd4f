/*
 * Tailors the Perforce client configuration form. It attaches a host:port validator to the p4port
 * input and drops that input from template forms. It sets help text on the attach-from-server
 * option when that option exists. When the product can restrict access to review content, the
 * access-permission input and the protects-script input move under a new "Protections" header.
 * Otherwise the protects-script input is removed.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputText;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.util.NumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

final class ServerSidePerforce extends AbstractServerSideScmBackEnd {
    @Override
    public PerforceSystem getScmSystem() {
        return PerforceSystem.INSTANCE;
    }

    @Override
    public void enhanceClientConfigurationFields(final ServerSideScmImplementation.ClientConfigurationForm form) {
        final InputText p4port = (InputText) form.getInputByName(P4PORT);
        // The validator is attached before the template check, so it is set even when the input is
        // then removed.
        p4port.setValidator(p4portValidator);
        if (form.isTemplate())
            form.removeInput(p4port);

        // The field may be null, so the help text is only set when the form has this option.
        if (form.allowAttachFromServer != null)
            form.allowAttachFromServer.setEncodedHelpDoc("Allow users to attach committed changelists or shelved files from a pending changelist from this Perforce server to a review directly from the Web UI, without having to install any client programs.");

        if (Product.getFeatures().canRestrictAccessToReviewContent()) {
            form.getEnforceAccessPermission().setTitle("Enforce Protections");

            IFormInput p4ProtectsScript = form.getInputByName(P4_PROTECTS_SCRIPT);
            p4ProtectsScript.setEncodedSubtext("If no script is specified then the Perforce user above must have Perforce 'super' permission.");

            // Both inputs are removed first and then added back after the new header, so they end
            // up grouped beneath it.
            form.removeInput(form.getEnforceAccessPermission());
            form.removeInput(p4ProtectsScript);

            form.addInput(new InputHeader("Protections"));
            form.addInput(form.getEnforceAccessPermission());
            form.addInput(p4ProtectsScript);
        } else
            form.removeInput(form.getInputByName(P4_PROTECTS_SCRIPT));
    }

    /**
     * Shared validator that returns null for valid input and an error message otherwise.
     */
    static final IInputValidator p4portValidator = new IInputValidator() {
        private final Pattern PATTERN_P4PORT = Pattern.compile("(.+):(\\d{1,5})");

        @Override
        public String validate(final String input) {
            if (StringUtils.isBlank(input))
                return "must be in the form: serverName:portNumber";

            // The input is trimmed, then must match host:digits as a whole. Because the host part
            // is greedy, "a:b:1666" yields host "a:b" and port "1666".
            final Matcher matcher = PATTERN_P4PORT.matcher(input.trim());
            if (!matcher.matches())
                return "must be in the form: serverName:portNumber";
            // The pattern allows up to five digits, so "srv:99999" matches but fails this range
            // check, as does "srv:0". "perforce:1666" passes.
            final int port = NumberUtils.parseInteger(matcher.group(2), 0);
            if (port < 1 || port > 65535)
                return "The port number must be between 1 and 65535.";

            return null;
        }
    };

    private static final String P4PORT = "p4port";
    private static final String P4_PROTECTS_SCRIPT = "p4-protects-script";
}
