// Stand-in for the host platform: runs an entity's operation (its host work: save, delete) on rows.
package host;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class Operations {

    /**
     * The option argument is not read here, and any key other than save or delete stores nothing
     * yet still lists every remaining row as a success; the host's operations act on their
     * OperateOption.
     */
    public static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        rows = validate(operationKey, entityNumber, rows, result);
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

    /**
     * Runs the validators that the operation's service plug-ins ("operations" in the entity's metadata) add, over
     * the whole batch; their errors go into the result, and only the rows without errors are returned.
     */
    private static DynamicObject[] validate(String operationKey, String entityNumber, DynamicObject[] rows, OperationResult result) {
        com.alibaba.fastjson.JSONObject operations = Meta.get(entityNumber).getJson().getJSONObject("operations");
        com.alibaba.fastjson.JSONArray plugins = operations == null ? null : operations.getJSONArray(operationKey);
        if (plugins == null || plugins.isEmpty() || rows.length == 0) {
            return rows;
        }
        ExtendedDataEntity[] entities = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            entities[i] = new ExtendedDataEntity(rows[i], i);
        }
        java.util.Set<Integer> failed = new java.util.HashSet<>();
        for (Object name : plugins) {
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            ((AbstractOperationServicePlugIn) Host.newInstance(name.toString())).onAddValidators(args);
            for (AbstractValidator validator : args.getValidators()) {
                validator.setDataEntities(entities);
                validator.validate();
                for (OperateErrorInfo error : validator.getErrors()) {
                    result.getAllErrorOrValidateInfo().add(error);
                    failed.add(error.getDataEntityIndex());
                }
            }
        }
        if (!failed.isEmpty()) {
            result.setMessage(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
        }
        return java.util.stream.IntStream.range(0, rows.length).filter(i -> !failed.contains(i)).mapToObj(i -> rows[i]).toArray(DynamicObject[]::new);
    }
}
