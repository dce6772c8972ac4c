// Stand-in for the host platform: the grid of a list; reads the entity's rows under its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Db;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private QFilter filter;
    private String entityId;
    private List<QFilter> extraFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The list's filters from now on: the parameter's filter and its further filters. */
    public void setFilterParameter(kd.bos.list.ListFilterParameter parameter) {
        extraFilters = new ArrayList<>(parameter.getQFilters());
        filter = parameter.getFilter();
    }

    public void refreshData() {
        refresh();
    }

    public void putSelectedRows(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The entity the list shows and the filters of its show parameter and filter panel. */
    public void setEntityId(String entityId, List<QFilter> extraFilters) {
        this.entityId = entityId;
        this.extraFilters = extraFilters;
    }

    /** Reads the rows again: the filter set on the list, the list's own filters, then the listeners' filters. */
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(this);
        if (filter != null) {
            event.getQFilters().add(filter);
        }
        for (SetFilterListener listener : setFilterListeners) {
            listener.setFilter(event);
        }
        List<QFilter> filters = new ArrayList<>(extraFilters);
        filters.addAll(event.getQFilters());
        if (entityId == null) {
            // A list inside a form: its entity is named in the form's "billLists" metadata.
            entityId = ((kd.bos.mvc.base.BaseView) getView()).getFormType().getJson().getJSONObject("billLists").getString(getKey());
        }
        rows = Db.find(entityId, filters.toArray(new QFilter[0]));
    }

    /** The rows the list shows since its last refresh. */
    public List<DynamicObject> getRows() {
        return rows;
    }
}
