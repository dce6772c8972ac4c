// Stand-in for the host platform: the type of a data entity, read from its metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds a field-to-kind map from the "fields" object of the metadata JSON, always adding id as
 * long. A nested JSON object becomes an entry with its own type. An mref kind gets a generated
 * entry type with one fbasedataid reference field.
 */
public class DynamicObjectType {

    private final String name;
    /** field name → kind: text, date, decimal, boolean, int, long, ref:<entity>, mref:<entity>, entry. */
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final JSONObject json;

    public DynamicObjectType(String name, JSONObject json) {
        this.name = name;
        this.json = json == null ? new JSONObject() : json;
        fields.put("id", "long");
        JSONObject defs = this.json.getJSONObject("fields");
        if (defs != null) {
            for (String key : defs.keySet()) {
                Object def = defs.get(key);
                if (def instanceof JSONObject) {
                    fields.put(key, "entry");
                    entries.put(key, new DynamicObjectType(key, (JSONObject) def));
                } else {
                    String kind = String.valueOf(def);
                    fields.put(key, kind);
                    if (kind.startsWith("mref:")) {
                        JSONObject item = new JSONObject();
                        item.put("fields", new JSONObject().fluentPut("fbasedataid", "ref:" + kind.substring(5)));
                        entries.put(key, new DynamicObjectType(key, item));
                    }
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public JSONObject getJson() {
        return json;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    /** The field's kind, matching its name without regard to case; null when the type has no such field. */
    public String kindOf(String field) {
        String kind = fields.get(field);
        if (kind == null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
        }
        return kind;
    }

    public String fieldName(String field) {
        for (String key : fields.keySet()) {
            if (key.equalsIgnoreCase(field)) {
                return key;
            }
        }
        return field;
    }

    public DynamicObjectType getEntryType(String field) {
        return entries.get(fieldName(field));
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }
}
