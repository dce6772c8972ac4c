// Stand-in for the tax base library: tree helpers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;

public class TreeUtils {

    /** The nodes whose parent is not in the list. */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        return nodes.stream().filter(n -> !ids.contains(n.getParentid())).collect(Collectors.toList());
    }
}
