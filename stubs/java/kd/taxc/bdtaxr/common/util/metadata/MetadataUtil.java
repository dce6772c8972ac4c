// Stand-in for the tax base library: field lists read from entity metadata.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.Map;
import java.util.stream.Collectors;

import host.Meta;

public class MetadataUtil {

    /** The entity's own fields, id included (no entries), comma-separated. */
    public static String getAllFieldString(String entityName) {
        return Meta.get(entityName).getFields().entrySet().stream()
                .filter(e -> !"entry".equals(e.getValue()) && !e.getValue().startsWith("mref:"))
                .map(Map.Entry::getKey).collect(Collectors.joining(","));
    }
}
