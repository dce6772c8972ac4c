// Stand-in for the host platform: the builder returned by DataSet.groupBy.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// finish() gives the key columns, then one column per count()/sum() call; groups in first-seen order.
public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] keys;
    private final List<String> aggNames = new ArrayList<>();
    private final List<Integer> sumIndexes = new ArrayList<>(); // -1 for count

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] keys) {
        this.meta = meta;
        this.rows = rows;
        this.keys = keys.clone();
    }

    // Adds a Long column "count".
    public GroupbyDataSet count() {
        aggNames.add("count");
        sumIndexes.add(-1);
        return this;
    }

    // Adds a BigDecimal column named after the field; null values count as 0.
    public GroupbyDataSet sum(String field) {
        aggNames.add(field);
        sumIndexes.add(meta.indexOf(field));
        return this;
    }

    public DataSet finish() {
        int[] keyIndexes = new int[keys.length];
        String[] names = new String[keys.length + aggNames.size()];
        DataType[] types = new DataType[names.length];
        for (int k = 0; k < keys.length; k++) {
            keyIndexes[k] = meta.indexOf(keys[k]);
            names[k] = keys[k];
            types[k] = meta.types[keyIndexes[k]];
        }
        for (int a = 0; a < aggNames.size(); a++) {
            names[keys.length + a] = aggNames.get(a);
            types[keys.length + a] = sumIndexes.get(a) < 0 ? DataType.LongType : DataType.BigDecimalType;
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keyIndexes) {
                key.add(DataSet.keyOf(row[k]));
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[names.length];
                for (int k = 0; k < keys.length; k++) {
                    out[k] = row[keyIndexes[k]];
                }
                for (int a = 0; a < aggNames.size(); a++) {
                    out[keys.length + a] = sumIndexes.get(a) < 0 ? (Object) 0L : BigDecimal.ZERO;
                }
                groups.put(key, out);
            }
            for (int a = 0; a < aggNames.size(); a++) {
                int c = keys.length + a;
                int s = sumIndexes.get(a);
                if (s < 0) {
                    out[c] = (Long) out[c] + 1;
                } else if (row[s] != null) {
                    out[c] = ((BigDecimal) out[c]).add(Row.toBigDecimal(row[s]));
                }
            }
        }
        return new DataSet(new RowMeta(names, types), new ArrayList<>(groups.values()));
    }
}
