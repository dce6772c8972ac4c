// Stand-in for the tax base library: a rule's saved condition as a filter on the data source.
package kd.taxc.bdtaxr.common.util;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    /**
     * The condition is a JSON object of field → value (a list of values means any of them); every pair must
     * hold. An empty condition matches every row.
     */
    public static QFilter buildFilter(String conditionJson, String entityName) {
        QFilter filter = new QFilter("id", "is not null", null);
        JSONObject condition = conditionJson == null || conditionJson.trim().isEmpty() ? new JSONObject() : JSON.parseObject(conditionJson);
        for (Map.Entry<String, Object> e : condition.entrySet()) {
            filter.and(new QFilter(e.getKey(), e.getValue() instanceof Collection ? "in" : "=", e.getValue()));
        }
        return filter;
    }
}
