// Stand-in for the host platform: plays the host for runs and tests (store, login, seed data).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Host {

    /** Empties the store. */
    public static void reset() {
        Db.reset();
    }

    public static void login(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /**
     * Loads seed rows from a JSON resource: { "<entity>": [ { "id": 1, "org": 10, "entryentity": [ {..} ] } ] }.
     * References are given by id, multi-select references as id lists, dates as "yyyy-MM-dd".
     */
    public static void load(String resource) {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException(resource);
            }
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String entity : seed.keySet()) {
                for (Object row : seed.getJSONArray(entity)) {
                    Db.save(row(Meta.get(entity), (JSONObject) row));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static DynamicObject row(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String kind = type.kindOf(e.getKey());
            Object value = e.getValue();
            if ("entry".equals(kind)) {
                DynamicObjectType entryType = type.getEntryType(e.getKey());
                JSONArray rows = (JSONArray) value;
                java.util.List<DynamicObject> list = new java.util.ArrayList<>();
                rows.forEach(r -> list.add(row(entryType, (JSONObject) r)));
                value = list;
            } else if ("date".equals(kind) && value instanceof String) {
                value = date((String) value);
            }
            row.set(e.getKey(), value);
        }
        return row;
    }

    private static java.util.Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
