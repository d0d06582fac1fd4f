/*
 * Builds SAML login and logout requests as XML text, turns an encoded request into the provider's
 * redirect address, and reads, verifies and acts on the provider's answer. On return,
 * handleSamlResponse parses the posted answer and checkSignature checks it against the
 * certificate. Then getUserName picks the login and createIfNotExistUser finds or makes the user.
 * The only field is the engine; settings come through getSamlConfig on each use, and
 * checkSignature marks ID attributes in the response's DOM as it works.
 */
package com.welvitro.ccollab.sso.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.sso.SamlConfig;
import com.welvitro.ccollab.datamodel.sso.SsoToken;
import com.welvitro.ccollab.sso.SsoSystemUtils;
import com.welvitro.ccollab.sso.saml.dto.UserDto;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.utils.Hashing;

/**
 * SAML 2.0 sign-on with the identity provider of the saved SAML settings: requests go by the
 * HTTP-Redirect binding, the response comes by HTTP-POST and must be signed with the provider's
 * certificate.
 */
public class SamlServiceImpl implements SamlService {

    /**
     * Written into both requests, and used by checkSignature to accept only a signed protocol
     * Response or assertion Assertion and to find the assertion Subject and Attribute elements.
     */
    private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final Engine engine;

    public SamlServiceImpl(Engine engine) {
        this.engine = engine;
    }

    @Override
    public SamlConfig getSamlConfig() {
        // Nothing is cached in this class; the cast requires the stored SAML entry to be a
        // SamlConfig.
        return (SamlConfig) SsoSystemUtils.getJsonConfig(engine, SsoToken.SAML);
    }

    private static String issueInstant() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; with the UTC
        // zone the literal Z is correct, at whole seconds.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(UtcDateUtils.UTC_TIMEZONE);
        return format.format(new Date());
    }

    private static String xml(String text) {
        // Null becomes empty rather than "null", and markup is escaped, so an acsUrl with
        // "a=1&b=2" is written as "a=1&amp;b=2".
        return StringEscapeUtils.escapeXml(StringUtils.defaultString(text));
    }

    @Override
    public SamlRequest createSamlAuthRequest(String acsUrl) {
        // The underscore keeps the ID a valid XML ID, which may not start with a digit, whatever
        // the guid begins with.
        final String id = "_" + Hashing.getGuid();
        // Asks the provider to post its answer to acsUrl, with an e-mail-format name id that it
        // may create (AllowCreate).
        return new SamlRequest(id, "<samlp:AuthnRequest xmlns:samlp=\"" + PROTOCOL_NS + "\" xmlns:saml=\"" + ASSERTION_NS + "\" ID=\"" + id
            + "\" Version=\"2.0\" IssueInstant=\"" + issueInstant() + "\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
            + " AssertionConsumerServiceURL=\"" + xml(acsUrl) + "\"><saml:Issuer>" + xml(getSamlConfig().getServiceProvider()) + "</saml:Issuer>"
            + "<samlp:NameIDPolicy Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\" AllowCreate=\"true\"/></samlp:AuthnRequest>");
    }

    @Override
    public SamlRequest createSamlLogoutRequest(UserDto user) {
        final String id = "_" + Hashing.getGuid();
        final SamlConfig config = getSamlConfig();
        // The NameID is the e-mail when set and the login otherwise, under the e-mail format
        // either way; a null logout endpoint gives an empty Destination.
        return new SamlRequest(id, "<samlp:LogoutRequest xmlns:samlp=\"" + PROTOCOL_NS + "\" xmlns:saml=\"" + ASSERTION_NS + "\" ID=\"" + id
            + "\" Version=\"2.0\" IssueInstant=\"" + issueInstant() + "\" Destination=\"" + xml(config.getLogoutEndpoint()) + "\"><saml:Issuer>"
            + xml(config.getServiceProvider()) + "</saml:Issuer><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">"
            + xml(user.getEmail() != null ? user.getEmail() : user.getLogin()) + "</saml:NameID></samlp:LogoutRequest>");
    }

    @Override
    public String getRequestUri(String endpoint, String requestBase64, boolean logout, String relayState) {
        try {
            // An endpoint that already has a query, such as ".../sso?a=1", gets "&SAMLRequest="
            // instead of a second "?". Encoding turns the Base64 "+", "/" and "=" into "%2B",
            // "%2F" and "%3D".
            final StringBuilder uri = new StringBuilder(endpoint).append(endpoint.contains("?") ? '&' : '?')
                .append("SAMLRequest=").append(URLEncoder.encode(requestBase64, "UTF-8"));
            if (!logout && StringUtils.isNotEmpty(relayState)) {
                uri.append("&RelayState=").append(URLEncoder.encode(relayState, "UTF-8"));
            }
            return uri.toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public SamlResponse handleSamlResponse(String samlResponseBase64) {
        if (StringUtils.isBlank(samlResponseBase64)) {
            throw new CollabException("The identity provider sent no SAML response.");
        }
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so a wrapped value still decodes.
            return SamlResponse.parse(new String(Base64.getMimeDecoder().decode(samlResponseBase64), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | IOException e) {
            throw new CollabException("The identity provider's SAML response is not readable: " + e.getMessage(), e);
        }
    }

    @Override
    public void checkSignature(SamlResponse samlResponse, String x509Certificate) {
        final X509Certificate certificate = parseCertificate(x509Certificate);
        // In document order, each "ID" attribute is declared a DOM ID, so a reference "#x"
        // resolves to the element whose ID is x.
        final NodeList all = samlResponse.getDocument().getElementsByTagNameNS("*", "*");
        final java.util.Set<String> ids = new java.util.HashSet<String>();
        for (int i = 0; i < all.getLength(); i++) {
            final Element element = (Element) all.item(i);
            if (element.hasAttribute("ID")) {
                // A repeated ID is refused, so each reference points to one element only.
                if (!ids.add(element.getAttribute("ID"))) {
                    throw new CollabException("The SAML response names the ID " + element.getAttribute("ID") + " twice.");
                }
                element.setIdAttribute("ID", true);
            }
        }
        final NodeList signatures = samlResponse.getDocument().getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        final java.util.List<Element> signedElements = new java.util.ArrayList<Element>();
        try {
            for (int i = 0; i < signatures.getLength(); i++) {
                final Element signature = (Element) signatures.item(i);
                final Element signed = (Element) signature.getParentNode();
                // Checked with the configured certificate's key, not any key inside the signature;
                // secure validation turns on the JDK's stricter checks of algorithms and
                // transforms.
                final DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
                context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
                final XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                // One failing signature fails the whole response, even beside a valid one.
                if (!xmlSignature.validate(context)) {
                    throw new CollabException("The signature of the SAML response does not match the identity provider's certificate.");
                }
                final List<?> references = xmlSignature.getSignedInfo().getReferences();
                // A valid signature counts only with exactly one reference, equal to "#" plus its
                // parent's ID: in an Assertion with ID "_a1" it must reference "#_a1". Others are
                // validated but mark nothing as signed.
                final boolean coversParent = references.size() == 1 && ("#" + signed.getAttribute("ID")).equals(((Reference) references.get(0)).getURI());
                final boolean isResponseOrAssertion = (PROTOCOL_NS.equals(signed.getNamespaceURI()) && "Response".equals(signed.getLocalName()))
                                                      || (ASSERTION_NS.equals(signed.getNamespaceURI()) && "Assertion".equals(signed.getLocalName()));
                if (coversParent && isResponseOrAssertion) {
                    signedElements.add(signed);
                }
            }
        } catch (MarshalException | XMLSignatureException e) {
            throw new CollabException("The signature of the SAML response can't be checked: " + e.getMessage(), e);
        }
        if (signedElements.isEmpty()) {
            throw new CollabException("The SAML response is not signed.");
        }
        // what the response is read for (the subject and the attributes) must lie inside a signed element
        final NodeList read = samlResponse.getDocument().getElementsByTagNameNS(ASSERTION_NS, "*");
        for (int i = 0; i < read.getLength(); i++) {
            final Element element = (Element) read.item(i);
            // A Subject inside a signed Assertion or Response passes through its ancestors; one in
            // an unsigned Assertion beside a signed one fails.
            if (("Subject".equals(element.getLocalName()) || "Attribute".equals(element.getLocalName())) && !isInside(element, signedElements)) {
                throw new CollabException("The SAML response holds a " + element.getLocalName() + " that is not signed.");
            }
        }
    }

    private static boolean isInside(Element element, List<Element> signedElements) {
        // Starts at the element itself and climbs until the document, whose parent is null.
        for (org.w3c.dom.Node node = element; node != null; node = node.getParentNode()) {
            if (signedElements.contains(node)) {
                return true;
            }
        }
        return false;
    }

    private static X509Certificate parseCertificate(String text) {
        if (StringUtils.isBlank(text)) {
            throw new CollabException("The SAML settings have no certificate of the identity provider.");
        }
        // Takes PEM text or bare Base64; all white space is removed, since the basic decoder
        // rejects line breaks.
        final String body = text.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").replaceAll("\\s", "");
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new CollabException("The identity provider's certificate in the SAML settings is not readable: " + e.getMessage(), e);
        }
    }

    @Override
    public String getUserName(SamlResponse samlResponse) {
        final String attribute = getSamlConfig().getUsernameParam();
        if (StringUtils.isNotBlank(attribute)) {
            // The setting is trimmed but must then match the response's attribute name exactly,
            // and only the first value counts. With " uid " and values ["", "bob"], the blank
            // first value makes the name id the result.
            final List<String> values = samlResponse.getAttributeValues().get(attribute.trim());
            if (values != null && !values.isEmpty() && StringUtils.isNotBlank(values.get(0))) {
                return values.get(0).trim();
            }
        }
        return samlResponse.getSubjectNameId();
    }

    @Override
    public User createIfNotExistUser(String email, String userName, Boolean isAdmin) {
        if (StringUtils.isBlank(userName)) {
            throw new CollabException("The SAML response names no user.");
        }
        // Found by login only: an existing user keeps its e-mail, and a new one gets the given
        // e-mail, which may be null.
        User user = engine.userByLogin(userName);
        if (user == null) {
            user = engine.userCreate(userName);
            user.setEmail(email);
        }
        // Null leaves the right as it is; false takes it from an existing user. The user is saved
        // on every call, changed or not.
        if (isAdmin != null) {
            user.setIsAdministrator(isAdmin);
        }
        user.save(true);
        return user;
    }
}
