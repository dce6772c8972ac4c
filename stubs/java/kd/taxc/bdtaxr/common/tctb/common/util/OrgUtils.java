// Stand-in for the tax base library: the user's tax orgs and the org view.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    /** The one org view the stand-in keeps: every bos_org row's parent. */
    private static final long DEFAULT_VIEW_ID = 1L;

    /** The enabled tax orgs the current user may use, as tree nodes (parent from bos_org). */
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String appNumber) {
        Set<Long> permitted = QueryServiceHelper.query("bos_userorgperm", "org",
                new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())})
                .stream().map(r -> r.getLong("org")).collect(Collectors.toSet());
        Set<Long> taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)})
                .stream().map(r -> r.getLong("org")).filter(permitted::contains).collect(Collectors.toSet());
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent,name", new QFilter[] {new QFilter("id", "in", taxOrgs)}, "id")) {
            nodes.add(new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name")));
        }
        return nodes;
    }

    public static long getLocalDefaultViewId() {
        return DEFAULT_VIEW_ID;
    }

    /** The org ids without repeats, in order. */
    public static List<Long> mergeOrgIds(List<Long> orgIds, String viewType) {
        return orgIds.stream().distinct().collect(Collectors.toList());
    }
}
