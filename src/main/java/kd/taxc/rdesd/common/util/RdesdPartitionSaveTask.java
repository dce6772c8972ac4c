/*
 * Hands PartitionSaveTask a shallow copy of the list. The list itself is new, but the
 * DynamicObjects in it are still shared with the caller.
 */
package kd.taxc.rdesd.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;

/**
 * 分批保存任务：保存提交时列表的副本，调用方提交后可立即清空自己的列表
 */
public class RdesdPartitionSaveTask extends PartitionSaveTask {

    public RdesdPartitionSaveTask(List<DynamicObject> dyos) {
        super(new ArrayList<>(dyos));
    }
}
