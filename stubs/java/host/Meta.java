// Stand-in for the host platform: loads form and entity metadata from metadata/<id>.json on the class path.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public class Meta {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /** The entity's type; a type with only an id when no metadata file exists. */
    public static MainEntityType get(String entityName) {
        return CACHE.computeIfAbsent(entityName, name -> new MainEntityType(name, read(name)));
    }

    public static boolean exists(String entityName) {
        return Meta.class.getClassLoader().getResource("metadata/" + entityName + ".json") != null;
    }

    private static JSONObject read(String name) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
