package pelteno;

import java.util.ArrayList;
import java.util.List;

public class Splitter {
    /**
     * The fields of a record, split at each '|' that no backslash escapes. Backslashes stay, and so
     * do empty fields, trailing ones too.
     */
    public static String[] split(String record) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < record.length(); i++) {
            char c = record.charAt(i);
            if (c == '\\') i++;
            else if (c == '|') {
                fields.add(record.substring(start, i));
                start = i + 1;
            }
        }
        fields.add(record.substring(start));
        return fields.toArray(new String[0]);
    }
}
