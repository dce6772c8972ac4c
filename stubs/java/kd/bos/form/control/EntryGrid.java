// Stand-in for the host platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public DynamicObjectCollection getEntryData() {
        return getView().getModel().getEntryEntity(getKey());
    }
}
