// STAND-IN, not the real thing: a SAML 2.0 identity provider on loopback for the review server's
// single sign-on (/services/saml/login, /acs, /logout), since no identity provider can be reached
// from here. It signs in one user, the one it is told at start, without asking for a password.
// At start it makes an RSA key (with the JDK's keytool) and prints its certificate: paste that into
// the server's SAML settings (X.509 Certificate). Another start makes another key.
//   GET /login?SAMLRequest=..&RelayState=..  reads the AuthnRequest (HTTP-Redirect binding) and
//        answers with a page that posts a Response, its Assertion signed (enveloped, RSA-SHA256),
//        to the request's AssertionConsumerServiceURL (HTTP-POST binding). Without a request it
//        shows a signed-out page.
//   GET /logout?SAMLRequest=..  reads the LogoutRequest and sends a LogoutResponse back to the
//        service provider's logout address: the request's Issuer (the server's base address, as
//        the SAML settings' Service Provider URL) followed by /services/saml/logout.
//
// Start (Java 17, no build needed):  java stubs/saml-idp/SamlIdentityProvider.java <port> <user>
// <user> is the subject's name id (the server takes it as login and e-mail address unless its
// settings name an attribute). It listens on 127.0.0.1 (port 0 = a free port), prints
// "listening on <url>" and the certificate; the login endpoint is <url>/login, logout <url>/logout.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlIdentityProvider {
    private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

    private static String user;
    private static String base;
    private static PrivateKey key;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/saml-idp/SamlIdentityProvider.java <port> <user>");
            System.exit(2);
        }
        user = args[1];
        File store = new File(Files.createTempDirectory("saml-idp").toFile(), "idp.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=SAML stand-in", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(keytool.getInputStream().readAllBytes()));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        key = (PrivateKey) keys.getKey("idp", "stand-in".toCharArray());
        Certificate certificate = keys.getCertificate("idp");
        store.delete();
        store.getParentFile().delete();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/login", SamlIdentityProvider::login);
        server.createContext("/logout", SamlIdentityProvider::logout);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("listening on " + base);
        System.out.println("signs in " + user + "; login endpoint " + base + "/login, logout endpoint " + base + "/logout; certificate:");
        System.out.println("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----");
        System.out.flush();
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (query.get("SAMLRequest") == null) {
            answer(exchange, 200, "text/html", "<html><body><p>Signed out of the SAML stand-in.</p></body></html>");
            return;
        }
        try {
            // No signature on the AuthnRequest is verified and any issuer is served. A real
            // identity provider would first identify the user, and it refuses requests from
            // service providers it does not know.
            Element request = read(query.get("SAMLRequest"));
            // The assertion consumer address is taken from the request as it stands and the
            // Response is posted there, while a real SAML identity provider only answers to
            // addresses registered for that service provider.
            String acs = request.getAttribute("AssertionConsumerServiceURL");
            String issuer = text(request, "Issuer");
            Instant now = Instant.now();
            String assertionId = "_" + UUID.randomUUID();
            // The assertion carries only the name id and no attributes. Its Conditions run from
            // one minute before now to five minutes after. The Audience is the request's Issuer
            // rather than a configured service provider id.
            String xml = "<samlp:Response xmlns:samlp=\"" + PROTOCOL + "\" xmlns:saml=\"" + ASSERTION + "\" ID=\"_" + UUID.randomUUID()
                    + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + esc(acs) + "\" InResponseTo=\"" + esc(request.getAttribute("ID"))
                    + "\"><saml:Issuer>" + base + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
                    + "</samlp:Status><saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + base
                    + "</saml:Issuer><saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">" + esc(user)
                    + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData InResponseTo=\""
                    + esc(request.getAttribute("ID")) + "\" Recipient=\"" + esc(acs) + "\" NotOnOrAfter=\"" + now.plus(5, ChronoUnit.MINUTES)
                    + "\"/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\"" + now.minus(1, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\""
                    + now.plus(5, ChronoUnit.MINUTES) + "\"><saml:AudienceRestriction><saml:Audience>" + esc(issuer) + "</saml:Audience>"
                    + "</saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext>"
                    + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified</saml:AuthnContextClassRef></saml:AuthnContext>"
                    + "</saml:AuthnStatement></saml:Assertion></samlp:Response>";
            String signed = Base64.getEncoder().encodeToString(sign(xml, assertionId).getBytes(StandardCharsets.UTF_8));
            String relayState = query.get("RelayState");
            System.out.println("signed in " + user + " for " + issuer);
            answer(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + esc(acs) + "\">"
                    + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + signed + "\"/>"
                    + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + esc(relayState) + "\"/>")
                    + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
        } catch (Exception e) {
            answer(exchange, 400, "text/plain", "Not a SAML request: " + e);
        }
    }

    /**
     * No identity provider session is kept, so logout only answers the request; a real identity
     * provider also ends its own session and those of other service providers. A later /login with
     * a request signs the same user in again at once.
     */
    private static void logout(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        try {
            Element request = read(query.get("SAMLRequest"));
            String issuer = text(request, "Issuer");
            // The LogoutResponse goes out unsigned, with no Destination and no RelayState.
            // Identity providers often sign their responses when they redirect, and they return
            // the RelayState that came with the request.
            String xml = "<samlp:LogoutResponse xmlns:samlp=\"" + PROTOCOL + "\" xmlns:saml=\"" + ASSERTION + "\" ID=\"_" + UUID.randomUUID()
                    + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" InResponseTo=\"" + esc(request.getAttribute("ID")) + "\"><saml:Issuer>"
                    + base + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                    + "</samlp:LogoutResponse>";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("signed out " + text(request, "NameID") + " for " + issuer);
            exchange.getResponseHeaders().set("Location", issuer + "/services/saml/logout?SAMLResponse="
                    + URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()), StandardCharsets.UTF_8));
            answer(exchange, 302, "text/plain", "");
        } catch (Exception e) {
            answer(exchange, 400, "text/plain", "Not a SAML logout request: " + e);
        }
    }

    /** The request of the HTTP-Redirect binding: Base64, raw DEFLATE, XML. */
    private static Element read(String samlRequest) throws Exception {
        byte[] xml = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlRequest)), new Inflater(true)).readAllBytes();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static String text(Element element, String name) {
        return element.getElementsByTagNameNS(ASSERTION, name).item(0).getTextContent().trim();
    }

    /** Signs the assertion with an enveloped signature placed after its Issuer. */
    private static String sign(String xml, String assertionId) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element assertion = (Element) document.getElementsByTagNameNS(ASSERTION, "Assertion").item(0);
        assertion.setIdAttribute("ID", true);
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        Reference reference = signatures.newReference("#" + assertionId, signatures.newDigestMethod(DigestMethod.SHA256, null),
                java.util.List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo info = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
        signatures.newXMLSignature(info, null).sign(new DOMSignContext(key, assertion, assertion.getElementsByTagNameNS(ASSERTION, "Subject").item(0)));
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
