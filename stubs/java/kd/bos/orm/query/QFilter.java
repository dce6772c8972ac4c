// Stand-in for the host platform: a filter condition with and/or nests, evaluated by host.Filters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Filters;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    /** Nested filters in order, each with "and" or "or"; they change this filter in place. */
    private final List<Map.Entry<String, QFilter>> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Map.Entry<String, QFilter>> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        nests.add(new AbstractMap.SimpleEntry<>("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new AbstractMap.SimpleEntry<>("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        return Filters.text(this);
    }
}
