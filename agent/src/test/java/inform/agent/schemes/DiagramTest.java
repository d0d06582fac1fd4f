/*
 * Builds a one-page scheme that holds a layer, a chart with a line serie and a bar serie, and one
 * data table. It serialises the scheme with store() into a row of an in-memory HSQLDB table, then
 * reads it back with parse. The checks confirm that chart size, series, table values and layer
 * lookups survive the round trip.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inform.adt.collections.DoubleList;
import inform.agent.db.connect.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiagramTest {

    @Test
    void seriesAndTablesComeBackFromTheDatabase() throws Exception {
        Scheme scheme = new Scheme();
        scheme.Pages.add(new SchemePage(1, "Chart", 0));
        PhxLayer layer = new PhxLayer();
        layer.ID = 11;
        layer.PageId = 1;
        scheme.add(layer);
        Diagram chart = new Diagram();
        chart.ID = 12;
        chart.LayerID = 11;
        chart.SideX = 80;
        // Each serie's TableId is its type times 100, so the 400 asserted for the second, bar
        // serie is that product.
        for (byte type : new byte[] {Diagram.Serie.SERIE_TYPE_LINE, Diagram.Serie.SERIE_TYPE_BAR}) {
            Diagram.Serie serie = new Diagram.Serie();
            serie.SType = type;
            serie.TableId = type * 100;
            chart.SeriesList.add(serie);
        }
        scheme.add(chart);
        DiagramTable table = new DiagramTable();
        table.ID = 100;
        table.Name = "Sales";
        table.XValues = new DoubleList(2);
        table.XValues.add(1);
        table.XValues.add(2);
        table.StrValues = List.of("Q1", "Q2");
        scheme.diagTables = new ArrayList<>(List.of(table));

        ConnectionManager db = new ConnectionManager("jdbc:hsqldb:mem:diagram", "SA", "");
        // A named in-memory HSQLDB database outlives this connection within the JVM, so parse,
        // given db, still finds the row written here after the connection closes.
        try (Connection con = db.getConnection()) {
            con.createStatement().execute("CREATE TABLE scheme (scheme_id DOUBLE PRIMARY KEY, scheme_data VARBINARY(1000000))");
            PreparedStatement st = con.prepareStatement("INSERT INTO scheme VALUES (?, ?)");
            st.setDouble(1, 7);
            st.setBytes(2, scheme.store());
            st.executeUpdate();
        }

        // The id 7 matches the scheme_id stored above, and parse reads the blob of that row.
        Scheme stored = new Scheme(7);
        stored.parse(db, true);
        Diagram back = (Diagram) stored.getObjectSilent(12).BG;
        assertEquals(80, back.SideX);
        assertEquals(2, back.SeriesList.size());
        assertEquals(Diagram.Serie.SERIE_TYPE_BAR, back.SeriesList.get(1).SType);
        assertEquals(400, back.SeriesList.get(1).TableId);
        DiagramTable tableBack = stored.diagTables.get(0);
        assertEquals("Sales", tableBack.Name);
        assertEquals(2, tableBack.XValues.get(1));
        assertEquals(List.of("Q1", "Q2"), tableBack.StrValues);
        // Looking the layer up by id and taking the first sorted layer must reach the same graphic
        // object.
        assertEquals(stored.layerById(11).BG, stored.SortLayers.get(0).BG);
    }
}
