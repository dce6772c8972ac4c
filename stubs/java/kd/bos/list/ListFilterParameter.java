// Stand-in for the host platform: the fixed filter of a shown list.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;
    private final java.util.List<QFilter> qFilters = new java.util.ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    /** Sets the filter, replacing the one set before; the list shows the rows that meet it and those of getQFilters. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Further filters of the list, all of which apply besides the one set with setFilter. */
    public java.util.List<QFilter> getQFilters() {
        return qFilters;
    }
}
