/*
 * Keeps a VsdxParser and one Section element for subclasses; both are fixed at construction, and
 * the element is reached only through getSectionNode.
 */
package inform.agent.schemes.converters.vsdx;

import org.w3c.dom.Element;

/**
 * Base of the parsers of a row section (a Section element of a shape).
 */
public class VsdxRowsSectionParser {
    protected final VsdxParser vsdxParser;
    private final Element sectionNode;

    VsdxRowsSectionParser(VsdxParser vsdxParser, Element sectionNode) {
        this.vsdxParser = vsdxParser;
        this.sectionNode = sectionNode;
    }

    protected Element getSectionNode() {
        return sectionNode;
    }
}
