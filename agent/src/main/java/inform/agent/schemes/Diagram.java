/*
 * Keeps a diagram shape: a Rectangle with an ordered list of series, each pairing a table id with
 * a chart style, and moves that list through the tagged stream. writeExtraTagged lets the base
 * class write its tags first, then packs every series into one tag 27 record. readExtraTagged
 * takes tag 27 to rebuild the list and hands every other tag to the base class.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Diagram extends Rectangle{               
  
    /**
     * Series marker tag inside the tag 27 record. It shares the value 0x1 with TAG_SERIE_TABLE_ID
     * without clashing, because the two are read at different nesting levels.
     */
    private static final int TAG_DIAGRAM_SERIES = 0x1;
    
        private static final int TAG_SERIE_TABLE_ID = 0x1;
        private static final int TAG_SERIE_TYPE = 0x2;            

    /**
     * diagram series
     */
    public static class Serie{
        
        /**
         * series types
         */
        public static final byte SERIE_TYPE_NONE = 0x00;
        public static final byte SERIE_TYPE_LINE = 0x01;
        public static final byte SERIE_TYPE_AREA = 0x02;
        public static final byte SERIE_TYPE_POINT = 0x03;
        public static final byte SERIE_TYPE_BAR = 0x04;
        public static final byte SERIE_TYPE_HBAR = 0x05;
        public static final byte SERIE_TYPE_FASTLINE = 0x06;
        
        public double TableId = 0f;
        public byte SType = SERIE_TYPE_NONE;        
    }
    
    public  ArrayList<Serie> SeriesList = new ArrayList<>();
    
    /**
     * Consumes every remaining tag of one series record and ignores tags other than type and table
     * id. A missing field keeps its default, so an empty record yields SERIE_TYPE_NONE and table
     * id 0.
     */
    private void loadSerieTags(TaggedReader reader, Serie serie) throws IOException{
       
        byte type = Serie.SERIE_TYPE_NONE;
        double indx = 0;
        
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_SERIE_TYPE:
                    type = reader.getByte();
                    break;
                case TAG_SERIE_TABLE_ID:
                    indx = reader.getDouble();
                    break;                
            }            
        }
        // Fields are set only after the whole record is read, so a repeated tag keeps its last
        // value.
        serie.SType = type;
        serie.TableId = indx;
    }
    
    @Override
    protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {        
        switch (tag) {
            case 27:
                // The list is rebuilt from scratch, so reading the same stream twice does not
                // duplicate series.
                SeriesList.clear();                
                TaggedReader subReader = reader.getStreamReader();
                while (subReader.next()) {
                    switch (subReader.getCurrentTag()) {
                        // Each series is an empty TAG_DIAGRAM_SERIES marker followed by a raw 202
                        // record that holds its fields, matching writeExtraTagged.
                        case TAG_DIAGRAM_SERIES: {
                            subReader.skip();
                            TaggedReader in = subReader.getStreamReader(202);
                            Serie s = new Serie();
                            SeriesList.add(s);
                            loadSerieTags(in, s);
                            break;
                        }
                    }
                }
                break;
            default:
                super.readExtraTagged(parser, reader, tag);
                break;
        }
    }
    
    @SuppressWarnings("empty-statement")
    @Override
    protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
        super.writeExtraTagged(writer);
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
	final TaggedWriter w = new TaggedWriter(os);
        
        for (Serie serie : SeriesList) {
            ByteArrayOutputStream subOs = new ByteArrayOutputStream();
            TaggedWriter sub = new TaggedWriter(subOs);
            
            sub.putDouble(TAG_SERIE_TABLE_ID, serie.TableId);
            // SType is written as one byte and read back with getByte, so its value passes
            // unchanged.
            sub.putInt08 (TAG_SERIE_TYPE, serie.SType);
                
            // Flushing before putRaw makes subOs hold the complete series record.
            sub.flush();
            
            w.putEmpty(TAG_DIAGRAM_SERIES);
            w.putRaw(202, subOs);            
        }
        
        w.flush();
        
        // Tag 27 is written only when the buffer holds bytes.
        if (os.size() > 0) {
            writer.putRaw(27, os);
        }
    }
   
    @Override
    public int shapeType() {
        return 235;
    }    
    
}
