// Stand-in for the tax base library: tax org → accounting orgs, read from bastax_orgrelation.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    /** Tax org id (as text) → the accounting orgs related to it. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date start, Date end) {
        Map<String, List<Long>> relations = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bastax_orgrelation", "taxorg,accountingorg",
                new QFilter[] {new QFilter("taxorg", "in", taxOrgIds)})) {
            relations.computeIfAbsent(row.getString("taxorg"), k -> new ArrayList<>()).add(row.getLong("accountingorg"));
        }
        return relations;
    }
}
