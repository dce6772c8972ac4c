/*
 * Shows the expense details for one organization and tax period, read from the orgid, skssqq,
 * skssqz and OperationStatus custom parameters. On creation it builds the cost tree and normally
 * shows the filtered expense list at once. In edit mode, when step three is flagged as changed, it
 * first dispatches a background apportion job and redraws the tree and list when that job's
 * progress form closes. Tree clicks, tab switches and list filter events each rebuild the same
 * filter: tax org, period, withinallocate "1", baseproject 0, bkjjkc false, the current tab's
 * source table and an optional set of cost ids. The current tab and clicked node are kept in the
 * page cache under CURRENT_TAB and localNode. Subclasses supply the entity names, the purpose
 * string and how the result tab is drawn.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 费用明细列表
 */
public abstract class StepFourPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, TabSelectListener, HyperLinkClickListener, SetFilterListener {


    /**
     * 当前树形节点ID
     */
    public static final String LOCAL_NODE = "localNode";

    /**
     * Tabs whose key sends tree clicks and tab switches to showRightFtTable; TABPAGE_RESULT sends
     * them to the subclass's showRightFtjgTable instead.
     */
    public static final List<String> TAB_LIST = Arrays.asList("pz_tab", "zjtx_tab", "yffymx_tab");

    /**
     * 归集结果tabpage控件
     */
    public static final String TABPAGE_RESULT = "tabpage_result";


    /**
     * Field name of the base project reference; every expense filter here requires it to equal 0L.
     */
    public static final String BASE_PROJECT = "baseproject";


    //列表控件
    private static final List<String> LIST_NAMES = Arrays.asList(
            "pz_billlistap_tp", "pz_billlistap", "zjtx_billlistap_tp",
            "zjtx_billlistap", "yffymx_billlistap_tp", "yffymx_billlistap");

    /**
     * Runs once the new data exists. It records this page in the shared cache, then either draws
     * the list or starts the apportion job.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // When there is no parent view, this view's own cache is used, so the step4_pageId and
        // change flags always have somewhere to go.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            parentView = getView();
        }
        IPageCache rootPageCache = parentView.getPageCache();
        String pageId = getView().getPageId();
        rootPageCache.put("step4_pageId", pageId);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //查询条件组织
        String orgid = (String) customParams.get("orgid");
        // Without an organization nothing is drawn, but the page id has already been stored above.
        if (StringUtils.isEmpty(orgid)) {
            return;
        }
        //查询条件起始时间
        String skssqq = (String) customParams.get("skssqq");
        //查询条件截止时间
        String skssqz = (String) customParams.get("skssqz");

        String operationStatus = (String) customParams.get("OperationStatus");
        // "edit", in any case, selects the tp list controls and the tp entity in every method
        // below.
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);

        //构建树形结构
        buildLeftTree();
        // Seeds the current tab so that showRightFtTable and setFilter have a source table before
        // any tab is clicked.
        getPageCache().put("CURRENT_TAB", "pz_tab");
        // Hides all six list controls; showRightFtTable then shows only the one for the current
        // mode.
        getView().setVisible(false, LIST_NAMES.toArray(new String[0]));


        // 变更标识：取第三步是否有发生变更   不变更标识：取第三步不变更标识有数据
        String changeStatus = String.valueOf(customParams.get("updatemap_step3_change"));
        // Because && binds tighter than ||, the list is drawn directly unless isTp is true and
        // step three is flagged "Y" in the root cache or the custom parameter. For example, isTp
        // false always draws the list; isTp true with the root cache flag "Y" dispatches the job.
        if (!"Y".equalsIgnoreCase(rootPageCache.get("updatemap_step3_change"))
                && !"Y".equalsIgnoreCase(changeStatus)
            || !isTp) {

            //自动分配费用前端显示
            showRightFtTable(orgid, skssqq, skssqz, null, isTp);
        } else {
            // 触发分配后台任务
            Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
            // After dispatch, the step-three flag is removed and a step-four flag is set, and the
            // root cache is saved. The list itself is drawn later, in closedCallBack.
            dispatch(Long.parseLong(orgid), startDate, endDate, getSbXmPurpose());

            // 清除第三步不变更标识
            rootPageCache.remove("updatemap_step3_change");
            // 增加第四步变更标识
            rootPageCache.put("updatemap_step4_change", "Y");
            // 保存当前设置
            rootPageCache.saveChanges();
        }

    }

    /**
     * 刷新右侧列表
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param nodeIds
     * @param isTp
     */
    public void showRightFtTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        //列表视图
        getView().setVisible(true, FzzEditUtils.getBillliStap(isTp, getPageCache()));
        // Shows the list that FzzEditUtils.getBillliStap returns for the current mode and hides
        // the one it returns for the other mode.
        getView().setVisible(false, FzzEditUtils.getBillliStap(!isTp, getPageCache()));

        //无数据的tab页隐藏
        getView().setVisible(queryExists("zjtx_tab"), "zjtx_tab");
        // These two tabs are hidden when queryExists finds no matching row; pz_tab is never hidden
        // here.
        getView().setVisible(queryExists("yffymx_tab"), "yffymx_tab");

        //起始时间
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        //截止时间
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId))
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate));
        // A null or empty nodeIds adds no cost restriction, so all cost types are listed.
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", QCP.in, nodeIds));
        }
        // These three conditions also appear in queryExists and setFilter, and the three filters
        // must be changed together.
        expenseFilter.and("withinallocate", QCP.equals, "1")
                .and(BASE_PROJECT, QCP.equals, 0L)
                .and("bkjjkc", QCP.equals, false);
        // An empty CURRENT_TAB falls back to pz_tab. Unlike setFilter, the source-table condition
        // is added without checking that the tab is in TAB_SOURCE_MAP.
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB")) ? "pz_tab" : this.getPageCache().get("CURRENT_TAB");
        expenseFilter.and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        String billName = FzzEditUtils.getBillliStap(isTp, getPageCache());
        BillList billlist = this.getControl(billName);
        // If no control exists under the returned key, the filter is not applied and nothing is
        // refreshed.
        if (billlist != null) {
            billlist.setFilter(expenseFilter);
            billlist.refresh();
        }
    }
    // 查询tab对应数据是否存在，用于隐藏无数据的tab页
    private Boolean queryExists(String tabName) {
        // Tabs with no source table report false, so the caller hides them.
        if (!FzzConst.TAB_SOURCE_MAP.containsKey(tabName)) {
            return false;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //查询条件组织
        String orgId = (String) customParams.get("orgid");
        if (StringUtils.isEmpty(orgId)) {
            return false;
        }
        //查询条件起始时间
        String skssqq = (String) customParams.get("skssqq");
        //查询条件截止时间
        String skssqz = (String) customParams.get("skssqz");
        //起始时间
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        //截止时间
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId))
                .and("skssqq", QCP.equals, startDate)
                .and("skssqz", QCP.equals, endDate)
                .and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));

        expenseFilter.and("withinallocate", QCP.equals, "1")
                .and(BASE_PROJECT, QCP.equals, 0L)
                .and("bkjjkc", QCP.equals, false);
        // Asks only whether a row exists, against the tp entity in edit mode and the normal entity
        // otherwise. It applies no cost-id condition.
        return QueryServiceHelper.exists(isTp ? getTpRightFtTableEntityName() : getRightFtTableEntityName(),
                expenseFilter.toArray());
    }

    /**
     * Needs the controls expensetree, tabap and entryentity and all six lists to exist; a missing
     * one gives a null control here.
     */
    @Override
    public void registerListener(EventObject e) {
        //树形加载点击事件
        TreeView tree = this.getControl("expensetree");
        tree.addTreeNodeClickListener(this);

        //tab标签监听
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);

        //监听到超链接
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        //列表过滤监听
        for (String listName : LIST_NAMES) {
            // Each list's filter event comes back to setFilter, so every load of that list gets
            // the organization and period restriction.
            BillList list = this.getControl(listName);
            list.addSetFilterListener(this);
        }


    }

    /**
     * 触发分摊后台任务
     *
     * @param org
     * @param skssqq
     * @param skssqz
     * @param sbXmPurpose
     */
    private void dispatch(Long org, Date skssqq, Date skssqz, String sbXmPurpose) {
        // Builds a realtime rdesd job that runs FtBackendTask with the organization, the period
        // dates as yyyy-MM-dd strings and the subclass's purpose.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("rdesd");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("执行分摊", "StepFourPlugin_0", "taxc-rdesd"));
        // A random UUID gives each dispatch its own job id, so repeated dispatches do not share
        // one.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.rdesd.business.apportion.FtBackendTask");
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxorg", org);
        params.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        params.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        params.put("sbXmPurpose", sbXmPurpose);
        jobInfo.setParams(params);
        // The action id "taskcloseback" is what closedCallBack matches to redraw once the progress
        // form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("分摊归集进度", "StepFourPlugin_1", "taxc-rdesd"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Lets the progress form be sent to the background while the job keeps running.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        // Shows the progress form over this view and starts the job.
        JobForm.dispatch(jobFormInfo, getView());

    }

    /**
     * 设置任务默认打开页面
     *
     * @return
     */
    private String getClickClassName() {
        return CalcTaskClick.class.getName();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Responds only to the apportion job's close. It redraws the tree and list with no node
        // filter and leaves the cache change flags alone.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            //查询条件组织
            String orgid = (String) customParams.get("orgid");
            if (StringUtils.isEmpty(orgid)) {
                return;
            }
            //查询条件起始时间
            String skssqq = (String) customParams.get("skssqq");
            //查询条件截止时间
            String skssqz = (String) customParams.get("skssqz");
            String operationStatus = (String) customParams.get("OperationStatus");
            boolean isTp = "edit".equalsIgnoreCase(operationStatus);

            //构建树形结构
            buildLeftTree();

            //自动分配费用前端显示
            showRightFtTable(orgid, skssqq, skssqz, null, isTp);
        }
    }

    /**
     * 表单初始化--加载左侧树形结构
     */
    public void buildLeftTree() {
        // 树实体
        String treeEntityName = getLeftTreeEntityName();
        // 是否有树形菜单
        boolean hasTreeNode = hasTreeNode();
        // The tree entity, the hasTreeNode choice and this page's cache are passed to
        // FzzEditUtils.buildLeftTree, which fills the expensetree control.
        IPageCache pageCache = getPageCache();
        TreeView treeView = getView().getControl("expensetree");
        FzzEditUtils.buildLeftTree(treeEntityName, hasTreeNode, pageCache, treeView);
    }


    /**
     * Sent to the background job as the sbXmPurpose parameter.
     */
    public abstract String getSbXmPurpose();

    public abstract String getLeftTreeEntityName();

    /**
     * When true, a clicked node is expanded into its child cost ids through FzzEditUtils; when
     * false, the node id alone is used.
     */
    public abstract boolean hasTreeNode();

    /**
     * The normal entity that queryExists checks; the next method gives the edit-mode entity.
     */
    public abstract String getRightFtTableEntityName();

    public abstract String getTpRightFtTableEntityName();

    /**
     * Draws the result tab when it is current, taking the same arguments as showRightFtTable.
     */
    public abstract void showRightFtjgTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp);

    /**
     * 节点点击事件刷新右侧列表
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        // The node id must be a numeric string, because it is parsed to a long below.
        String nodeId = (String) evt.getNodeId();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        //查询条件组织
        String orgId = (String) customParams.get("orgid");
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        //查询条件起始时间
        String skssqq = (String) customParams.get("skssqq");
        //查询条件截止时间
        String skssqz = (String) customParams.get("skssqz");

        // Clicking the node that is already stored does nothing. The comparison ignores case.
        String localNode = this.getPageCache().get(LOCAL_NODE);
        //点击节点没有发生变化
        if (nodeId.equalsIgnoreCase(localNode)) {
            return;
        }
        // Stored before the list refreshes, so setFilter builds the same node restriction on the
        // next load.
        this.getPageCache().put(LOCAL_NODE, nodeId);
        List<Long> nodeIds = new ArrayList<>();
        if (!hasTreeNode()) {
            nodeIds.add(Long.parseLong(nodeId));
        } else {
            FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(nodeId), nodeIds);
        }
        // Node "0" clears the ids so that no cost filter applies. With hasTreeNode false, for
        // example, 0 is added and then removed.
        if ("0".equalsIgnoreCase(nodeId)) {
            nodeIds.clear();
        }
        String tabKey = this.getPageCache().get("CURRENT_TAB");
        // An empty tab key is treated like the list tabs. Keys that are neither a list tab nor the
        // result tab refresh nothing.
        if (TAB_LIST.contains(tabKey) || StringUtils.isEmpty(tabKey)) {
            //自动分配费用前端显示
            showRightFtTable(orgId, skssqq, skssqz, nodeIds, isTp);
        } else if (TABPAGE_RESULT.equals(tabKey)) {
            showRightFtjgTable(orgId, skssqq, skssqz, nodeIds, isTp);
        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The tab is cached before the organization check, so later filters use it even when no
        // org is set.
        this.getPageCache().put("CURRENT_TAB", tabKey);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //查询条件组织
        String orgid = (String) customParams.get("orgid");
        if (StringUtils.isEmpty(orgid)) {
            return;
        }
        //查询条件起始时间
        String skssqq = (String) customParams.get("skssqq");
        //查询条件截止时间
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = "edit".equalsIgnoreCase(operationStatus);
        // showRightFtTable, called next, sets list visibility again from isTp, so its setting is
        // the one that remains.
        if (TAB_LIST.contains(tabKey)) {
            getView().setVisible(isTp, FzzEditUtils.getBillliStap(isTp, getPageCache()));
            getView().setVisible(!isTp, FzzEditUtils.getBillliStap(!isTp, getPageCache()));
            //自动分配费用前端显示
            showRightFtTable(orgid, skssqq, skssqz, null, isTp);
        } else if (TABPAGE_RESULT.equals(tabKey)) {
            //自动分配费用前端显示
            showRightFtjgTable(orgid, skssqq, skssqz, null, isTp);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Rebuilds, on each list load, the filter that showRightFtTable uses, taking the node and
        // tab from the page cache.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //查询条件组织
        String orgid = (String) customParams.get("orgid");
        if (StringUtils.isEmpty(orgid)) {
            return;
        }
        //查询条件起始时间
        String skssqq = (String) customParams.get("skssqq");
        //查询条件截止时间
        String skssqz = (String) customParams.get("skssqz");
        //起始时间
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        //截止时间
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgid))
                .and(new QFilter("skssqq", QCP.equals, startDate))
                .and(new QFilter("skssqz", QCP.equals, endDate));
        String localNode = this.getPageCache().get(LOCAL_NODE);
        List<Long> nodeIds = new ArrayList<>();
        // When no node has been clicked, localNode is empty and no cost ids are gathered.
        if (StringUtils.isNotEmpty(localNode)) {
            if (!hasTreeNode()) {
                nodeIds.add(Long.parseLong(localNode));
            } else {
                FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(localNode), nodeIds);
            }
        }
        // The root node "0" removes the cost restriction, as in treeNodeClick; a null localNode
        // does not match here.
        if ("0".equalsIgnoreCase(localNode)) {
            nodeIds.clear();
        }
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", QCP.in, nodeIds));
        }
        expenseFilter
                .and("withinallocate", QCP.equals, "1")
                .and(BASE_PROJECT, QCP.equals, 0L)
                .and("bkjjkc", QCP.equals, false);
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB")) ? "pz_tab" : this.getPageCache().get("CURRENT_TAB");
        // The source-table condition is added only for tabs listed in TAB_SOURCE_MAP.
        if (FzzConst.TAB_SOURCE_MAP.containsKey(tabName)) {
            expenseFilter.and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        }
        // Added to the query of the list that fired the event.
        e.addCustomQFilter(expenseFilter);
    }
}
