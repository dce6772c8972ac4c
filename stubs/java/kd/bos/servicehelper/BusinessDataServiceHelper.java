// Stand-in for the host platform: loads and creates whole data rows of the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Db;
import host.Meta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.get(entityName));
    }

    /**
     * selectProperties is ignored in this stub, which returns whole rows; the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Db.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject row = Db.get(type.getName(), Long.parseLong(pk.toString()));
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here too.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Db.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Db.get(entityName, Long.parseLong(pk.toString()));
    }
}
