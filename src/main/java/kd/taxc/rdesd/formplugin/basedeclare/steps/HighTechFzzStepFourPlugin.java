/*
 * Adapts the inherited FzzStepFourPlugin to the high-tech ledger by overriding its hooks: purpose
 * gqrd, a flat cost list, the gx detail and summary entities, and the rdesd_mxb_gx_rpt ledger.
 * That ledger is opened with the chosen row's sbxm id as its parameter.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 高新辅助账第四步：待分摊的研发费用明细，及分摊结果（按研发项目、费用类型汇总）
 */
public class HighTechFzzStepFourPlugin extends FzzStepFourPlugin {

    @Override
    public String getSbXmPurpose() {
        return "gqrd";
    }

    /**
     * 高新费用类型为一级栏次，不需要多级树，节点即费用类型
     */
    @Override
    public boolean hasTreeNode() {
        return false;
    }

    @Override
    public String getRightFtTableEntityName() {
        return "rdesd_fzzmx_gx_wft";
    }

    @Override
    public String getTpRightFtTableEntityName() {
        return "rdesd_fzzmx_gx_wft_tp";
    }

    @Override
    protected String getFtjgEntityName(boolean isTp) {
        // isTp picks the _tp summary entity, mirroring the detail pair returned by
        // getRightFtTableEntityName and getTpRightFtTableEntityName.
        return isTp ? "rdesd_fzz_gx_fthz_tp" : "rdesd_fzz_gx_fthz";
    }

    @Override
    protected String getFtjgFields() {
        return "yfxmxx,sbxm,cost,amount,ftamount";
    }

    @Override
    protected String getLedgerFormId() {
        return "rdesd_mxb_gx_rpt";
    }

    @Override
    protected void putLedgerParams(Map<String, Object> customParams, DynamicObject row) {
        // The row's sbxm reference must be set, or getLong is called on null. The key sbxmId is
        // the one FzzGxMxRptQueryPlugin reads from its custom parameters.
        customParams.put("sbxmId", row.getDynamicObject("sbxm").getLong("id"));
    }
}
