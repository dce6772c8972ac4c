// Stand-in for the host platform: aggregate queries over the in-memory store.
package kd.bos.orm;

import host.Db;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** One value per "sum(field)" select over the rows that meet the filters; nulls when no row does. */
    public Object[] aggregate(String algoKey, String entityName, String[] selects, QFilter[] filters) {
        DynamicObjectCollection rows = Db.query(entityName, String.join(",", selects), filters, null);
        Object[] result = new Object[selects.length];
        for (int i = 0; i < selects.length; i++) {
            result[i] = rows.isEmpty() ? null : rows.get(0).get(selects[i].trim());
        }
        return result;
    }
}
