/*
 * Reads and writes the settings of a non-visual component that describes a DBF file: its path,
 * code page, writable flag, table description and field list. Loading walks tags until getNextTag
 * returns 0 and passes unknown tags to the base class. The field list is a nested stream whose
 * 0x002B entries are each parsed by a new DDbfField. Storing fills the header array and writes the
 * same tags, with the field list as an empty 0x002B marker followed by a raw 0x002B block.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * DbfReader is object used to parse DBF files.
 * It is a non-visual object.
 */
public class DDbfReader extends NonVisualComponent {

    public DDbfReader(int id, int options) {
        super(401, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // A tag of 0 ends the content.
        while ( (tag = in.getNextTag()) != 0) {
            switch(tag) {
            case 0x0028: // DBF_READER_DBF_FILE_NAME_exp:  Path to the opened file
                fileName.loadTaggedContent(in);
                break;
            case 0x0029: // DBF_READER_DBF_CODE_PAGE_exp:  Code page
                codePage.loadTaggedContent(in);
                break;
            case 0x002A: // DBF_READER_DBF_WRITEABLE_exp: Allows data modification in file.
                // The tag alone sets the flag; no value is read, matching storing, which writes an
                // empty tag only when the flag is true.
                dbfWritable.value = true;
                break;
            case 0x002B: // DBF_READER_DBF_FIELDS_ARR_exp:  fields of DBF file
                // Inside the nested stream only entries tagged 0x002B become fields; any other tag
                // is skipped.
                TaggedReader fieldsReader = new TaggedReader(in.getStream());
                while(fieldsReader.next()) {
                    if (fieldsReader.getCurrentTag() == 0x002B) {
                        DDbfField field = new DDbfField(this);
                        // Each entry gets its own reader over its raw bytes, so a field cannot
                        // read past its entry.
                        TaggedReader fieldReader = new TaggedReader(fieldsReader.getRaw());
                        fieldsArr.properties.add(field);
                        field.loadTaggedContent(fieldReader);
                    }
                }
                break;
            case 0x0016: // DBF_READER_DBF_DESCRIPTION_exp:  Table structure description
                dbfDescription.loadTaggedContent(in);
                break;
            default:
                super.loadTag(in);
                break;
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        // Only header slots 0, 1 and 6 are set here; the others stay as the caller passed them.
        header[0] = super.type.value;
        header[1] = id.value;
        header[6] = options;

        if (!dbfDescription.isEmpty()) {
            dbfDescription.storeTaggedContentAs(0x0016, out);
        }
        if (!fileName.isEmpty()) {
            // Written with putAnsi, and only when the name is not empty.
            out.putAnsi(0x0028, fileName.value);
        }
        if (dbfWritable.value) {
            out.putEmpty(0x002A);
        }
        codePage.storeTaggedContentAs(0x0029, out);

        // All entries build up in one buffer; each writer is flushed so its bytes reach data
        // before the next entry.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for(DProperty p : fieldsArr.properties) {
            TaggedWriter stream = new TaggedWriter(data);
            p.storeTaggedContentAs(0x002B, stream);
            stream.flush();
        }
        // The marker and the raw block are written even with no fields, so the 0x002B tag always
        // appears.
        out.putEmpty(0x002B);
        out.putRaw(0x002B, data);
    }

    protected final DPropertyString fileName = new DPropertyString(this, "fileName", 524288, "");
    protected final DPropertyString dbfDescription = new DPropertyString(this, "dbfDescription", 524290, "");

    protected final DPropertyBool dbfWritable = new DPropertyBool(this, "writable", 4096, false);
    protected final DPropertyEnum codePage = new DPropertyEnum(this, "codePage", 32768, DDbfReader.DBF_READER_CODE_PAGES);
    protected final DArray fieldsArr = new DArray(this, "dbfFields", 0, DDbfField::new);
}
