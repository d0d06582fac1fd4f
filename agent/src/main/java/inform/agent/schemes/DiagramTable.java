/*
 * Converts a diagram data table (id, optional name, and x, y and string values) to and from a
 * tagged blob, and attaches decoded tables to a Scheme. diagramTableToBlob writes each field as
 * its own tag, one tag per list element, and wraps the set in a single TAG_DIAG_TABLE_V1 raw
 * record. blobToDiagramTable reads that record back in stream order, and loadDiagramTable uses it
 * to append a new table to the scheme's list.
 */
package inform.agent.schemes;

import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiagramTable {
    
    /**
     * Outer record tag; the field tags below are read only inside it, so TAG_DIAG_TABLE_V1_NAME
     * can reuse the value 0x1.
     */
    private static final int TAG_DIAG_TABLE_V1 = 0x01;
    private static final int TAG_DIAG_TABLE_V1_NAME = 0x1;
    private static final int TAG_DIAG_TABLE_V1_X_VALUE = 0x2;
    private static final int TAG_DIAG_TABLE_V1_Y_VALUE = 0x3;
    private static final int TAG_DIAG_TABLE_V1_ID = 0x4;
    private static final int TAG_DIAG_TABLE_V1_STR_VALUE = 0x5;
    
    /**
     * table index
     */
    public double ID = 0;
    
    /**
     * table name
     */
    String Name;
    
    /**
     * x values
     */
    DoubleList XValues;
    
    /**
     * y values
     */
    DoubleList YValues;       
    
    /**
     * string values
     */
    List<String> StrValues;
    
    /**
     * tablo blob from table instance
     */
    public static byte[] diagramTableToBlob(DiagramTable table) throws IOException{
        // A null table gives a null blob rather than an empty record.
        if (table == null){
            return null;
        }
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
	final TaggedWriter w = new TaggedWriter(os);
        
        w.putDouble (TAG_DIAG_TABLE_V1_ID, table.ID);
        
        if (table.Name != null){
            w.putString (TAG_DIAG_TABLE_V1_NAME, table.Name);
        }

        // check size
        int cnt = table.XValues == null ? 0 : table.XValues.size(); 
        // Each element becomes its own tag, and pairing survives only by order. For example,
        // XValues [1.0, 2.0] and YValues [5.0] write X, X, Y and read back as the same two lists.
        for (int i = 0; i < cnt; i++){
            w.putDouble(TAG_DIAG_TABLE_V1_X_VALUE, table.XValues.get(i));
        }
        
        cnt = table.YValues == null ? 0 : table.YValues.size(); 
        for (int i = 0; i < cnt; i++){
            w.putDouble(TAG_DIAG_TABLE_V1_Y_VALUE, table.YValues.get(i));
        }        
        
        cnt = table.StrValues == null ? 0 : table.StrValues.size(); 
        for (int i = 0; i < cnt; i++){
            String s = table.StrValues.get(i);            
            // Null strings are stored as "", so they read back as empty strings, not null.
            w.putString(TAG_DIAG_TABLE_V1_STR_VALUE, s == null ? "" : s);
        }
        
        w.flush();
        
        // The field tags are wrapped in one TAG_DIAG_TABLE_V1 raw record, which blobToDiagramTable
        // unwraps with getStreamReader.
        if (os.size() > 0) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(result);            
            writer.putRaw(TAG_DIAG_TABLE_V1, os);
            writer.flush();                        
            return result.toByteArray();
        }
        
        return null;
    }    
        
    /**
     * updated DiagramTable
     * @param table - destination table
     * @param blob -source blob to load
     * @throws IOException 
     */
    public static void blobToDiagramTable(DiagramTable table, byte[] blob) throws IOException{
        // A null or empty blob leaves the table untouched.
        if (blob == null || blob.length == 0){
            return;
        }
        
        // Checked only when assertions are enabled; otherwise a null table fails on first field
        // access.
        assert table != null;
                              
        TaggedReader reader = new TaggedReader(blob);          
        
        while (reader.next()) {
            switch (reader.getCurrentTag()){
                // Top-level tags other than TAG_DIAG_TABLE_V1 are skipped.
                case TAG_DIAG_TABLE_V1:
                {
                    // The lists are replaced with fresh empty ones so values do not pile up across
                    // loads. ID and Name are not reset, so they keep earlier values when their
                    // tags are absent.
                    table.XValues = new DoubleList(2);
                    table.YValues = new DoubleList(2);
                    table.StrValues = new ArrayList<>();
                    
                    TaggedReader subreader = reader.getStreamReader(); 
                    while (subreader.next()) {
                        switch (subreader.getCurrentTag()) {                                      
                            case TAG_DIAG_TABLE_V1_ID:
                                table.ID = subreader.getDouble();
                                break;
                            case TAG_DIAG_TABLE_V1_NAME:
                                table.Name = subreader.getString();
                                break;
                            case TAG_DIAG_TABLE_V1_X_VALUE:
                                table.XValues.add(subreader.getDouble());
                                break;
                            case TAG_DIAG_TABLE_V1_STR_VALUE:
                                table.StrValues.add(subreader.getString());
                                break;                        
                            case TAG_DIAG_TABLE_V1_Y_VALUE:
                                table.YValues.add(subreader.getDouble());
                                break;
                        }                            
                    }                    
                    
                    break;
                }                                                    
            }                
        }       
    }
   
    /**
     * Decodes data into a new table and appends it to the scheme. It creates the scheme's list on
     * first use, and empty data adds nothing.
     */
    static void loadDiagramTable(Scheme s, byte[] data) throws IOException{
        if (data == null || data.length == 0){
            return;
        }
        
        assert s != null;
        
        if (s.diagTables == null){
            s.diagTables = new ArrayList<>();
        }
        
        DiagramTable table = new DiagramTable();
        blobToDiagramTable(table, data);
        
        // Tables are appended without checking for an existing table with the same ID.
        s.diagTables.add(table);                 
    }
}
