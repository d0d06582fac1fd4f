/*
 * Turns a stored Version into text for syntax-highlighted display. createContentSource picks a
 * highlighting schema from the version's file path and wraps the decoded text with it, while
 * getContentAsString does the decoding. Decoding uses the given charset when one is supplied, or
 * MultiEncodingReader when charset is null. Read and decode failures become a starred placeholder
 * message instead of an exception, so the caller still has text to show.
 */
package com.welvitro.ccollab.coloring;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.coloring.ContentSourceString;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.io.MultiEncodingReader;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;

public class VersionContentSourceFactory
{
    public static IContentSource createContentSource(IHighlightingSchemasManager highlightingSchemasManager, Version version, Charset charset)
    {
        IHighlightingSchema highlightingSchema = FileTypeUtils.getHighlightingSchema(highlightingSchemasManager, version.getFilePath());
        return new ContentSourceString(highlightingSchema, getContentAsString(version, charset), charset);
    }

    public static String getContentAsString(Version version, Charset charset)
    {
        // A null version gives the unavailable placeholder instead of an exception.
        if (version == null)
            return CONTENT_UNAVAILABLE;

        if (charset != null)
        {
            InputStream contentStream = null;
            InputStreamReader reader = null;
            try
            {
                contentStream = version.getContentStream();
                // A version with no stored stream gets the same placeholder as one whose read
                // fails.
                if (contentStream == null)
                    return CONTENT_UNAVAILABLE;
                reader = new InputStreamReader(contentStream, charset);
                return IOUtils.toString(reader);
            }
            catch (CharConversionException cce)
            {
                // The two decoding exceptions are both IOExceptions, so they must be caught before
                // the IOException clause. They name the charset in the message; for example, UTF-8
                // yields "The content could not be decoded in the UTF-8 character set."
                return MessageFormat.format(INVALID_CHARSET_FORMAT, charset.name());
            }
            catch (CharacterCodingException cce)
            {
                return MessageFormat.format(INVALID_CHARSET_FORMAT, charset.name());
            }
            catch (IOException ioe)
            {
                return CONTENT_UNAVAILABLE;
            }
            finally
            {
                // Both are closed quietly, so a close failure cannot replace the value already
                // returned. Closing the stream as well covers the case where the reader was never
                // created.
                IOUtils.closeQuietly(contentStream);
                IOUtils.closeQuietly(reader);
            }
        }
        // This is reached only when charset is null. The stream goes to MultiEncodingReader with
        // the flag true, and a null result becomes the placeholder.
        try
        {
            String result = MultiEncodingReader.convertToString(version.getContentStream(), true);
            if (result != null)
                return result;

            return CONTENT_UNAVAILABLE;
        }
        catch (IOException e)
        {
            return CONTENT_UNAVAILABLE;
        }
    }

    /**
     * The product name is read once, when the class loads, so this message uses Product.current as
     * it was at that moment.
     */
    private final static String CONTENT_UNAVAILABLE = "*********\nContent unavailable.\nThis content may have been archived by the " +  Product.current.getProductName() + " administrator.\n*********";
    private static final String INVALID_CHARSET_FORMAT =  "*********\nThe content could not be decoded in the {0} character set.\n*********";
}
