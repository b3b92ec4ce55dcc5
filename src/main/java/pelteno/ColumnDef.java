package pelteno;

public class ColumnDef {
    public String name;
    /** An SQL type name such as INT, VARCHAR or BLOB. */
    public String type;

    public ColumnDef(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
