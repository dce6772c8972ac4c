// Stand-in for the host platform: the field names and types of a data set's rows.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    final String[] names;
    final DataType[] types;
    private final Map<String, Integer> index = new HashMap<>();

    RowMeta(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("RowMeta: " + names.length + " names but " + types.length + " types");
        }
        this.names = names.clone();
        this.types = types.clone();
        for (int i = 0; i < this.names.length; i++) {
            index.putIfAbsent(this.names[i].toLowerCase(Locale.ROOT), i);
        }
    }

    // Case-insensitive; names with dots are used as-is.
    int indexOf(String name) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new IllegalArgumentException("Unknown field '" + name + "', fields are " + String.join(",", names));
        }
        return i;
    }
}
