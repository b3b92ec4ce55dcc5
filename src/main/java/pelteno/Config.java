package pelteno;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Config {
    private static final String runTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

    /** The time this run started, the same for every caller. */
    public static String getRunTimestamp() {
        return runTimestamp;
    }

    /** Splits a dotted name into {catalog, schema, owner}, filled from the right: "b.c" gives null, b, c. */
    public static String[] resolveName(String name) {
        String[] names = new String[3];
        if (name == null) return names;
        String[] parts = name.split("\\.");
        for (int i = 0; (i < parts.length) && (i < 3); i++) names[2 - i] = parts[parts.length - 1 - i];
        return names;
    }
}
