// Stand-in for the tax base library: field lists read from entity metadata.
package kd.taxc.bdtaxr.common.utils.metadata;

import host.Meta;

public class MetadataUtil {

    /** Every field of the entity, references and entries included, comma-separated. */
    public static String getAllSubFieldString(String entityName) {
        return String.join(",", Meta.get(entityName).getFields().keySet());
    }
}
