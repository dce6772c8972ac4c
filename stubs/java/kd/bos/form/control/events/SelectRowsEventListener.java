// Stand-in for the host platform: listens for changes of a grid's selected rows.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
