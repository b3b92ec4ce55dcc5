package pelteno;

import java.util.HashMap;
import java.util.Map;

public abstract class Connector {
    protected Map<String, String> params = new HashMap<>();
    private String keyPrefix;

    /** Each row is {name, input type, label, required "Y"/"N"}. */
    public abstract String[][] getParamDefs();

    /** Returns null, or the error message when closing failed. */
    public abstract String disconnect();

    public String getKeyPrefix() {
        return keyPrefix;
    }

    /** Reads each parameter that getParamDefs names from the settings db.connection.&lt;keyPrefix&gt;.&lt;name&gt;. */
    public void configure(String keyPrefix) {
        this.keyPrefix = keyPrefix;
        for (String[] def : getParamDefs()) {
            String value = Log.getConfig().get(Keys.DB_CATEGORY, Keys.DB_GROUP, keyPrefix + "." + def[0], null);
            if (value != null) params.put(def[0], value);
        }
    }
}
