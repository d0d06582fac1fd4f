/*
 * Drives the project's writers and readers the way their callers do. JsonWriter output is parsed
 * back with Jackson, and CsvWriter and XmlWriter output is compared character for character.
 * MultiEncodingReader is fed the same text in three encodings, and UniquePathManager is fed
 * repeated paths. Each writer wraps an in-memory sink and is flushed or closed before the sink is
 * read, so any buffered text has reached it.
 */
package com.welvitro.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class WritersTest
{
    /** A drop-down answer as the ajax controllers write it: commas, nesting and escaping make valid JSON. */
    @Test
    void jsonAsTheAjaxControllersWriteIt() throws Exception
    {
        final StringWriter text = new StringWriter();
        final JsonWriter json = new JsonWriter( text );
        json.printObjectStart();
        // The test never writes a separator, so a parse that succeeds shows that printProperty and
        // the start and end calls placed every comma between members themselves.
        json.printProperty( "count", 2 );
        // printPropertyKey writes only the key, so the next value written, here a whole array,
        // becomes its value.
        json.printPropertyKey( "items" );
        json.printArrayStart();
        // The names hold a double quote, a closing script tag and a newline, all of which need
        // escaping. Each item's id is the name's length: 7 and 13.
        for ( String name : new String[] { "Ann \"A\"", "</script><b>\n" } )
        {
            json.printObjectStart();
            json.printProperty( "id", name.length() );
            json.printProperty( "displayName", name );
            json.printObjectEnd();
        }
        json.printArrayEnd();
        json.printProperty( "success", true );
        json.printPropertyKey( "values" );
        // A List element is written as a nested array and a null element as the JSON literal null.
        json.printArray( new Object[] { "a", 1.5, null, Arrays.asList( "x" ) } );
        json.printObjectEnd();
        json.flush();

        final JsonNode tree = new ObjectMapper().readTree( text.toString() );
        assertEquals( 2, tree.get( "count" ).asInt() );
        assertEquals( "Ann \"A\"", tree.get( "items" ).get( 0 ).get( "displayName" ).asText() );
        assertEquals( "</script><b>\n", tree.get( "items" ).get( 1 ).get( "displayName" ).asText() );
        // The parsed value must still read "</script>" while the raw text must not contain it, so
        // the writer has to escape that sequence in a way JSON parsing undoes.
        assertEquals( -1, text.toString().indexOf( "</script>" ), "safe inside a script element" );
        assertEquals( "[\"a\",1.5,null,[\"x\"]]", tree.get( "values" ).toString() );
        assertEquals( true, tree.get( "success" ).asBoolean() );
    }

    /** A report exported as CSV: cells that need it are quoted, the header and rows end with CR LF. */
    @Test
    void csvAsTheReportExportWritesIt() throws Exception
    {
        final StringWriter text = new StringWriter();
        final CsvWriter csv = new CsvWriter( text );
        for ( String cell : new String[] { "Review", "Title" } )
            csv.writeCell( cell );
        csv.writeEndOfLine();
        csv.writeCell( "12" );
        csv.writeCell( "Fix \"a, b\"\nagain" );
        // A null cell still takes its place between commas as an empty field. The leading space of
        // the next cell forces quotes, just as the comma, quotes and newline do in the cell
        // before, whose inner quotes are doubled.
        csv.writeCell( null );
        csv.writeCell( " padded" );
        csv.writeEndOfLine();
        csv.close();
        // Rows end with CR LF, while the newline inside the quoted cell stays a lone LF.
        assertEquals( "Review,Title\r\n12,\"Fix \"\"a, b\"\"\nagain\",,\" padded\"\r\n", text.toString() );
    }

    /** Contents of unknown encoding are read by their byte order mark, else as UTF-8 when they are, else as Windows-1252. */
    @Test
    void contentsOfUnknownEncoding() throws Exception
    {
        assertEquals( "Grüße", MultiEncodingReader.convertToString( new java.io.ByteArrayInputStream( "Grüße".getBytes( StandardCharsets.UTF_8 ) ), true ) );
        // In Windows-1252, ü and ß are single high bytes that do not form valid UTF-8, so the
        // reader falls back to Windows-1252.
        assertEquals( "Grüße", MultiEncodingReader.convertToString( new java.io.ByteArrayInputStream( "Grüße".getBytes( "windows-1252" ) ), true ) );
        // The byte order mark written as UTF-16BE selects that charset, and the mark is left out
        // of the result.
        final byte[] utf16 = "\uFEFFπ".getBytes( StandardCharsets.UTF_16BE );
        assertEquals( "π", MultiEncodingReader.convertToString( new java.io.ByteArrayInputStream( utf16 ), true ) );
        // A null stream gives null rather than an exception.
        assertEquals( null, MultiEncodingReader.convertToString( null, true ) );
    }

    /** Zip entry paths given twice get numbers, case-insensitively. */
    @Test
    void uniquePaths()
    {
        // Clashes are found case-insensitively, but the suffix is added to the spelling just
        // given. That is why "src/main.java" becomes main-2 and a third request counts on to 3.
        // The suffix goes before the extension, yet the dot in the folder "v1.2" is not taken as
        // one, so "-2" ends the name.
        final UniquePathManager paths = new UniquePathManager();
        assertEquals( "src/Main.java", paths.addUniqueAutoIncrement( "src/Main.java" ) );
        assertEquals( "src/main-2.java", paths.addUniqueAutoIncrement( "src/main.java" ) );
        assertEquals( "src/Main-3.java", paths.addUniqueAutoIncrement( "src/Main.java" ) );
        assertEquals( "v1.2/README", paths.addUniqueAutoIncrement( "v1.2/README" ) );
        assertEquals( "v1.2/README-2", paths.addUniqueAutoIncrement( "v1.2/README" ) );
    }

    /** The search description as the OpenSearch servlet writes it. */
    @Test
    void xmlAsTheOpenSearchServletWritesIt() throws Exception
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final XmlWriter xml = new XmlWriter( bytes );
        // Starts the output with the XML declaration naming UTF-8, followed by a newline.
        xml.printDocumentStart();
        xml.printElementStart( "OpenSearchDescription" );
        xml.printAttribute( "xmlns", "http://a9.com/-/spec/opensearch/1.1/" );
        // Writes the start tag, the escaped text and the end tag in one call; &, < and > become
        // entities.
        xml.printElementWhole( "ShortName", "R&D <reviews>" );
        xml.printElementStart( "Url" );
        // In attribute values the double quote is escaped as well.
        xml.printAttribute( "template", "go?page=SuperSearch&q=\"{searchTerms}\"" );
        // An element ended with no content is written self-closing.
        xml.printElementEnd();
        xml.printElementStart( "Image" );
        xml.printAttribute( "height", 16 );
        xml.printContent( "http://host/favicon.ico" );
        // Once content is written the start tag is closed, so a later attribute throws. The writer
        // still ends both elements correctly afterwards.
        assertThrows( IllegalStateException.class, () -> xml.printAttribute( "width", 16 ) );
        xml.printElementEnd();
        xml.printElementEnd();
        xml.flush();
        assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                      + "<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\"><ShortName>R&amp;D &lt;reviews&gt;</ShortName>"
                      + "<Url template=\"go?page=SuperSearch&amp;q=&quot;{searchTerms}&quot;\"/><Image height=\"16\">http://host/favicon.ico</Image>"
                      + "</OpenSearchDescription>", new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
    }
}
