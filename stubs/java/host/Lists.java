// Stand-in for the host platform: a list's filter panel, its grid and what the user does on a list.
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

public class Lists {

    /**
     * Builds the filter panel from the entity's "filterColumns" (a reference column's items are the stored rows
     * it refers to), lets the plug-ins adjust it, applies the default values and reads the grid's rows.
     */
    static void init(BaseView view, ListShowParameter parameter) {
        DynamicObjectType type = view.getFormType();
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray names = type.getJson().getJSONArray("filterColumns");
        if (names != null) {
            for (Object name : names) {
                CommonFilterColumn column = new CommonFilterColumn(name.toString());
                String kind = type.kindOf(refField(name.toString()));
                if (kind != null && kind.contains(":")) {
                    for (DynamicObject row : Db.find(kind.substring(kind.indexOf(':') + 1), null)) {
                        column.getComboItems().add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
                    }
                }
                columns.add(column);
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        });
        view.getFilterColumns().addAll(columns);
        for (FilterColumn column : columns) {
            List<Object> values = column.getDefaultValues();
            if (!values.isEmpty()) {
                view.getControlFilters().setFilter(column.getFieldName(), values);
            }
        }
        BillList list = view.getControl("billlistap");
        view.getPlugins().stream().filter(p -> p instanceof AbstractListPlugin)
                .forEach(p -> list.addSetFilterListener(((AbstractListPlugin) p)::setFilter));
        list.setEntityId(view.getEntityId(), filters(view, parameter));
        list.refresh();
        if (parameter.getListSelectedRowCollection() != null) {
            list.putSelectedRows(parameter.getListSelectedRowCollection());
        }
    }

    private static String refField(String fieldName) {
        return fieldName.split("\\.")[0];
    }

    /** The show parameter's filter and the chosen filter values; a reference column filters by the ids chosen. */
    private static List<QFilter> filters(BaseView view, ListShowParameter parameter) {
        List<QFilter> filters = new ArrayList<>();
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        JSONArray names = view.getFormType().getJson().getJSONArray("filterColumns");
        for (Object name : names == null ? new JSONArray() : names) {
            List<Object> values = view.getControlFilters().getFilter(name.toString());
            if (values != null && !values.isEmpty()) {
                String field = refField(name.toString());
                String kind = view.getFormType().kindOf(field);
                filters.add(new QFilter(kind != null && kind.contains(":") ? field : name.toString(), "in", values));
            }
        }
        return filters;
    }

    /** Chooses filter values in the panel and reads the grid again. */
    public static void choose(BaseView view, String fieldName, List<Object> values) {
        view.getControlFilters().setFilter(fieldName, values);
        BillList list = view.getControl("billlistap");
        list.setEntityId(view.getEntityId(), filters(view, (ListShowParameter) view.getFormShowParameter()));
        list.refresh();
    }

    /** Opens a new bill from the list (toolbar "new"). */
    public static BaseView newBill(BaseView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(view.getEntityId());
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, parameter);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(event);
            }
        });
        view.showForm(parameter);
        return view.lastShown();
    }

    /** Exports the grid's rows: the rows after the plug-ins' afterQueryOfExport. */
    public static DynamicObject[] export(BaseView view) {
        BillList list = view.getControl("billlistap");
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(view, list.getRows().toArray(new DynamicObject[0]));
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(event);
            }
        });
        return event.getQueryValues();
    }

    /**
     * The user picks rows of a list shown as a picker and clicks OK: the picked rows (by id, among those the list
     * shows) go back to the form that opened it, and the picker closes.
     */
    public static void pick(BaseView view, Long... ids) {
        BillList list = view.getControl("billlistap");
        kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Long id : ids) {
            list.getRows().stream().filter(r -> r.getLong("id") == id).findFirst().ifPresent(r -> {
                kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(id);
                row.setNumber(r.getString("number"));
                row.setName(r.getString("name"));
                picked.add(row);
            });
        }
        view.returnDataToParent(picked);
        view.close();
    }
}
