/*
 * Reads the first image file directory of a TIFF held in a stream or byte array and keeps the few
 * header fields that decide whether isSupported accepts the image's layout. Parsing runs once in
 * the constructor, and offsets inside the file are taken relative to the stream position at that
 * moment, so a TIFF embedded in a larger stream still resolves. Tags outside the switch are
 * ignored and every field starts from a default, so a missing tag leaves that default in place.
 */
package com.aspose.diagram.support;


public class TiffDecoder {
    private long startPosition;
    private long imageWidth;
    private long imageLength;
    private double xResolution;
    private double yResolution;
    /**
     * This default matches none of the photometric values the layout checks accept, so an image
     * without this tag, or one that fails the 42 check, is never supported.
     */
    private int photometric = 0x7fff;
    private int resolutionUnit = 2;
    private int compression = 1;
    private int planarConfig = 1;
    private int inkSet = 1;
    private int samplesPerPixel = 1;
    private int numberOfInks = 4;
    /**
     * A single zero entry, which isMonochrome accepts when the tag is absent.
     */
    private int bitsPerSample[] = { 0 };

    public TiffDecoder(byte[] buffer) throws Exception {
        this(new FontDataStream(new MemoryStream(buffer)));
    }

    public TiffDecoder(FontDataStream s) throws Exception {
        startPosition = s.getStream().getPosition();
        parseIfd(s);
    }

    private void parseIfd(FontDataStream s) throws Exception {
        // The byte-order mark is read without swapping; 0x4d4d reads the same in either byte
        // order, so no swap is needed to test it.
        boolean bigEndian = (s.readShort() == 0x4d4d);
        int fortyTwo = readUShort(s, bigEndian);

        // Any value other than 42 stops parsing and leaves every field at its default.
        if ((fortyTwo & 0xffff) != 42) {return;}

        long ifdOffset = readUInt(s, bigEndian);
        // The offset is an unsigned 32-bit value, masked to a non-negative long before it is added
        // to startPosition.
        s.getStream().setPosition(startPosition + (ifdOffset & 0xffffffffl));
        int entryCount = readUShort(s, bigEndian);
        long ifdEntry = s.getStream().getPosition();

        for (int i = 0; i < (entryCount & 0xffff); ++i) {
            s.getStream().setPosition(ifdEntry);
            // Each entry is 12 bytes (tag, type, count, value or offset); the next start is fixed
            // before reading because reading a value may seek elsewhere in the stream.
            ifdEntry += 12;
            int tag = readUShort(s, bigEndian);
            int type = readUShort(s, bigEndian);
            long count = readUInt(s, bigEndian);

            // Values larger than 4 bytes are stored at an offset instead of inside the entry
            if    (((type & 0xffff) == 1 || (type & 0xffff) == 2) && (count & 0xffffffffl) > 4
                || (type & 0xffff) == 3 && (count & 0xffffffffl) > 2
                || (type & 0xffff) == 4 && (count & 0xffffffffl) > 1
                || (type & 0xffff) == 5
            ) {
                // The inline slot holds 4 bytes: three type-3 bits-per-sample values need 6, so
                // the entry holds an offset and the stream seeks there, while one 32-bit width
                // stays inline; type 5 values, two 32-bit integers, always sit at an offset.
                long fileOffset = readUInt(s, bigEndian);
                s.getStream().setPosition(startPosition + (fileOffset & 0xffffffffl));
            }

            switch (tag) {
                case 256:// Image width
                    // Width and length accept 16-bit (type 3) storage; any other type is read as a
                    // 32-bit value.
                    this.imageWidth = (type & 0xffff) == 3 ? readUShort(s, bigEndian) : readUInt(s, bigEndian);
                    break;

                case 257:// Image length
                    this.imageLength = (type & 0xffff) == 3 ? readUShort(s, bigEndian) : readUInt(s, bigEndian);
                    break;

                case 258:// Bits per sample
                    // Reads count 16-bit values, e.g. three entries 8, 8, 8 for a three-sample
                    // image.
                    this.bitsPerSample = readIntArray(s, bigEndian, count);
                    break;

                case 259:// Compression
                    this.compression = readUShort(s, bigEndian) & 0xffff;
                    break;

                case 262:// Photometric interpretation
                    this.photometric = readUShort(s, bigEndian) & 0xffff;
                    break;

                case 277:
                    // Samples per pixel
                    this.samplesPerPixel = readUShort(s, bigEndian);
                    break;

                case 282:
                    // X resolution
                    this.xResolution = readRational(s, bigEndian);
                    break;

                case 283:
                    // Y resolution
                    this.yResolution = readRational(s, bigEndian);
                    break;

                case 284:
                    // Planar configuration
                    this.planarConfig = readUShort(s, bigEndian) & 0xffff;
                    break;

                case 296:
                    // Resolution unit
                    this.resolutionUnit = readUShort(s, bigEndian) & 0xffff;
                    break;

                case 332:
                    // Ink set
                    this.inkSet = readUShort(s, bigEndian) & 0xffff;
                    break;

                case 334:
                    // Number of inks
                    this.numberOfInks = readUShort(s, bigEndian);
                    break;

                default:
                    break;
            }
        }
    }

    private static int readUShort(FontDataStream s, boolean bigEndian) throws Exception {
        // The underlying read is big-endian, so values from little-endian files get their bytes
        // swapped.
        int v = s.readUShort();
        if (!bigEndian) {v = ByteOrderUtils.reverseUShort(v);}
        return v;
    }

    private static long readUInt(FontDataStream s, boolean bigEndian) throws Exception {
        long v = s.readUInt();
        if (!bigEndian) {v = ByteOrderUtils.reverseUInt(v);}
        return v;
    }

    private static int[] readIntArray(FontDataStream s, boolean bigEndian, long count) throws Exception {
        long n = count & 0xffffffffl;
        // Guards the allocation: count may not exceed the 2-byte values left in the stream; with
        // length 100 and position 90 at most 5 are allowed.
        long available = (s.getStream().getLength() - s.getStream().getPosition()) / 2;
        if (n > available || n > Integer.MAX_VALUE) {
            throw new IllegalStateException("Invalid TIFF value count.");
        }
        int[] a = new int[(int) n];

        for (int i = 0; i < a.length; ++i) {
            a[i] = readUShort(s, bigEndian);
        }
        return a;
    }

    private static double readRational(FontDataStream s, boolean bigEndian) throws Exception {
        long numer = readUInt(s, bigEndian);
        long denom = readUInt(s, bigEndian);
        // A zero denominator yields 0.0 instead of raising a division error.
        return ((denom & 0xffffffffl) != 0) ? ((numer & 0xffffffffl) / (denom & 0xffffffffl)) : 0.0;
    }

    /**
     * Needs a resolution unit of 1, 2 or 3, plus a match in at least one of the layout checks.
     */
    public boolean isSupported() {
        if (resolutionUnit != 1 && resolutionUnit != 2 && resolutionUnit != 3) {
            return false;
        }
        return this.isMonochrome() || this.isGrayscale() || this.isRgb() || this.isRgbChunky() || this.isCmyk();
    }

    private boolean isMonochrome() {
        // Photometric 0 or 1 with a first sample size of 0 or 1 bits and one of six compression
        // codes.
        return (this.photometric == 0 || this.photometric == 1) && ((this.bitsPerSample[0] & 0xffff) == 0 || (this.bitsPerSample[0] & 0xffff) == 1) && (this.compression == 1 || this.compression == 2 || this.compression == 3 || this.compression == 4 || this.compression == 5 || this.compression == 0x8005);
    }

    private boolean isGrayscale() {
        // Same photometric values as isMonochrome but 4, 8 or 16 bits with a narrower compression
        // set; only the first sample size is checked.
        return (this.photometric == 0 || this.photometric == 1) && ((this.bitsPerSample[0] & 0xffff) == 4 || (this.bitsPerSample[0] & 0xffff) == 8 || (this.bitsPerSample[0] & 0xffff) == 16) && (this.compression == 1 || this.compression == 2 || this.compression == 0x8005);
    }

    private boolean isRgb() {
        // Photometric 3 with 1, 4 or 8 bits in the first sample and compression 1, 5 or 0x8005.
        return this.photometric == 3 && ((this.bitsPerSample[0] & 0xffff) == 1 || (this.bitsPerSample[0] & 0xffff) == 4 || (this.bitsPerSample[0] & 0xffff) == 8) && (this.compression == 1 || this.compression == 5 || this.compression == 0x8005);
    }

    /**
     * Photometric 2 and planar config 1 with all sample sizes equal and 8 or 16 bits, e.g.
     * bitsPerSample {8,8,8} with samplesPerPixel 3.
     */
    private boolean isRgbChunky() {
        // The sample-size array must have exactly as many entries as the samplesPerPixel field
        // states.
        return this.photometric == 2 && this.planarConfig == 1 && this.bitsPerSample.length == (this.samplesPerPixel & 0xffff) && this.isContiguous() && (this.compression == 1 || this.compression == 5 || this.compression == 6 || this.compression == 0x8005);
    }

    private boolean isCmyk() {
        // Ink set 1 and four inks are also the field defaults, so files without those tags still
        // pass; e.g. {8,8,8,8} with four samples per pixel.
        return this.photometric == 5 && this.planarConfig == 1 && this.inkSet == 1 && this.numberOfInks == 4 && this.bitsPerSample.length == (this.samplesPerPixel & 0xffff) && this.isContiguous() && (this.compression == 1 || this.compression == 5 || this.compression == 6 || this.compression == 0x8005);
    }

    private boolean isContiguous() {
        // Starts from whether the first size is 8 or 16, then ANDs in equality with every entry;
        // {8,8,16} fails, and so does {4,4,4}.
        boolean result = (this.bitsPerSample[0] & 0xffff) == 8 || (this.bitsPerSample[0] & 0xffff) == 16;
        for (int i = 0; i < this.bitsPerSample.length; ++i) {
            result = result && (this.bitsPerSample[i] == this.bitsPerSample[0]);
        }
        return result;
    }
}
