package com.aspose.diagram.support;

public class FileHeader {
    public String tag;
    public int major;
    public int minor;
    public int revision;

    /**
     * Reads a four-byte tag and then three ints. write emits the same fields in the same order, so
     * the two must change together.
     */
    public FileHeader(FontDataStream s) throws Exception {
        tag = new String(s.readBytes(4));
        major = s.readInt();
        minor = s.readInt();
        revision = s.readInt();
    }

    public void write(FontDataWriter w) throws Exception {
        // Writes one byte per tag character, keeping only the low eight bits. It mirrors the
        // constructor only while the tag holds exactly four characters.
        for (int i = 0; i < tag.length(); ++i) w.writeByte((byte)tag.charAt(i));
        w.writeInt(major);
        w.writeInt(minor);
        w.writeInt(revision);
    }

    /**
     * Computes 32 bit checksum for byte array.
     *
     * @param buffer - Byte array over which to compute checksum
     * @param begin  - First position in the array that contributes to checksum computation
     * @param length - Total number of bytes to sum to compute checksum
     */
    public static int computeChecksum(byte[] buffer, int begin, int length) {
        int sum = 0;
        int j = begin;

        // Sums whole big-endian words, wrapping on int overflow. For example, bytes 00 00 01 02
        // add 258.
        for (int i = 0; i < (length / 4); i++) {
            sum += (((buffer[j++]) & 0xff) << 24) |
                   (((buffer[j++]) & 0xff) << 16) |
                   (((buffer[j++]) & 0xff) << 8) |
                   ((buffer[j++]) & 0xff);
        }

        // Remaining bytes are padded with zeros to a full 32 bit word.
        int leftOver = 0;
        // At most three bytes remain, because length % 4 is below 4. For example, leftover bytes
        // AA BB CC add 0xAABBCC00.
        if (j < begin + length) {
            leftOver += (((buffer[j++]) & 0xff) << 24);
        }
        if (j < begin + length) {
            leftOver += (((buffer[j++]) & 0xff) << 16);
        }
        if (j < begin + length) {
            leftOver += (((buffer[j++]) & 0xff) << 8);
        }
        sum += leftOver;
        return sum;
    }
}
