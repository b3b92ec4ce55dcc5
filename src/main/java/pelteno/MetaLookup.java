package pelteno;

import java.util.HashMap;
import java.util.Map;

/** Reads a table's settings, the keys under meta.&lt;table&gt;. */
public class MetaLookup {
    private Keys cfg;

    public MetaLookup(Keys cfg) {
        this.cfg = cfg;
    }

    /** The table's keys without the meta.&lt;table&gt;. prefix, or null when it has none. */
    public Map getTableEntry(String table) {
        String prefix = Keys.META_CATEGORY + "." + table + ".";
        Map entry = new HashMap();
        for (String name : cfg.stringPropertyNames()) {
            if (name.startsWith(prefix)) entry.put(name.substring(prefix.length()), cfg.getProperty(name));
        }
        return entry.isEmpty() ? null : entry;
    }

    public String getStorageInfo(String table) {
        return cfg.get(Keys.META_CATEGORY, table, "storage", null);
    }

    public static boolean hasStorage(String info) {
        return (info != null) && !info.isEmpty();
    }
}
