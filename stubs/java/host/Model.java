// Stand-in for the host platform: a form's data model over one row of the form's metadata.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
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

    /** The entry that holds the field, or null for a header field. */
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
        return null;
    }

    private DynamicObject rowOf(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = rowOf(name, rowIndex);
        if (row == null) {
            return;
        }
        Object old = row.get(name);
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
        DynamicObject row = rowOf(name, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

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
        return data.getDynamicObjectCollection(entryKey);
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
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(rows.getDynamicObjectType()));
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        changed = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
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
        currentRows.remove(entryKey);
        changed = true;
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
}
