// Stand-in for the host platform: the one in-memory store (entity id -> rows by id) and its queries.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Db {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final Pattern SUM = Pattern.compile("sum\\((.+)\\)", Pattern.CASE_INSENSITIVE);

    public static synchronized void reset() {
        TABLES.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored row with the id, or a row of the entity that holds only the id when none is stored. */
    public static synchronized DynamicObject ref(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject row = new DynamicObject(Meta.get(entity));
        row.set("id", id);
        return row;
    }

    public static synchronized DynamicObject get(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : copy(stored);
    }

    /** Stores the row: new ids for it and its entry rows where they have none; references are kept by id. */
    public static synchronized void save(DynamicObject row) {
        assignIds(row);
        table(row.getDataEntityType().getName()).put(row.getLong("id"), copy(row));
    }

    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", nextId());
        } else {
            IDS.accumulateAndGet(row.getLong("id"), Math::max);
        }
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Db::assignIds);
            }
        }
    }

    public static synchronized int delete(String entity, Collection<Long> ids) {
        int count = 0;
        for (Long id : ids) {
            count += table(entity).remove(id) == null ? 0 : 1;
        }
        return count;
    }

    /** A copy of the row, its entries copied too and its references kept by id until read. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObjectType type = row.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object value = e.getValue();
            String kind = type == null ? null : type.kindOf(e.getKey());
            if (value instanceof DynamicObject && kind != null && kind.startsWith("ref:")) {
                value = ((DynamicObject) value).getLong("id");
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = (DynamicObjectCollection) copy.values().get(e.getKey());
                if (copies == null) {
                    copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                }
                for (DynamicObject r : rows) {
                    copies.add(copy(r));
                }
                value = copies;
            }
            copy.values().put(e.getKey(), value);
        }
        return copy;
    }

    /** Copies of the entity's rows that meet the filters in the header or in any entry row. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        DynamicObjectType type = Meta.get(entity);
        List<String> entries = entriesOf(type, Filters.properties(filters));
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            for (Map<String, DynamicObject> view : views(row, entries)) {
                if (Filters.testAll(filters, path -> value(row, view, path))) {
                    found.add(row);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Flat rows named by the select list ("a.b", "x as y", "x y"): a reference gives its id (0 when empty), entry fields
     * give one row per entry row (several entries: every combination), and filters on entry fields apply per row. The
     * order may name any path of the stored rows. A select list of "sum(x) as y" gives one row of sums when rows match.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Meta.get(entity);
        List<String[]> columns = columns(selectFields);
        List<String[]> sorts = sorts(orderBy, columns);
        List<String> paths = new ArrayList<>(Filters.properties(filters));
        columns.forEach(c -> paths.add(c[0]));
        sorts.forEach(s -> paths.add(s[0]));
        List<String> entries = entriesOf(type, paths);
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            for (Map<String, DynamicObject> view : views(row, entries)) {
                Function<String, Object> valueOf = path -> value(row, view, path);
                if (Filters.testAll(filters, valueOf)) {
                    Object[] item = new Object[sorts.size() + 1];
                    DynamicObject flat = new DynamicObject(null);
                    columns.forEach(c -> flat.set(c[1], valueOf.apply(c[0])));
                    item[0] = flat;
                    for (int i = 0; i < sorts.size(); i++) {
                        item[i + 1] = comparable(valueOf.apply(sorts.get(i)[0]));
                    }
                    found.add(item);
                }
            }
        }
        found.sort(order(sorts));
        DynamicObjectCollection result = new DynamicObjectCollection();
        found.forEach(item -> result.add((DynamicObject) item[0]));
        // This stub sums only when some row matches, and it sums every column, including those not
        // written as sum(...). An SQL aggregate without GROUP BY returns one row even when no row
        // matches.
        if (!result.isEmpty() && SUM.matcher(selectFields).find()) {
            DynamicObject total = new DynamicObject(null);
            for (String[] c : columns) {
                total.set(c[1], result.stream().map(r -> r.getBigDecimal(c[1])).filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            result.clear();
            result.add(total);
        }
        return result;
    }

    /** The select list's items as {path, name}: "a.b", "x as y" and "x y"; the path of "sum(x)" is x. */
    public static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                Matcher sum = SUM.matcher(words[0]);
                columns.add(new String[] {sum.matches() ? sum.group(1).trim() : words[0], words[words.length - 1]});
            }
        }
        return columns;
    }

    /** The order's items as {path, direction}; a column's name stands for its path. */
    private static List<String[]> sorts(String orderBy, List<String[]> columns) {
        List<String[]> sorts = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                String path = columns.stream().filter(c -> c[1].equalsIgnoreCase(words[0])).map(c -> c[0]).findFirst().orElse(words[0]);
                sorts.add(new String[] {path, words.length > 1 ? words[1] : "asc"});
            }
        }
        return sorts;
    }

    private static Comparator<Object[]> order(List<String[]> sorts) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (int i = 0; i < sorts.size(); i++) {
            int index = i + 1;
            Comparator<Object[]> by = Comparator.comparing(r -> (Comparable) r[index], Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing("desc".equalsIgnoreCase(sorts.get(i)[1]) ? by.reversed() : by);
        }
        return order;
    }

    private static Object comparable(Object value) {
        return value instanceof Boolean || value instanceof DynamicObject ? value.toString() : value;
    }

    /** The entries the paths go through, as "entry" or "entry.subentry", each after its parent. */
    private static List<String> entriesOf(DynamicObjectType type, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String entry = null;
            DynamicObjectType t = type;
            for (String segment : path.split("\\.")) {
                if (t.getEntryType(segment) == null) {
                    break;
                }
                entry = entry == null ? t.fieldName(segment) : entry + "." + t.fieldName(segment);
                t = t.getEntryType(segment);
                if (!entries.contains(entry)) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /** The deepest entry the path goes through (null for a header path) and the rest of the path after it. */
    private static String[] entryAndRest(DynamicObjectType type, String path) {
        String entry = null;
        String[] segments = path.split("\\.");
        int i = 0;
        for (DynamicObjectType t = type; i < segments.length && t.getEntryType(segments[i]) != null; i++) {
            entry = entry == null ? t.fieldName(segments[i]) : entry + "." + t.fieldName(segments[i]);
            t = t.getEntryType(segments[i]);
        }
        return new String[] {entry, String.join(".", java.util.Arrays.copyOfRange(segments, i, segments.length))};
    }

    private static List<Map<String, DynamicObject>> views(DynamicObject row, List<String> entries) {
        List<Map<String, DynamicObject>> views = new ArrayList<>();
        views.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = entry.lastIndexOf('.');
            for (Map<String, DynamicObject> view : views) {
                DynamicObject parent = dot < 0 ? row : view.get(entry.substring(0, dot));
                DynamicObjectCollection rows = parent == null ? new DynamicObjectCollection()
                        : parent.getDynamicObjectCollection(entry.substring(dot + 1));
                if (rows.isEmpty()) {
                    next.add(view);
                }
                for (DynamicObject entryRow : rows) {
                    Map<String, DynamicObject> v = new HashMap<>(view);
                    v.put(entry, entryRow);
                    next.add(v);
                }
            }
            views = next;
        }
        return views;
    }

    private static Object value(DynamicObject row, Map<String, DynamicObject> view, String path) {
        String[] entryAndRest = entryAndRest(row.getDataEntityType(), path);
        DynamicObject owner = entryAndRest[0] == null ? row : view.get(entryAndRest[0]);
        String field = entryAndRest[0] == null ? path : entryAndRest[1].isEmpty() ? "id" : entryAndRest[1];
        Object value = owner == null ? null : owner.get(field);
        if (value == null && owner != null && isRef(owner.getDataEntityType(), field.replaceFirst("\\.id$", ""))) {
            // an empty reference reads as 0, as its column holds
            return 0L;
        }
        return value instanceof DynamicObject ? (Object) ((DynamicObject) value).getLong("id") : value;
    }

    /** Whether the path, walked through references, ends at a reference field. */
    private static boolean isRef(DynamicObjectType type, String path) {
        String kind = null;
        for (String segment : path.split("\\.")) {
            if (kind != null) {
                type = kind.startsWith("ref:") ? Meta.get(kind.substring(4)) : null;
            }
            kind = type == null ? null : type.kindOf(segment);
        }
        return kind != null && kind.startsWith("ref:");
    }
}
