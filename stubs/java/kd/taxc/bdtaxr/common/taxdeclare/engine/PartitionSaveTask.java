// Stand-in for the tax base library: saves a list of new rows in partitions.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private static final int PARTITION = 1000;

    private final List<DynamicObject> dyos;

    public PartitionSaveTask(List<DynamicObject> dyos) {
        this.dyos = dyos;
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        List<List<DynamicObject>> partitions = new ArrayList<>();
        for (int i = 0; i < dyos.size(); i += PARTITION) {
            partitions.add(new ArrayList<>(dyos.subList(i, Math.min(i + PARTITION, dyos.size()))));
        }
        return partitions;
    }

    @Override
    public Object executor(List<DynamicObject> batch) {
        return SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
    }
}
