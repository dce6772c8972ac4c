// Stand-in for the host platform: an in-memory, cursor-like set of rows over a RowMeta.
package kd.bos.algo;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

// hasNext/next and iterator() consume rows; isEmpty() and copy() look at the remaining rows
// without consuming them; filter, groupBy, join and leftJoin consume this data set's remaining rows.
public class DataSet implements Iterable<Row> {
    final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet has no more rows");
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    // expr is the text of a host QFilter; host.Filters evaluates it against each row.
    public DataSet filter(String expr) {
        Predicate<Function<String, Object>> p = host.Filters.compile(expr);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : take()) {
            if (p.test(name -> row[meta.indexOf(name)])) {
                kept.add(row);
            }
        }
        return new DataSet(meta, kept);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(meta, take(), keys);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    /**
     * Does nothing in this stub, unlike the platform's DataSet, whose close releases the resources
     * behind its rows; code under test should still close every DataSet it gets.
     */
    public void close() {
    }

    // Remaining rows, consumed.
    List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    // Value used to compare fields in group and join keys: numbers by value, dates by instant.
    static Object keyOf(Object v) {
        if (v instanceof Number) {
            BigDecimal d = Row.toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return Instant.ofEpochMilli(((Date) v).getTime());
        }
        return v;
    }
}
