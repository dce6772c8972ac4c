/*
 * Shows expense records for one tax organisation and one period in a right-hand bill list,
 * narrowed by the node picked in a left expense tree and by the selected tab. The organisation and
 * period come from the form's custom parameters orgid, skssqq and skssqz. Subclasses supply the
 * tree entity, whether tree nodes have children, the two right-hand entity names and a purpose
 * string. The page cache keys LOCAL_NODE and CURRENT_TAB are written by the tree and tab handlers
 * and read back by setFilter and showRightTable. On load, an EDIT-mode page flagged as changed in
 * step one starts a background collection job, and its close callback rebuilds the tree and
 * reloads the list.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class StepTwoPlugin extends AbstractBillPlugIn implements TabSelectListener, TreeNodeClickListener, SetFilterListener {

    /**
     * 是否需要费用树
     *
     * @return
     */
    public abstract boolean hasTreeNode();

    /**
     * 获取费用树表单id
     *
     * @return
     */
    public abstract String getLeftTreeEntityName();

    /**
     * 获取右边非调整表单id
     *
     * @return
     */
    public abstract String getRightTableEntityName();

    /**
     * 获取右边调整表单id
     *
     * @return
     */
    public abstract String getTpRightTableEntityName();

    /**
     * 申报项目用途
     *
     * @return
     */
    public abstract String getSbXmPurpose();

    public static final String BASE_PROJECT = "baseproject";
    public static final String EDIT = "EDIT";
    /**
     * Page cache key for the selected tree node id; the value "0" means no cost filter, and
     * afterCreateNewData and closedCallBack both reset it to "0".
     */
    public static final String LOCAL_NODE = "localNode";

    /**
     * The eight list controls come in pairs, with and without the _tp suffix; only one of each
     * pair is shown at a time, but all of them get the filter listener.
     */
    private static final List<String> LIST_NAMES = Arrays.asList("pz_billlistap_tp", "pz_billlistap", "fthxz_billlistap_tp",
            "fthxz_billlistap", "zjtx_billlistap_tp", "zjtx_billlistap", "yffymx_billlistap_tp", "yffymx_billlistap");

    @Override
    public void registerListener(EventObject e) {
        // 树形节点点击监听
        TreeView tree = this.getView().getControl("expensetree");
        tree.addTreeNodeClickListener(this);
        // 过滤监听
        for (String listName : LIST_NAMES) {
            BillList list = this.getControl(listName);
            list.addSetFilterListener(this);
        }
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * Rebuilds the same organisation, period, node and tab restriction as showRightTable, reading
     * node and tab from the page cache, and adds it as a custom filter whenever a list asks for
     * one.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");

        // orgid must be a numeric string, since Long.parseLong throws on null or non-digits.
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgid))
                .and(new QFilter("skssqq", QCP.equals, startDate)).and(new QFilter("skssqz", QCP.equals, endDate));
        String localNode = this.getPageCache().get(LOCAL_NODE);
        List<Long> nodeIds = new ArrayList<>();
        // Example: localNode "12" without a tree gives [12]; with a tree, FzzEditUtils fills in
        // the child ids of 12.
        if (StringUtils.isNotEmpty(localNode)) {
            if (!hasTreeNode()) {
                nodeIds.add(Long.parseLong(localNode));
            } else {
                // 树形存在节点
                FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(localNode), nodeIds);
            }
        }
        // "0" stands for the whole tree, so whatever was collected is dropped and no cost.id
        // condition is added.
        if ("0".equalsIgnoreCase(localNode)) {
            nodeIds.clear();
        }
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", QCP.in, nodeIds));
        }
        // Falls back to pz_tab when no tab has been cached yet.
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB")) ? "pz_tab" :
                this.getPageCache().get("CURRENT_TAB");
        // TAB_SOURCE_MAP turns the tab key into the source entity name that records are matched
        // on.
        expenseFilter.and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        e.addCustomQFilter(expenseFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A page with no parent uses its own cache as the root cache.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            parentView = this.getView();
        }
        IPageCache rootPageCache = parentView.getPageCache();
        String pageId = this.getView().getPageId();
        // Records this page's id in the root cache under step2_pageId.
        rootPageCache.put("step2_pageId", pageId);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        // Without an organisation nothing is loaded: the tree is not built and the lists keep
        // their default visibility.
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        // 左边树形加载
        buildLeftTree();
        // Resets node and tab before any list is shown, because setFilter and showRightTable read
        // these keys.
        this.getPageCache().put(LOCAL_NODE, "0");
        this.getPageCache().put("CURRENT_TAB", "pz_tab");
        // 右边单据加载
        this.getView().setVisible(Boolean.FALSE, LIST_NAMES.toArray(new String[0]));
        this.getView().setVisible(Boolean.FALSE, "fthxz_tab", "zjtx_tab", "yffymx_tab");
        // String.valueOf turns a missing parameter into "null", which does not match "Y".
        String changeStatus = String.valueOf(customParams.get("updatemap_step1_change"));
        // 调整状态下如果添加过内容触发异步任务进行收集
        if (!("Y".equalsIgnoreCase(rootPageCache.get("updatemap_step1_change"))
                || "Y".equalsIgnoreCase(changeStatus)) || !isTp) {
            // 右边单据加载
            showRightTable(orgId, skssqq, skssqz, null, isTp);
            return;
        }
        // 触发异步收集
        dispatch(Long.parseLong(orgId), startDate, endDate, getSbXmPurpose());
        // 更新pagecache
        rootPageCache.remove("updatemap_step1_change");
        rootPageCache.put("updatemap_step2_change", "Y");
        rootPageCache.saveChanges();
    }

    /**
     * The tab key is cached before showRightTable because that method reads CURRENT_TAB to choose
     * the source entity.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.getPageCache().put("CURRENT_TAB", tabKey);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        // Passes no node ids, so the node restriction here is left to setFilter, which reads
        // LOCAL_NODE.
        showRightTable(orgid, skssqq, skssqz, null, isTp);
    }

    /**
     * 校验单据功能可见性
     *
     * @param tabName
     * @return
     */
    private Boolean queryExists(String tabName) {
        if (!FzzConst.TAB_SOURCE_MAP.containsKey(tabName)) {
            return false;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        if (StringUtils.isEmpty(orgId)) {
            return Boolean.FALSE;
        }
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId))
                .and("skssqq", QCP.equals, startDate)
                .and("skssqz", QCP.equals, endDate)
                .and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        return QueryServiceHelper.exists(isTp ? getTpRightTableEntityName() : getRightTableEntityName(), expenseFilter.toArray());
    }


    /**
     * 触发后台任务，带进度条
     *
     * @param org
     * @param skssqq
     * @param skssqz
     * @param sbXmPurpose
     */
    private void dispatch(Long org, Date skssqq, Date skssqz, String sbXmPurpose) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("rdesd");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("执行归集", "StepTwoPlugin_1", "taxc-rdesd"));
        jobInfo.setId(UUID.randomUUID().toString());
        // The task is named by its full class name string, so renaming or moving that class needs
        // this string changed too.
        jobInfo.setTaskClassname("kd.taxc.rdesd.formplugin.datasource.GjBackendTask");
        Map<String, Object> params = new HashMap<>();
        params.put("taxorg", org);
        params.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        params.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));

        params.put("sbXmPurpose", sbXmPurpose);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("费用归集进度", "StepTwoPlugin_2", "taxc-rdesd"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 点击确定时后台执行的动作
     *
     * @return
     */
    private String getClickClassName() {
        return CalcTaskClick.class.getName();
    }

    /**
     * Acts only on taskcloseback results, and returns quietly unless the return data is a
     * non-empty map holding a non-blank taskinfo JSON string.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (MapUtils.isEmpty(result) || !result.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isBlank(taskInfoStr)) {
                return;
            }
            // The TaskInfo data is itself JSON; a map containing errorMsg marks a failed
            // collection.
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            String data = taskInfo.getData();
            Map<?, ?> map = SerializationUtils.fromJsonString(data, Map.class);
            if (map.containsKey("errorMsg")) {
                this.getView().showErrorNotification(String.valueOf(map.get("errorMsg")));
            } else {
                // 重新生成左边树形，重置当前节点并刷新右边单据
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String orgId = (String) customParams.get("orgid");
                String skssqq = (String) customParams.get("skssqq");
                String skssqz = (String) customParams.get("skssqz");
                String operationStatus = (String) customParams.get("OperationStatus");
                boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
                // 左边树形加载
                buildLeftTree();
                // Only the node is reset; CURRENT_TAB is kept, so the user stays on the same tab
                // after the reload.
                this.getPageCache().put(LOCAL_NODE, "0");
                // 右边单据加载
                showRightTable(orgId, skssqq, skssqz, null, isTp);
            }
        }
    }

    /**
     * 构建左边树形
     */
    public void buildLeftTree() {
        String treeEntityName = getLeftTreeEntityName();
        boolean hasTreeNode = hasTreeNode();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getView().getControl("expensetree");
        FzzEditUtils.buildLeftTree(treeEntityName, hasTreeNode, pageCache, treeView);
    }


    /**
     * Clicking the node already cached does nothing (the compare ignores case). Node ids must
     * parse as longs.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operationStatus = (String) customParams.get("OperationStatus");
        boolean isTp = EDIT.equalsIgnoreCase(operationStatus);
        String orgId = (String) customParams.get("orgid");
        String localNode = this.getPageCache().get(LOCAL_NODE);
        if (!nodeId.equalsIgnoreCase(localNode)) {
            // The cache is updated first so that later setFilter calls use the new node.
            this.getPageCache().put(LOCAL_NODE, nodeId);
            List<Long> nodeIds = new ArrayList<>();
            if (!hasTreeNode()) {
                nodeIds.add(Long.parseLong(nodeId));
            } else {
                // 树形存在节点
                FzzEditUtils.getRdesdcostTypeChildId(Long.parseLong(nodeId), nodeIds);
            }
            // The root node "0" clears the ids, so every cost type is listed.
            if ("0".equalsIgnoreCase(nodeId)) {
                nodeIds.clear();
            }
            showRightTable(orgId, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), nodeIds, isTp);
        }
    }

    /**
     * 右边单据展示
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param nodeIds
     * @param isTp
     */
    public void showRightTable(String orgId, String skssqq, String skssqz, List<Long> nodeIds, boolean isTp) {
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        // 右边单据加载
        this.getView().setVisible(Boolean.TRUE, FzzEditUtils.getBillliStap(isTp, this.getPageCache()));
        this.getView().setVisible(Boolean.FALSE, FzzEditUtils.getBillliStap(!isTp, this.getPageCache()));
        for (String tabName : Arrays.asList("fthxz_tab", "zjtx_tab", "yffymx_tab")) {
            this.getView().setVisible(queryExists(tabName), tabName);
        }
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        QFilter expenseFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId))
                .and(new QFilter("skssqq", QCP.equals, startDate)).and(new QFilter("skssqz", QCP.equals, endDate));
        // A null or empty nodeIds adds no cost.id condition.
        if (CollectionUtils.isNotEmpty(nodeIds)) {
            expenseFilter.and(new QFilter("cost.id", QCP.in, nodeIds));
        }
        String tabName = StringUtils.isEmpty(this.getPageCache().get("CURRENT_TAB")) ? "pz_tab" :
                this.getPageCache().get("CURRENT_TAB");
        expenseFilter.and("table.entityname", QCP.equals, FzzConst.TAB_SOURCE_MAP.get(tabName));
        // Uses the same getBillliStap call as the visibility step, so the list that is filtered is
        // the one just made visible.
        String billName = FzzEditUtils.getBillliStap(isTp, this.getPageCache());
        BillList billlist = this.getControl(billName);
        billlist.setFilter(expenseFilter);
        billlist.refresh();
    }
}
