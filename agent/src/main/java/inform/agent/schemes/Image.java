/*
 * Keeps a bitmap as raw bytes under one tag. It can turn the bitmap into a full BMP file by
 * building the 14-byte file header from values read out of the bitmap's info header.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A raster image in the rectangle; Bmp holds a device-independent bitmap (a BMP file without its
 * 14-byte file header).
 */
public class Image extends Rectangle {
    public byte[] Bmp;

    /**
     * Writes Bmp as a BMP file: the file header, then the bitmap. The pixels start after the
     * info header and the colour table (biClrUsed entries, or 2^bitCount up to 8 bits per pixel).
     */
    public void saveBitmapToStream(ByteArrayOutputStream out) throws IOException {
        int infoSize = LittleEndian.getInt(Bmp, 0);
        // biBitCount is the 16-bit little-endian value at offset 14 of the info header. Offset 32
        // holds biClrUsed, which exists only when the header is at least 36 bytes long.
        int bitCount = (Bmp[14] & 0xff) | ((Bmp[15] & 0xff) << 8);
        int colorsUsed = infoSize >= 36 ? LittleEndian.getInt(Bmp, 32) : 0;
        if (colorsUsed == 0 && bitCount <= 8) {
            colorsUsed = 1 << bitCount;
        }
        byte[] header = new byte[14];
        header[0] = 'B';
        header[1] = 'M';
        LittleEndian.setInteger(14 + Bmp.length, header, 2);
        // Pixel offset example: a 40-byte header at 8 bits with biClrUsed 0 gives 14 + 40 + 4 *
        // 256 = 1078; at 24 bits there is no colour table and the offset is 54. Bytes 6 to 9 stay
        // zero.
        LittleEndian.setInteger(14 + infoSize + 4 * colorsUsed, header, 10);
        out.write(header);
        out.write(Bmp);
    }

    @Override
    public int shapeType() {
        return 209;
    }

    @Override
    protected void readTag(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
        if (tag == 151) {
            Bmp = reader.getRaw();
        } else {
            super.readTag(parser, reader, tag);
        }
    }

    @Override
    protected void writeTags(TaggedWriter writer) throws IOException {
        super.writeTags(writer);
        if (Bmp != null) {
            writer.putRaw(151, Bmp);
        }
    }
}
