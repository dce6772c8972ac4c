// Stand-in for the host platform: an entry shown as cards; selecting a card makes its row current.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends EntryGrid {

    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** Selects the card of the row, when there is such a row. */
    public void selectCard(int row) {
        if (row < 0 || row >= getView().getModel().getEntryRowCount(getKey())) {
            return;
        }
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
    }

    /** The selected card is the entry's current row: one focus row. */
    @Override
    public int[] getSelectRows() {
        int row = getView().getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[] {row};
    }

    /** Tells the listeners that the selection went from the old rows to the new ones. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent event = new SelectRowsEvent(this, newRows, oldRows);
        new ArrayList<>(selectRowsListeners).forEach(l -> l.selectRowsChange(event));
    }
}
