/*
 * Carries embedded object data: the raw bytes, their detected format, and string attributes such
 * as extents and object size. Getters return 0 for absent size attributes. applyProperties layers
 * another instance over this one, and getOleFormat maps a file extension to a format.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.SchemeUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VsdxForeignData {
    public enum OleFormat {
        EMF,
        VSD,
        VSDX,
    }

    byte[] rawData;
    Map<String, String> attributes;
    OleFormat rawFormat;

    public byte[] getRawData() {
        return rawData;
    }

    public boolean hasAttribute(String attrName) {
        return (attributes == null) ? false : attributes.containsKey(attrName);
    }

    public String getAttribute(String attrName) {
        return (attributes == null) ? null : attributes.get(attrName);
    }

    public OleFormat getRawFormat() {
        return rawFormat;
    }

    /**
     * Copies the incoming bytes into a new array, so this object does not share the source's
     * array. The format is replaced only when the incoming one is set. Attributes are merged, with
     * incoming values overwriting keys that already exist.
     */
    void applyProperties(VsdxForeignData foreignData) {
        if (foreignData == null) {
            return;
        }
        if (foreignData.rawData != null) {
            this.rawData = Arrays.copyOf(foreignData.rawData, foreignData.rawData.length);
        }
        if (foreignData.rawFormat != null) {
            this.rawFormat = foreignData.rawFormat;
        }
        if (foreignData.attributes != null) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.putAll(foreignData.attributes);
        }
    }

    /**
     * Returns 0 when the attribute is absent. Otherwise the value goes through
     * SchemeUtils.convertInt.
     */
    public int getExtentX() {
        return hasAttribute("ExtentX") ? SchemeUtils.convertInt(getAttribute("ExtentX")) : 0;
    }

    public int getExtentY() {
        return hasAttribute("ExtentY") ? SchemeUtils.convertInt(getAttribute("ExtentY")) : 0;
    }

    /**
     * Returns 0.0 when the attribute is absent. Otherwise it goes through VsdxUtils.convertDouble
     * with a null second argument.
     */
    public double getObjectWidth() {
        return hasAttribute("ObjectWidth") ? VsdxUtils.convertDouble(getAttribute("ObjectWidth"), null) : 0.0;
    }

    public double getObjectHeight() {
        return hasAttribute("ObjectHeight") ? VsdxUtils.convertDouble(getAttribute("ObjectHeight"), null) : 0.0;
    }

    /**
     * The extension check ignores case. "A.VSDM" maps to VSDX, ".vdw" maps to VSD, ".wmf" maps to
     * EMF, and a null path or unknown extension gives null.
     */
    public static OleFormat getOleFormat(Path path) {
        String filename;
        if (path != null) {
            filename = path.toString().toLowerCase();
            if (filename.endsWith(".vsd") || filename.endsWith(".vdw")) {
                return OleFormat.VSD;
            } else if (filename.endsWith(".vsdx") || filename.endsWith(".vsdm") || filename.endsWith(".vstx")) {
                return OleFormat.VSDX;
            } else if (filename.endsWith(".emf") || filename.endsWith(".wmf")) {
                return OleFormat.EMF;
            }
        }
        return null;
    }
}
