/*
 * Fills the jjkc fourth-step page. The overrides name the cost type tree, the pending detail
 * tables and the apportionment summary tables that the StepFourPlugin base works with.
 * showRightFtjgTable loads the summary rows for the chosen organization, period and cost nodes
 * into the result entry. Clicking a result row opens the declaration project's ledger report in a
 * new tab, passing on the page's organization, period and status and the project's completion
 * state. The protected hooks for the summary entity, fields, report form and report parameters let
 * a subclass reuse this flow against other tables.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 加计扣除辅助账第四步：待分摊的研发费用明细，及分摊结果（按研发项目、费用类型、支出类型汇总）
 */
public class FzzStepFourPlugin extends StepFourPlugin {

    /**
     * 分摊结果分录
     */
    protected static final String ENTRY_ENTITY = "entryentity";

    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }

    @Override
    public String getLeftTreeEntityName() {
        return "rdesd_cost_type";
    }

    @Override
    public boolean hasTreeNode() {
        // Returning true makes getLocalNodeCostIds expand the selected node through FzzEditUtils
        // instead of using its id alone.
        return true;
    }

    @Override
    public String getRightFtTableEntityName() {
        return "rdesd_fzzmx_wft";
    }

    @Override
    public String getTpRightFtTableEntityName() {
        return "rdesd_fzzmx_wft_tp";
    }

    /**
     * 分摊汇总表：调整态取临时表
     */
    protected String getFtjgEntityName(boolean isTp) {
        return isTp ? "rdesd_fzz_fthz_tp" : "rdesd_fzz_fthz";
    }

    /**
     * 分摊结果分录字段，与分摊汇总表同名
     */
    protected String getFtjgFields() {
        // These exact names are both read and written, so each must exist on the summary entity
        // and on the entry.
        return "yfxmxx,sbxm,cost,precost,paytype,amount,ftamount";
    }

    /**
     * 申报项目辅助账报表
     */
    protected String getLedgerFormId() {
        return "rdesd_mxb_rpt";
    }

    /**
     * 申报项目辅助账报表参数：申报项目及支出类型
     */
    protected void putLedgerParams(Map<String, Object> customParams, DynamicObject row) {
        // This is called only after hyperLinkClick has checked that sbxm is set, so
        // getDynamicObject here is not null.
        customParams.put("sbxm", row.getDynamicObject("sbxm").getLong("id"));
        customParams.put("zclx", row.getString("paytype"));
    }

    /**
     * 分摊结果：按组织、所属期及所选费用节点查询分摊汇总，填入分摊结果分录。
     * 未指定节点（切换页签）时按当前缓存的树节点过滤，根节点不过滤
     */
    @Override
    public void showRightFtjgTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        // The entry is cleared first so old rows never stay visible, including when orgId is
        // empty.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (StringUtils.isEmpty(orgId)) {
            this.getView().updateView(ENTRY_ENTITY);
            return;
        }
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // orgId must be numeric text here, or parseLong throws.
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // null means the cached tree node is used. An empty list, like the root node, adds no cost
        // filter and shows every cost type.
        List<Long> costIds = nodeIds == null ? getLocalNodeCostIds() : nodeIds;
        if (CollectionUtils.isNotEmpty(costIds)) {
            filter.and(new QFilter("cost", "in", costIds));
        }
        String fields = getFtjgFields();
        DynamicObjectCollection ftHzList = QueryServiceHelper.query(getFtjgEntityName(isTp), fields, filter.toArray(), "id asc");
        if (!ftHzList.isEmpty()) {
            // Rows are created in one batch, so index row matches the query's id order when values
            // are set.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, ftHzList.size());
            this.getModel().beginInit();
            for (int row = 0; row < ftHzList.size(); row++) {
                DynamicObject ftHz = ftHzList.get(row);
                for (String field : fields.split(",")) {
                    this.getModel().setValue(field, ftHz.get(field), row);
                }
            }
            this.getModel().endInit();
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 当前树节点对应的费用类型id；未选或根节点返回空
     */
    private List<Long> getLocalNodeCostIds() {
        List<Long> costIds = new ArrayList<>();
        String localNode = this.getPageCache().get(LOCAL_NODE);
        // An empty cache or 0 returns an empty list, which the caller treats as no filter.
        if (StringUtils.isEmpty(localNode) || "0".equals(localNode)) {
            return costIds;
        }
        if (hasTreeNode()) {
            FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(localNode), costIds);
        } else {
            costIds.add(Long.parseLong(localNode));
        }
        return costIds;
    }

    /**
     * 点击分摊结果行：打开该行申报项目的辅助账报表
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int index = evt.getRowIndex();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (index < 0 || index >= rows.size()) {
            return;
        }
        DynamicObject row = rows.get(index);
        DynamicObject sbxm = row.getDynamicObject("sbxm");
        // A result row without a declaration project cannot open a ledger, so the user gets a tip
        // and no form opens.
        if (sbxm == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该研发项目未关联申报项目，无法查看辅助账。",
                    "FzzStepFourPlugin_0", "taxc-rdesd"));
            return;
        }
        Map<String, Object> showParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParams.get("orgid");
        String skssqq = (String) showParams.get("skssqq");
        String skssqz = (String) showParams.get("skssqz");
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("orgid", orgid);
        customParams.put("taxorg", orgid);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("OperationStatus", showParams.get("OperationStatus"));
        customParams.put("wcqk", getWcqk(sbxm, DateUtils.stringToDate2(skssqz, "yyyy-MM-dd")));
        putLedgerParams(customParams, row);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId(getLedgerFormId());
        // The tab caption is the project number followed by the ledger label.
        param.setCaption(String.format(ResManager.loadKDString("%s 辅助账", "FzzStepFourPlugin_1", "taxc-rdesd"), sbxm.getString("number")));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 完成情况：申报项目结束日期不晚于所属期止为已完成，无结束日期为未完成
     */
    private static String getWcqk(DynamicObject sbxm, Date endDate) {
        Date end = sbxm.getDate("end");
        // Only the project end is truncated. A project ending on the period's last day counts as
        // finished, and a missing project end or period end gives unfinished.
        if (end == null || endDate == null || endDate.compareTo(DateUtils.trunc(end)) < 0) {
            return ResManager.loadKDString("未完成", "FzzStepFourPlugin_2", "taxc-rdesd");
        }
        return ResManager.loadKDString("已完成", "FzzStepFourPlugin_3", "taxc-rdesd");
    }
}
