// Stand-in for the host platform: a form's data model over one row of the form's metadata.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.base.BaseView;

public class Model implements IDataModel {

    private final BaseView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean changed;

    public Model(BaseView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** The entry (or sub-entry of an entry) that holds the field, or null for a header field. */
    public String entryOf(String name) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.kindOf(name) != null) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            if ("entry".equals(type.kindOf(e.getKey())) && e.getValue().kindOf(name) != null) {
                return e.getKey();
            }
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            for (Map.Entry<String, DynamicObjectType> sub : e.getValue().getEntries().entrySet()) {
                if ("entry".equals(e.getValue().kindOf(sub.getKey())) && sub.getValue().kindOf(name) != null) {
                    return sub.getKey();
                }
            }
        }
        return null;
    }

    /** The entry whose rows hold the sub-entry; null for an entry of the header. */
    private String parentOf(String entryKey) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.getEntryType(entryKey) != null) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            if (e.getValue().getEntryType(entryKey) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The sub-entry's rows under the given row of its parent entry (none when there is no such row). */
    private DynamicObjectCollection subEntryRows(String parent, String entryKey, int parentRowIndex) {
        DynamicObjectCollection parents = getEntryEntity(parent);
        return parentRowIndex >= 0 && parentRowIndex < parents.size() ? parents.get(parentRowIndex).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(data.getDataEntityType().getEntryType(parent).getEntryType(entryKey), null);
    }

    private DynamicObject rowOf(String name, int rowIndex, int parentRowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        String parent = parentOf(entry);
        DynamicObjectCollection rows = parent == null || parentRowIndex < 0 ? getEntryEntity(entry) : subEntryRows(parent, entry, parentRowIndex);
        int index = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        DynamicObject row = rowOf(name, rowIndex, parentRowIndex);
        if (row == null) {
            return;
        }
        Object old = row.get(name);
        String kind = row.getDataEntityType().kindOf(name);
        if (kind != null && kind.startsWith("ref:") && value != null && !(value instanceof DynamicObject)) {
            // the model holds the referenced row, not its id
            String id = value.toString().trim();
            value = id.isEmpty() || new java.math.BigDecimal(id).signum() == 0 ? null : Db.ref(kind.substring(4), new java.math.BigDecimal(id).longValue());
        }
        row.set(name, value);
        changed = true;
        if (initDepth == 0) {
            int index = entryOf(name) == null ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(entryOf(name)) : rowIndex;
            IDataEntityProperty property = () -> name;
            view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(index, old, row.get(name))}));
        }
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = rowOf(name, rowIndex, -1);
        return row == null ? null : row.get(name);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, and the same row with all of its entry
     * rows comes back either way, while the platform's model uses the flag to decide whether entry
     * data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentOf(entryKey);
        return parent == null ? data.getDynamicObjectCollection(entryKey) : subEntryRows(parent, entryKey, getEntryCurrentRowIndex(parent));
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, start);
        int to = Math.min(end, rows.size());
        return from < to ? rows.subList(from, to).toArray(new DynamicObject[0]) : new DynamicObject[0];
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Adds the rows, the last one current, then tells the plug-ins (afterAddRow). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] rows = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
            entry.add(row);
            rows[i] = entry.size() - 1;
            added[i] = new RowDataEntity(rows[i], row);
            setEntryCurrentRowIndex(entryKey, rows[i]);
        }
        changed = true;
        renumber(entry);
        IDataEntityProperty property = () -> entryKey;
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(property, added)));
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        // the focus moves to the row above the deleted ones, the first row when row 0 went
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.max(0, sorted[0] - 1));
        changed = true;
        renumber(rows);
        IDataEntityProperty property = () -> entryKey;
        view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(property, sorted)));
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    /** Keeps an entry's "seq" (1, 2, ...) in row order, where the entry has one. */
    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getFields().containsKey("seq")) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }
}
