// Stand-in for the host platform: listens for a list reading its rows.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
