// Stand-in for the host platform: writes rows to the in-memory store.
package kd.bos.servicehelper.operation;

import host.Db;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject row : dataEntities) {
            Db.save(row);
        }
        return dataEntities;
    }

    public static void update(DynamicObject... dataEntities) {
        save(dataEntities);
    }
}
