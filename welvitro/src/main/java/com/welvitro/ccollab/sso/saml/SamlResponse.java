/*
 * Extracts the user's identity from a SAML 2.0 response once, at construction. parse builds a
 * namespace-aware DOM and hands it to the constructor, which reads the subject's name id and
 * collects attribute values into fields that never change afterwards. The document itself is kept
 * so other code can check it, for instance its signature. The getters only return what the
 * constructor found.
 */
package com.welvitro.ccollab.sso.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * What an identity provider's SAML 2.0 response says of the user: the name id of the assertion's
 * subject and the values of its attributes.
 */
public class SamlResponse {

    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final Document document;
    private final String subjectNameId;
    private final Map<String, List<String>> attributeValues;

    /** Reads the response document (the decoded SAMLResponse parameter). */
    public SamlResponse(Document document) {
        this.document = document;
        // Searches the whole document, taking the first Subject found and the first NameID inside
        // it, trimmed. Without either, the name id stays null.
        final NodeList subjects = document.getElementsByTagNameNS(ASSERTION_NS, "Subject");
        String nameId = null;
        if (subjects.getLength() > 0) {
            final NodeList nameIds = ((Element) subjects.item(0)).getElementsByTagNameNS(ASSERTION_NS, "NameID");
            if (nameIds.getLength() > 0) {
                nameId = nameIds.item(0).getTextContent().trim();
            }
        }
        this.subjectNameId = nameId;
        final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        final NodeList attributes = document.getElementsByTagNameNS(ASSERTION_NS, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            final Element attribute = (Element) attributes.item(i);
            // Attributes with the same Name share one list: two role attributes with values a and
            // b give role mapped to [a, b].
            List<String> list = values.get(attribute.getAttribute("Name"));
            if (list == null) {
                list = new ArrayList<String>();
                values.put(attribute.getAttribute("Name"), list);
            }
            // An attribute with no AttributeValue elements still appears, with an empty list.
            final NodeList attributeValueNodes = attribute.getElementsByTagNameNS(ASSERTION_NS, "AttributeValue");
            for (int j = 0; j < attributeValueNodes.getLength(); j++) {
                list.add(attributeValueNodes.item(j).getTextContent().trim());
            }
        }
        // The map is wrapped as unmodifiable, so callers cannot add or remove names.
        this.attributeValues = Collections.unmodifiableMap(values);
    }

    /** Parses the XML of a response; documents with a DOCTYPE are refused. */
    public static SamlResponse parse(String xml) throws IOException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, the NS lookups in the constructor would match nothing.
            factory.setNamespaceAware(true);
            // A DOCTYPE makes parsing fail with a SAXException, which leaves as the IOException
            // below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // The string is turned into UTF-8 bytes for the parser.
            return new SamlResponse(builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Not a SAML response: " + e.getMessage(), e);
        }
    }

    /** The response document, e.g. for checking its signature. */
    public Document getDocument() {
        return document;
    }

    /** The name id of the assertion's subject (the user), null if it has none. */
    public String getSubjectNameId() {
        return subjectNameId;
    }

    /** Each attribute's name to its values, in the order of the response. */
    public Map<String, List<String>> getAttributeValues() {
        return attributeValues;
    }
}
