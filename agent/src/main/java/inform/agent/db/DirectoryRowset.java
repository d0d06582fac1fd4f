/*
 * An in-memory list of rows: getRows hands out the live list and addRow stores the caller's array
 * itself, so changes on either side show in both.
 */
package inform.agent.db;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a directory (a small reference table) as read once and kept: each row holds the
 * values of the directory's fields in order.
 */
public class DirectoryRowset {
    private final List<Object[]> rows = new ArrayList<>();

    public void addRow(Object[] row) {
        rows.add(row);
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
