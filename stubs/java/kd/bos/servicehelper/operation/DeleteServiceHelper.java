// Stand-in for the host platform: deletes rows of the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.stream.Collectors;

import host.Db;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Long> ids = Db.find(entityName, filters).stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        return Db.delete(entityName, ids);
    }
}
