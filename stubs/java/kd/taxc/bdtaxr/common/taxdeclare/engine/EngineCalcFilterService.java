// Stand-in for the tax base library: the orgs whose data a tax org's calculation reads.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EngineCalcFilterService {

    /** The orgs given plus the accounting orgs related to them. */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> relationMap, List<Long> orgList, String entityName,
                                                  String entityKey, String orgFieldName) {
        List<Long> orgs = new ArrayList<>(orgList);
        for (Long org : orgList) {
            for (Long related : relationMap.getOrDefault(String.valueOf(org), new ArrayList<>())) {
                if (!orgs.contains(related)) {
                    orgs.add(related);
                }
            }
        }
        return orgs;
    }
}
