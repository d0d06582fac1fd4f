package inform.adt.taggedio;

/**
 * The byte buffer that tagged writers write into and that raw blocks are taken from.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
