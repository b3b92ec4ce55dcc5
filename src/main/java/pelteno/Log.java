package pelteno;

import java.io.FileInputStream;
import java.io.IOException;

public class Log {
    private static Keys config = null;

    /** Level 0 (errors) is always printed, higher levels only when AppInfo.verbose is set. */
    public static void log(int level, String message) {
        if ((level == 0) || AppInfo.verbose) System.err.println(message);
    }

    /** The settings, loaded once from ingest-xl.properties in the working directory; without it they stay empty. */
    public static synchronized Keys getConfig() {
        if (config == null) {
            config = new Keys();
            try (FileInputStream in = new FileInputStream(AppInfo.appName + ".properties")) {
                config.load(in);
            } catch (IOException x) {
                log(1, "No settings read, defaults apply: " + x.getMessage());
            }
        }
        return config;
    }

    /** True when the table's settings say eff_dt=y (any case). */
    public static boolean hasEffDate(TableDef table) {
        return getConfig().get(Keys.META_CATEGORY, table.getName(), Keys.EFF_DT, "n").toLowerCase().equals("y");
    }
}
