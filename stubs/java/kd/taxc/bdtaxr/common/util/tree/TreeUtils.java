// Stand-in for the tax base library: fills a tree control from nodes linked by parent id.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class TreeUtils {

    /** Shows the nodes in the tree, replacing what it showed; a node whose id is already shown is shown once. */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean expandRoot) {
        treeView.deleteAllNodes();
        for (TreeNode node : nodes) {
            if (treeView.getNodes().stream().noneMatch(n -> n.getId().equals(node.getId()))) {
                treeView.addNode(node);
            }
        }
        if (expandRoot) {
            treeView.expand("0");
        }
    }

    /** The JSON kept in the page cache under the key, read as the type; null when there is none. */
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null || json.isEmpty() ? null : com.alibaba.fastjson.JSON.parseObject(json, type);
    }

    /** Expands the node and its descendants down to the given depth. */
    public static void expandChild(TreeView treeView, TreeNode node, int level) {
        treeView.expand(node.getId());
        if (level > 1) {
            for (TreeNode child : treeView.getNodes()) {
                if (node.getId().equals(child.getParentid())) {
                    expandChild(treeView, child, level - 1);
                }
            }
        }
    }
}
