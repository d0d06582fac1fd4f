/*
 * Fills one HeaderFooter from the child elements of its node, writing every value into the shared
 * headerFooter field. readElements walks the children, turns each element name into an index
 * through keys, and calls the matching load method, which reads that element's data through
 * attributes(). The two margins take a unit and then a number, the six text slots each take a
 * string, and the font element updates only the attributes it carries. finishLoad sets the color
 * from an attribute of the node itself, and registerHandlers maps the same nine names to method
 * references.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringSwitchMap;

/**
 * Reads header and footer child elements into one HeaderFooter. Elements with unknown names are
 * ignored.
 */
class HeaderFooterLoader extends ElementLoader {
    /**
     * Target of every load method; its header/footer node is also what the constructor hands to
     * the base loader.
     */
    private HeaderFooter headerFooter;
    /**
     * The order here must match the case numbers in readElements. For example, index 8 is
     * HeaderFooterFont.
     */
    private static final StringSwitchMap keys = new StringSwitchMap(new String[]{
            "HeaderMargin", "FooterMargin", "HeaderLeft", "HeaderCenter", "HeaderRight",
            "FooterLeft", "FooterCenter", "FooterRight", "HeaderFooterFont"});

    public HeaderFooterLoader(HeaderFooter headerFooter, LoadScope scope) {
        // The base loader is bound to the header/footer node, so attributes() and input() read
        // from that node's content.
        super(headerFooter.getHeaderFooterNode(), scope);
        this.headerFooter = headerFooter;
    }

    @Override
    protected void readElements() throws Exception {
        // A single ElementName is reused; each call to readNextElement overwrites its text with
        // the next child's name, and the loop ends once that call returns false.
        ElementName name = new ElementName();
        name.setText("");
        while (ElementReader.readNextElement(name, input().getDepth())) {
            // For example, an element named "FooterLeft" gives index 5 and reaches loadFooterLeft,
            // while a name missing from keys falls to the default branch.
            switch (keys.indexOf(name.getText())) {
                case 0:
                    loadHeaderMargin();
                    break;
                case 1:
                    loadFooterMargin();
                    break;
                case 2:
                    loadHeaderLeft();
                    break;
                case 3:
                    loadHeaderCenter();
                    break;
                case 4:
                    loadHeaderRight();
                    break;
                case 5:
                    loadFooterLeft();
                    break;
                case 6:
                    loadFooterCenter();
                    break;
                case 7:
                    loadFooterRight();
                    break;
                case 8:
                    loadHeaderFooterFont();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void registerHandlers() throws Exception {
        // Registers the same nine element names as keys. Each maps to a method reference given by
        // name.
        registry().register("HeaderMargin", new MethodRef[]{new MethodRef(this, "LoadHeaderMargin")});
        registry().register("FooterMargin", new MethodRef[]{new MethodRef(this, "LoadFooterMargin")});
        registry().register("HeaderLeft", new MethodRef[]{new MethodRef(this, "LoadHeaderLeft")});
        registry().register("HeaderCenter", new MethodRef[]{new MethodRef(this, "LoadHeaderCenter")});
        registry().register("HeaderRight", new MethodRef[]{new MethodRef(this, "LoadHeaderRight")});
        registry().register("FooterLeft", new MethodRef[]{new MethodRef(this, "LoadFooterLeft")});
        registry().register("FooterCenter", new MethodRef[]{new MethodRef(this, "LoadFooterCenter")});
        registry().register("FooterRight", new MethodRef[]{new MethodRef(this, "LoadFooterRight")});
        registry().register("HeaderFooterFont", new MethodRef[]{new MethodRef(this, "LoadHeaderFooterFont")});
    }

    @Override
    protected void finishLoad() {
        // When the attribute is absent, the color defaults to "#000000".
        headerFooter.setHeaderFooterColor(Units.parseColor(attributes().getAttribute("HeaderFooterColor", "#000000")));
    }

    public void loadHeaderMargin() throws Exception {
        // The unit is read before the value. A missing Unit attribute keeps the current unit.
        headerFooter.getHeaderMargin().setUnit(Units.parseUnit(attributes().getAttribute("Unit", Units.unitToString(headerFooter.getHeaderMargin().getUnit()))));
        // The number is stored as read, with no conversion, so it is in whatever unit the line
        // above left in place.
        headerFooter.getHeaderMargin().setValue(attributes().readDouble());
    }

    public void loadFooterMargin() throws Exception {
        // Same steps as loadHeaderMargin: the unit first, defaulting to the current unit, then the
        // value.
        headerFooter.getFooterMargin().setUnit(Units.parseUnit(attributes().getAttribute("Unit", Units.unitToString(headerFooter.getFooterMargin().getUnit()))));
        headerFooter.getFooterMargin().setValue(attributes().readDouble());
    }

    public void loadHeaderLeft() throws Exception {
        // Each text slot is replaced whole by the element's string content; the slots do not share
        // state.
        headerFooter.setHeaderLeft(attributes().readString());
    }

    public void loadHeaderCenter() throws Exception {
        headerFooter.setHeaderCenter(attributes().readString());
    }

    public void loadHeaderRight() throws Exception {
        headerFooter.setHeaderRight(attributes().readString());
    }

    public void loadFooterLeft() throws Exception {
        headerFooter.setFooterLeft(attributes().readString());
    }

    public void loadFooterCenter() throws Exception {
        headerFooter.setFooterCenter(attributes().readString());
    }

    public void loadFooterRight() throws Exception {
        headerFooter.setFooterRight(attributes().readString());
    }

    /**
     * Every missing attribute keeps the font's current value, so a partial element changes only
     * the fields it carries.
     */
    public void loadHeaderFooterFont() {
        HeaderFooterFont headerFooterFont = headerFooter.getHeaderFooterFont();
        headerFooterFont.setHeight(attributes().getIntAttribute("Height", headerFooterFont.getHeight()));
        headerFooterFont.setWidth(attributes().getIntAttribute("Width", headerFooterFont.getWidth()));
        headerFooterFont.setEscapement(attributes().getIntAttribute("Escapement", headerFooterFont.getEscapement()));
        headerFooterFont.setOrientation(attributes().getIntAttribute("Orientation", headerFooterFont.getOrientation()));
        headerFooterFont.setWeight(attributes().getIntAttribute("Weight", headerFooterFont.getWeight()));
        headerFooterFont.setItalic(attributes().getBooleanAttribute("Italic", headerFooterFont.getItalic()));
        headerFooterFont.setUnderline(attributes().getBooleanAttribute("Underline", headerFooterFont.getUnderline()));
        headerFooterFont.setStrikeOut(attributes().getBooleanAttribute("StrikeOut", headerFooterFont.getStrikeOut()));
        headerFooterFont.setCharSet(attributes().getIntAttribute("CharSet", headerFooterFont.getCharSet()));
        headerFooterFont.setOutPrecision(attributes().getIntAttribute("OutPrecision", headerFooterFont.getOutPrecision()));
        headerFooterFont.setClipPrecision(attributes().getIntAttribute("ClipPrecision", headerFooterFont.getClipPrecision()));
        headerFooterFont.setQuality(attributes().getIntAttribute("Quality", headerFooterFont.getQuality()));
        headerFooterFont.setPitchAndFamily(attributes().getIntAttribute("PitchAndFamily", headerFooterFont.getPitchAndFamily()));
        // FaceName is the one font field read as a plain string rather than as an int or a
        // boolean.
        headerFooterFont.setFaceName(attributes().getAttribute("FaceName", headerFooterFont.getFaceName()));
    }
}
