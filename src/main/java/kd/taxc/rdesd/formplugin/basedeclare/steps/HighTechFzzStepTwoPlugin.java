/*
 * Supplies the hook values that the inherited StepTwoPlugin logic reads for the high-tech ledger's
 * second step. These are a flat cost list from rdesd_cost_type, detail lists on rdesd_fzzmx_gx_wft
 * or its _tp twin, and purpose gqrd.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

/**
 * 高新辅助账第二步：按费用类型与数据来源页签展示归集的研发费用明细
 */
public class HighTechFzzStepTwoPlugin extends StepTwoPlugin {

    /**
     * 高新费用类型为一级栏次，不需要多级树，节点即费用类型
     */
    @Override
    public boolean hasTreeNode() {
        return false;
    }

    @Override
    public String getLeftTreeEntityName() {
        return "rdesd_cost_type";
    }

    @Override
    public String getRightTableEntityName() {
        return "rdesd_fzzmx_gx_wft";
    }

    @Override
    public String getTpRightTableEntityName() {
        return "rdesd_fzzmx_gx_wft_tp";
    }

    @Override
    public String getSbXmPurpose() {
        // Same value as HighTechFzzStepFourPlugin.getSbXmPurpose, so steps two and four of this
        // ledger agree.
        return "gqrd";
    }
}
