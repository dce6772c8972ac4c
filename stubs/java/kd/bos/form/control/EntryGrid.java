// Stand-in for the host platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks a row: it becomes the entry's current row, then the listeners learn it. */
    public void rowClick(int row) {
        if (row >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(event));
    }

    /** The user clicks the hyperlink of a field's cell on a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** Selects rows; the focused row becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Shows the cell (one operation item) of an operation column on a row, as the listeners leave it. */
    public List<OperationColItem> packageOperationColumn(String columnKey, int row) {
        OperationColumn column = getView().getControl(columnKey);
        List<OperationColItem> items = new ArrayList<>(Collections.singletonList(new OperationColItem()));
        PackageDataEvent event = new PackageDataEvent(column, getEntryData().get(row), items);
        new ArrayList<>(packageDataListeners).forEach(l -> l.packageData(event));
        return items;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public DynamicObjectCollection getEntryData() {
        return getView().getModel().getEntryEntity(getKey());
    }
}
