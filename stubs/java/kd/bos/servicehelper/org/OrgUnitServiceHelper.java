// Stand-in for the host platform: the org structure (each bos_org row's parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The orgs below the given ones, at any depth, with the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        // viewId is ignored in this stub, which follows bos_org parents; the platform uses that
        // view's org structure.
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "in", level)})) {
                long id = row.getLong("id");
                if (!result.contains(id) && !orgIds.contains(id)) {
                    result.add(id);
                    next.add(id);
                }
            }
            level = next;
        }
        return result;
    }
}
