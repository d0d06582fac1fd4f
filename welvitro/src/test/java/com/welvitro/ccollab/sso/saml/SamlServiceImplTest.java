/*
 * Checks SamlServiceImpl against a SAML response signed with a freshly generated RSA key. The test
 * creates a PKCS12 store with the running JDK's keytool, signs the response's assertion with that
 * key through sign, and feeds each variant to handleSamlResponse base64-encoded. checkSignature is
 * expected to accept the signed response with the certificate in PEM form, after which getUserName
 * reads its subject. It must throw CollabException for a response changed after signing, one with
 * an unsigned assertion placed ahead of the signed one, and one never signed.
 */
package com.welvitro.ccollab.sso.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

class SamlServiceImplTest
{
    /**
     * The template holds one assertion with ID a1, which sign references as "#a1"; NAME is
     * replaced by the subject before signing.
     */
    private static final String ASSERTION = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"r1\">"
        + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a1\"><saml:Subject><saml:NameID>NAME</saml:NameID>"
        + "</saml:Subject></saml:Assertion></samlp:Response>";

    /** A response whose assertion the identity provider signed is accepted; one changed after signing is refused. */
    @Test
    void signedResponseOfTheIdentityProvider() throws Exception
    {
        // A fresh temporary directory keeps the store apart from other runs.
        final File store = new File( Files.createTempDirectory( "idp" ).toFile(), "idp.p12" );
        // Generates a 2048-bit RSA pair with a self-signed certificate valid for two days under
        // alias idp, and merges error output into standard output.
        final Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "idp",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", "secret", "-keypass", "secret" ).redirectErrorStream( true ).start();
        // The store is read only after keytool has exited with status 0, so the file is complete.
        assertEquals( 0, keytool.waitFor() );
        final KeyStore keys = KeyStore.getInstance( "PKCS12" );
        try ( FileInputStream in = new FileInputStream( store ) )
        {
            keys.load( in, "secret".toCharArray() );
        }
        // The certificate's DER encoding in base64, the body a PEM block carries.
        final String certificate = Base64.getEncoder().encodeToString( ( (X509Certificate) keys.getCertificate( "idp" ) ).getEncoded() );
        final PrivateKey key = (PrivateKey) keys.getKey( "idp", "secret".toCharArray() );

        final IEngineManager manager = EngineTestAccess.initializedEmbedded();
        final Engine engine = manager.acquire();
        final SamlServiceImpl service = new SamlServiceImpl( engine );
        final String signed = sign( ASSERTION.replace( "NAME", "frank@example.invalid" ), key );
        final SamlResponse response = service.handleSamlResponse( Base64.getEncoder().encodeToString( signed.getBytes( StandardCharsets.UTF_8 ) ) );
        // This call wraps the certificate in PEM begin and end lines; the later checks pass the
        // bare base64 body.
        service.checkSignature( response, "-----BEGIN CERTIFICATE-----\n" + certificate + "\n-----END CERTIFICATE-----" );
        assertEquals( "frank@example.invalid", service.getUserName( response ) );
        assertTrue( service.createIfNotExistUser( "frank@example.invalid", "frank", true ).isAdministrator() );

        // Changing the subject after signing changes the digested assertion, so its digest no
        // longer matches.
        final String forged = signed.replace( "frank@example.invalid", "mallory@example.invalid" );
        final SamlResponse changed = service.handleSamlResponse( Base64.getEncoder().encodeToString( forged.getBytes( StandardCharsets.UTF_8 ) ) );
        assertThrows( CollabException.class, () -> service.checkSignature( changed, certificate ) );
        // Places a second, unsigned assertion with ID x1 before the signed one, leaving the signed
        // assertion and its signature intact.
        final String wrapped = signed.replace( "<saml:Assertion", "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"x1\">"
            + "<saml:Subject><saml:NameID>mallory@example.invalid</saml:NameID></saml:Subject></saml:Assertion><saml:Assertion" );
        final SamlResponse injected = service.handleSamlResponse( Base64.getEncoder().encodeToString( wrapped.getBytes( StandardCharsets.UTF_8 ) ) );
        // The parsed subject comes from the first assertion in the document, the unsigned one.
        // checkSignature therefore has to refuse this response even though a valid signature is
        // present.
        assertEquals( "mallory@example.invalid", injected.getSubjectNameId() );
        assertThrows( CollabException.class, () -> service.checkSignature( injected, certificate ), "an unsigned assertion put before the signed one" );
        // The bare template carries no signature at all.
        final SamlResponse unsigned = service.handleSamlResponse( Base64.getEncoder().encodeToString( ASSERTION.getBytes( StandardCharsets.UTF_8 ) ) );
        assertThrows( CollabException.class, () -> service.checkSignature( unsigned, certificate ) );
        manager.putBack( engine, true );
    }

    /** Signs the assertion (enveloped signature) as an identity provider does. */
    private static String sign( String xml, PrivateKey key ) throws Exception
    {
        // The response is parsed by SamlResponse.parse, and the signature is inserted into the DOM
        // that call returns.
        final SamlResponse parsed = SamlResponse.parse( xml );
        final Element assertion = (Element) parsed.getDocument().getElementsByTagNameNS( "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion" ).item( 0 );
        // Declares ID as an XML ID attribute; without that, the "#a1" same-document reference
        // cannot be resolved while signing.
        assertion.setIdAttribute( "ID", true );
        final XMLSignatureFactory factory = XMLSignatureFactory.getInstance( "DOM" );
        // The signature ends up inside the assertion it covers, so the enveloped transform leaves
        // the Signature element out of the SHA-256 digest.
        final Reference reference = factory.newReference( "#a1", factory.newDigestMethod( DigestMethod.SHA256, null ),
            Collections.singletonList( factory.newTransform( Transform.ENVELOPED, (TransformParameterSpec) null ) ), null, null );
        // Exclusive canonicalisation, with RSA over SHA-256 named by its URI.
        final SignedInfo info = factory.newSignedInfo( factory.newCanonicalizationMethod( CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null ),
            factory.newSignatureMethod( "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null ), Collections.singletonList( reference ) );
        // With the assertion as parent, the Signature element is appended as the assertion's last
        // child.
        factory.newXMLSignature( info, null ).sign( new DOMSignContext( key, assertion ) );
        final StringWriter out = new StringWriter();
        // Serialises the whole response, not only the assertion, with a default identity
        // transformer.
        TransformerFactory.newInstance().newTransformer().transform( new DOMSource( parsed.getDocument() ), new StreamResult( out ) );
        return out.toString();
    }
}
