// Stand-in for the host platform: listens for clicks on the nodes of a tree.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
