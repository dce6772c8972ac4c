// Stand-in for the host platform: listens for clicks on the rows of a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
