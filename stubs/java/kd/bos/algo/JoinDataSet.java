// Stand-in for the host platform: the builder returned by DataSet.join and DataSet.leftJoin.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// A left row matches a right row when every on() pair has equal, non-null values (numbers by
// value). Results follow left order, then right order; a left join keeps unmatched left rows with
// null right fields.
public class JoinDataSet {
    private final RowMeta leftMeta;
    private final List<Object[]> leftRows;
    private final RowMeta rightMeta;
    private final List<Object[]> rightRows;
    private final boolean leftJoin;
    private final List<int[]> onPairs = new ArrayList<>();
    private int[] leftSelect;
    private int[] rightSelect;
    private String[] names;
    private DataType[] types;

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.leftMeta = left.meta;
        this.leftRows = left.take();
        this.rightMeta = right.meta;
        this.rightRows = right.take();
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        onPairs.add(new int[] { leftMeta.indexOf(leftField), rightMeta.indexOf(rightField) });
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftSelect = new int[leftFields.length];
        rightSelect = new int[rightFields.length];
        names = new String[leftFields.length + rightFields.length];
        types = new DataType[names.length];
        for (int i = 0; i < leftFields.length; i++) {
            leftSelect[i] = leftMeta.indexOf(leftFields[i]);
            names[i] = leftFields[i];
            types[i] = leftMeta.types[leftSelect[i]];
        }
        for (int i = 0; i < rightFields.length; i++) {
            rightSelect[i] = rightMeta.indexOf(rightFields[i]);
            names[leftFields.length + i] = rightFields[i];
            types[leftFields.length + i] = rightMeta.types[rightSelect[i]];
        }
        return this;
    }

    public DataSet finish() {
        if (names == null) {
            throw new IllegalStateException("JoinDataSet.finish() called before select()");
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : leftRows) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                if (matches(l, r)) {
                    matched = true;
                    out.add(combine(l, r));
                }
            }
            if (!matched && leftJoin) {
                out.add(combine(l, null));
            }
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] p : onPairs) {
            Object a = l[p[0]];
            Object b = r[p[1]];
            if (a == null || b == null || !Objects.equals(DataSet.keyOf(a), DataSet.keyOf(b))) {
                return false;
            }
        }
        return true;
    }

    private Object[] combine(Object[] l, Object[] r) {
        Object[] row = new Object[names.length];
        for (int i = 0; i < leftSelect.length; i++) {
            row[i] = l[leftSelect[i]];
        }
        for (int i = 0; i < rightSelect.length; i++) {
            row[leftSelect.length + i] = r == null ? null : r[rightSelect[i]];
        }
        return row;
    }
}
