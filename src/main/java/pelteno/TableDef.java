package pelteno;

import java.util.ArrayList;
import java.util.List;

public class TableDef {
    public List<ColumnDef> columns = new ArrayList<>();
    private String name;

    public TableDef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The last part of a qualified name, e.g. "customers" for "sales.dbo.customers". */
    public String getRecordName() {
        return Config.resolveName(name)[2];
    }
}
