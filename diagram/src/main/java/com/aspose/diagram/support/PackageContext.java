/*
 * Collects the shared resources of an output package: images deduplicated by their decoded
 * content, a character table per font, bookmark ids, and generated part names placed under
 * basePath. Image and font part names are built once and cached, so repeated requests for the same
 * image data or font key return the same name. Subclasses write the collected fonts and images in
 * save, which does nothing here.
 */
package com.aspose.diagram.support;


import java.util.ArrayList;
import java.util.HashMap;

public abstract class PackageContext {

    private int bookmarkCount;
    private int imageCount;
    private StringBuilder filterBuffer = new StringBuilder();
    private String basePath;
    private HashMap images = new HashMap();
    /**
     * Decoded byte arrays, keyed by the hashCode of the input array.
     */
    private HashMap fontDataCache = new HashMap();
    private ResourceTree fontTable = new ResourceTree();// < string, CharTable >
    /**
     * Maps a FontPart key to the part name generated for it.
     */
    private HashMap fontNames = new HashMap();
    private HashMap bookmarks = new HashMap();// < String, String >
    private DocumentProperties relationships = new DocumentProperties();
    private ArrayList bookmarkList = new ArrayList();

    protected PackageContext(String basePath) {
        this.basePath = basePath;
    }

    public String getFontPartName(FontPart fontPart) {
        return computeFontPartName(fontPart);
    }

    public CachedImage addImage(byte[] data, ImageKeyCalculator keyCalculator) throws Exception {
        byte[] decoded = getDeobfuscatedFont(data);
        // The dedup key comes from the decoded bytes before any conversion, so a repeated image
        // skips conversion and gets the stored CachedImage back.
        int key = ImageKeyCalculator.computeKey(decoded, keyCalculator);
        CachedImage imageRef = (CachedImage) this.images.get(key);
        if (imageRef == null) {

            if (keyCalculator != null && keyCalculator.needsConversion()) {
                ResourceHandle h = keyCalculator.convert(decoded);
                try {
                    // Converted output replaces the decoded bytes, so the part name, content type
                    // and stored data all describe the converted form; the handle is disposed even
                    // if reading fails.
                    decoded = Deflater.read(h);
                } finally {
                    if (h != null) {
                        h.dispose();
                    }
                }
            }

            imageRef = new CachedImage(createImagePartName(decoded), DpiProvider.getContentType(decoded), decoded);
            images.put(key, imageRef);
        }
        return imageRef;
    }

    public void save() throws Exception {
    }

    public String getBookmarkName(String name) {
        // Gives each distinct name a stable id: the first name seen maps to bookmark_0, the next
        // to bookmark_1, and asking again for a known name returns its earlier id.
        String key = (String) bookmarks.get(name);
        if (key != null) {
            return key;
        } else {
            key = StringHelper.format("bookmark_{0}", new Object[] { bookmarkCount++ });
            bookmarks.put(name, key);
        }
        return key;
    }

    public String getFilteredChars(FontPart ttFont, String word) {
        CharTable table = getOrCreateFontPart(ttFont);
        // The buffer is shared across calls, so it is cleared first and its contents are copied
        // out as a String at the end.
        filterBuffer.setLength(0);

        for (int index = 0; index < word.length(); ++index) {
            // Characters with no entry in the font's CharTable are dropped; with 'x' absent, "box"
            // yields "bo".
            if (table.indexOf(word.charAt(index)) >= 0) {
                filterBuffer.append(word.charAt(index));
            }
        }
        return StringHelper.asString(filterBuffer);
    }

    public void addBookmark(int pageNumber, String bookmarkName) {
        ListUtil.add(this.bookmarkList, new Bookmark(pageNumber, bookmarkName));
    }

    private byte[] getDeobfuscatedFont(byte[] data) throws Exception {
        // For arrays hashCode is the identity hash, so only the same array instance hits the cache
        // and an equal array elsewhere is decoded again.
        int key = data.hashCode();
        byte[] deobfuscated = (byte[]) this.fontDataCache.get(key);

        if (deobfuscated == null) {
            deobfuscated = Deflater.decode(data);
            fontDataCache.put(key, deobfuscated);
        }
        return deobfuscated;
    }

    private CharTable getOrCreateFontPart(FontPart ttFont) {
        String fontName = computeFontPartName(ttFont);
        CharTable table = (CharTable) this.fontTable.get(fontName);
        if (table == null) {
            table = new CharTable(ttFont, false);
            fontTable.put(fontName, table);
        }
        return table;
    }

    private String createImagePartName(byte[] data) throws Exception {
        int imageType = DpiProvider.getImageType(data);
        return this.resolvePath(StringHelper.format("image{0}.{1}", new Object[] { nextImageIndex(), DpiProvider.getExtension(imageType) }));
    }

    private String computeFontPartName(FontPart ttFont) {
        String fileName = Convert.as(fontNames.get(ttFont.getKey()), String.class);
        if (fileName == null) {
            // Sixteen bytes: the name hash at offset 0, the style at offset 4, and bytes 8 to 15
            // left at zero, so the GUID depends only on name and style.
            byte[] bytes = new byte[16];
            RoundingUtil.writeInt(computeHash(ttFont.getName()), bytes, 0);
            RoundingUtil.writeInt(ttFont.getStyle(), bytes, 4);

            Guid guidBytes = new Guid(bytes);
            String extension = "odttf";
            String guidName = guidBytes.format("D");
            // Gives "<guid>.odttf" joined to basePath; with basePath "fonts" this is
            // "fonts/<guid>.odttf".
            fileName = resolvePath(StringHelper.format("{0}.{1}", new Object[] { guidName, extension }));

            fontNames.put(ttFont.getKey(), fileName);
        }
        return fileName;
    }

    private String resolvePath(String shortFileName) {
        return PathUtil.combinePath(this.basePath, shortFileName);
    }

    // Hashes the text in blocks of four characters, two of them into each half of the hash.
    private static int computeHash(String text) {
        // Both halves start from the same seed; each round multiplies by 33 through the
        // shift-and-add, mixes in the top bits with an arithmetic shift by 27, then XORs in a
        // character pair, and int overflow simply wraps.
        int ml = 352654597;
        int mh = ml;

        int chars = 0;
        for (int remaining = text.length(); remaining > 0; remaining -= 4) {
            char first = text.charAt(chars);
            char second = '\0';
            if (remaining > 1) {
                second = text.charAt(chars + 1);
            }
            char third = '\0';
            if (remaining > 2) {
                third = text.charAt(chars + 2);
            }
            char fourth = '\0';
            if (remaining > 3) {
                fourth = text.charAt(chars + 3);
            }
            int l = (second << 16) + first;
            int m = (fourth << 16) + third;

            ml = ((ml << 5) + ml + (ml >> 27)) ^ l;
            // With two or fewer characters left only the low half takes them, so "ab" updates ml
            // once and leaves mh at its seed; an empty string skips the loop and returns the mix
            // of the two seeds.
            if (remaining <= 2) {
                break;
            }
            mh = ((mh << 5) + mh + (mh >> 27)) ^ m;
            chars += 4;
        }
        return ml + mh * 1566083941;
    }

    private int nextImageIndex() {
        // Pre-increment, so the first image is named image1.
        return ++imageCount;
    }

    public DocumentProperties getRelationships() {
        return relationships;
    }

    public void setRelationships(DocumentProperties value) {
        relationships = value;
    }

    public ResourceTree getFontTable() {
        return fontTable;
    }

    protected HashMap getImages() {
        return images;
    }

}
