// Stand-in for the tax base library: the field mapping of a custom data source (tctb_datasource_field rows).
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleConfigUtils {

    /** Mapping name (e.g. "orgstate") → field path on the data source. */
    public static Map<String, String> get(Long dataSourceId) {
        Map<String, String> fields = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_datasource_field", "name,fieldname",
                new QFilter[] {new QFilter("datasource", "=", dataSourceId)})) {
            fields.put(row.getString("name"), row.getString("fieldname"));
        }
        return fields;
    }
}
