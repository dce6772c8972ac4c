// Stand-in for the host platform: a data row that follows its entity's metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Db;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A row keeps its values by field name, each seeded with the default for its kind from the type.
 * Lookups match names without regard to case, and get also follows dotted paths and a trailing
 * _id. Reading a reference field that holds a bare long loads the referenced row through the
 * host's Db and caches it in place, unless the id was set in code. set converts each value to its
 * field's kind, so references, entries and multi-select rows stay usable for later reads.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** References set in code with a bare id keep the id, as on the platform; rows read from the store resolve theirs. */
    private final java.util.Set<String> bareIds = new java.util.HashSet<>();

    /** A row of the type, every field at its default; a null type gives a free row (flat query results). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (Map.Entry<String, String> e : type.getFields().entrySet()) {
                values.put(e.getKey(), defaultOf(e.getKey(), e.getValue()));
            }
        }
    }

    private Object defaultOf(String field, String kind) {
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "long": return 0L;
            case "int": return 0;
            case "entry": return new DynamicObjectCollection(type.getEntryType(field), this);
            case "mref": return new MulBasedataDynamicObjectCollection(type.getEntryType(field), this);
            default: return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The row's values by field name, as the host's data layer keeps them. */
    public Map<String, Object> values() {
        return values;
    }

    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    private String kindOf(String key) {
        return type == null ? null : type.kindOf(key);
    }

    public Object get(String name) {
        String key = keyOf(name);
        if (key != null) {
            Object value = values.get(key);
            String kind = kindOf(key);
            if (value instanceof Long && kind != null && kind.startsWith("ref:") && !bareIds.contains(key)) {
                value = Db.ref(kind.substring(4), (Long) value);
                values.put(key, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = keyOf(name);
        key = key == null ? (type == null ? name : type.fieldName(name)) : key;
        String kind = kindOf(key);
        Object stored = kind == null ? value : convert(key, kind, value);
        values.put(key, stored);
        if (stored instanceof Long && kind != null && kind.startsWith("ref:")) {
            bareIds.add(key);
        } else {
            bareIds.remove(key);
        }
    }

    private Object convert(String key, String kind, Object value) {
        if (kind.startsWith("ref:")) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            long id = toLong(value);
            return id == 0L ? null : (Object) id;
        }
        if (kind.startsWith("mref:") || "entry".equals(kind)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) defaultOf(key, kind);
            if (value instanceof Object[]) {
                value = java.util.Arrays.asList((Object[]) value);
            }
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    rows.add(toItem(kind, rows, row));
                }
            }
            return rows;
        }
        switch (kind) {
            case "decimal": return value == null ? BigDecimal.ZERO : toBigDecimal(value);
            case "boolean": return toBoolean(value);
            case "long": return toLong(value);
            case "int": return (int) toLong(value);
            case "text": return value instanceof LocaleString ? value.toString() : value;
            default: return value;
        }
    }

    private DynamicObject toItem(String kind, DynamicObjectCollection rows, Object row) {
        DynamicObject item = row instanceof DynamicObject ? (DynamicObject) row : null;
        if (kind.startsWith("mref:") && (item == null || item.keyOf("fbasedataid") == null)) {
            DynamicObject wrapped = new DynamicObject(rows.getDynamicObjectType());
            wrapped.set("fbasedataid", row);
            wrapped.bareIds.clear();
            return wrapped;
        }
        return item;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
