// Stand-in for the host platform: runs an entity's operation (its host work: save, delete) on rows.
package host;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class Operations {

    public static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            for (DynamicObject row : rows) {
                Db.save(row);
            }
        } else if ("delete".equals(operationKey)) {
            List<Long> ids = java.util.Arrays.stream(rows).map(r -> r.getLong("id")).collect(Collectors.toList());
            Db.delete(entityNumber, ids);
        }
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }
}
