/*
 * Supplies the hook values that the inherited StepTwoPlugin logic reads for the deduction ledger's
 * second step. These are a multi-level cost tree from rdesd_cost_type, detail lists on
 * rdesd_fzzmx_wft or its _tp twin, and purpose jjkc.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

/**
 * 加计扣除辅助账第二步：按费用类型树与数据来源页签展示归集的研发费用明细
 */
public class FzzStepTwoPlugin extends StepTwoPlugin {

    /**
     * 加计扣除费用类型为多级树
     */
    @Override
    public boolean hasTreeNode() {
        return true;
    }

    @Override
    public String getLeftTreeEntityName() {
        return "rdesd_cost_type";
    }

    @Override
    public String getRightTableEntityName() {
        return "rdesd_fzzmx_wft";
    }

    @Override
    public String getTpRightTableEntityName() {
        return "rdesd_fzzmx_wft_tp";
    }

    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }
}
