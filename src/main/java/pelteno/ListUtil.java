package pelteno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {
    /**
     * The names in the same order, each made unique: a name that repeats an earlier one, or one of
     * op_, eff_dt and seq_no_, takes the first free suffix _2, _3, …
     */
    public static List orderFields(List names, String tableName) {
        Set<String> taken = new HashSet<>(Arrays.asList("op_", Keys.EFF_DT, "seq_no_"));
        List out = new ArrayList(names.size());
        for (Object name : names) {
            String unique = (String) name;
            for (int suffix = 2; !taken.add(unique); suffix++) unique = name + "_" + suffix;
            if (!unique.equals(name)) Log.log(1, "Field " + name + " of table " + tableName + " renamed to " + unique);
            out.add(unique);
        }
        return out;
    }
}
