package inform.agent.db;

/**
 * A field of a table: its id, its identifier in scripts and its caption.
 */
public class FieldDescriptor {
    private final int id;
    private final String ident;
    private final String caption;

    public FieldDescriptor(int id, String ident, String caption) {
        this.id = id;
        this.ident = ident;
        this.caption = caption;
    }

    public int getId() {
        return id;
    }

    public String getIdent() {
        return ident;
    }

    public String getCaption() {
        return caption;
    }
}
