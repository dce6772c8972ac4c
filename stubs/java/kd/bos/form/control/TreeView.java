// Stand-in for the host platform: a tree control; it keeps the nodes shown and the nodes expanded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** The user clicks a node: the listeners learn its id and its parent's id. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentNodeId, nodeId);
        new ArrayList<>(treeNodeClickListeners).forEach(l -> l.treeNodeClick(event));
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** The nodes shown, in the order added. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<String> getExpanded() {
        return expanded;
    }
}
