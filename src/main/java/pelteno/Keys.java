/*
 * Gives the fixed parts of setting names and a lookup that joins a category, group and key with
 * dots into one property name.
 */
package pelteno;

import java.util.Properties;

/**
 * The settings: properties named category.group.key, e.g. db.connection.mariadb.host.
 */
public class Keys extends Properties {
    public static final String DB_CATEGORY = "db";
    public static final String DB_GROUP = "connection";
    public static final String OUTPUT_CATEGORY = "output";
    public static final String OUTPUT_GROUP = "avro";
    public static final String NULL_MARKER = "null_marker";
    /** A table's settings are meta.&lt;table&gt;.&lt;key&gt;, e.g. meta.customers.pkey. */
    public static final String META_CATEGORY = "meta";
    public static final String EFF_DT = "eff_dt";

    /**
     * The key may itself contain dots, as Connector passes prefix.name. A missing property gives
     * defaultValue, which can be null.
     */
    public String get(String category, String group, String key, String defaultValue) {
        return getProperty(category + "." + group + "." + key, defaultValue);
    }
}
