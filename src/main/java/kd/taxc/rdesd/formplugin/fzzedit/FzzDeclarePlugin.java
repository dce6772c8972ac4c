/*
 * Drives a tax-declaration page with a tree on the left and a container ("flexpanelap") on the
 * right. Clicking node "1" loads the summary declare form, and nodes "3" and "4" load the detail
 * form for cost or capital. State is shared through a root page cache: the parent view's
 * IPageCache when one exists, otherwise this page's own. That cache holds OperationStatus, the
 * adjustment map under "QTSX_DeclareUpdateMap" and step flags. afterCreateNewData runs first; it
 * may recompute and persist through FzzEditUtils, then builds the tree and shows the stored or
 * default node. In edit mode, moving from the summary to a detail node saves the summary's
 * adjustments, and the next summary edit request forwards them.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * @Description 辅助账申报表
 */
public class FzzDeclarePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {
    /**
     * Used only by showHzb, to log the whole root cache before the summary form is opened.
     */
    private static final Log logger = LogFactory.getLog(FzzDeclarePlugin.class);
    /**
     * Page-cache key holding the id of the node now shown; treeNodeClick uses it to ignore repeat
     * clicks, and afterCreateNewData uses it to reopen the same node.
     */
    private static final String SELECTEDNODE = "selectedNode";

    /**
     * 注册树监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The control key "projecttree" must match the one initFzzTree builds its nodes into.
        TreeView tree = this.getView().getControl("projecttree");
        tree.addTreeNodeClickListener(this);
    }

    /**
     * Any node id other than "1", "3" or "4" (such as the disabled parent "2") is still recorded
     * as selected but opens no form.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The new id is read as a String, so equalsIgnoreCase below would throw if the event
        // carried a null node id.
        String newNodeId = (String) evt.getNodeId();
        String oldNodeId = this.getPageCache().get(SELECTEDNODE);
        // The root cache is resolved the same way in every method: the parent view's cache when
        // this page is embedded, otherwise this page's own cache.
        IPageCache rootCache = null;
        if (this.getView().getParentView() != null) {
            rootCache = this.getView().getParentView().getService(IPageCache.class);
        } else {
            rootCache = this.getPageCache();
        }
        String operationStatus = rootCache.get("OperationStatus");
        // On the first click no id is stored yet, so oldNodeId is null and the comparison is
        // false, which lets the click proceed.
        if (newNodeId.equalsIgnoreCase(oldNodeId)) {
            return;
        }
        // The new id is stored before the form is shown, so a second click on the same node is
        // ignored even if showing the form returns early.
        this.getPageCache().put(SELECTEDNODE, newNodeId);
        if ("1".equalsIgnoreCase(newNodeId)) {
            this.showHzb(operationStatus);
        } else if ("3".equalsIgnoreCase(newNodeId) || "4".equalsIgnoreCase(newNodeId)) {
            // 选中明细表节点时判断之前是否选择了汇总表，如果是需要保存汇总表中编辑页面的调整数据
            if ("1".equalsIgnoreCase(oldNodeId) && OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus)) {
                // 获取调表的数据缓存到根页面下
                Map<String, String> declareUpdateMap = getDeclareUpdateMap(rootCache);
                // The map is stored under the same key that getDeclareUpdateMap reads at its start
                // and that getHzbParamByEdit forwards. Each save therefore builds on the previous
                // adjustments, and saveChanges persists them for the parent page.
                rootCache.put("QTSX_DeclareUpdateMap", SerializationUtils.toJsonString(declareUpdateMap));
                rootCache.saveChanges();
            }
            // Runs in both view and edit mode; only saving the adjustments depends on the summary
            // being the previous node.
            this.showMxb(newNodeId);
        }
    }

    /**
     * 功能描述: 获取调表的数据缓存到根页面下
     *
     * @param rootCache
     */
    private Map<String, String> getDeclareUpdateMap(IPageCache rootCache) {
        String declareUpdateMapStr = rootCache.get("QTSX_DeclareUpdateMap");
        String focusPage = rootCache.get("focuspage");
        String skssqq = rootCache.get("skssqq");
        String skssqz = rootCache.get("skssqz");
        String orgId = rootCache.get("orgid");

        // With no organisation in the root cache, an empty map is returned and nothing is queried.
        if (StringUtils.isEmpty(orgId)) {
            return new HashMap<>(8);
        }
        String operationStatus = rootCache.get("OperationStatus");
        // 如果是数据表查看或者编辑，获取汇总表的调整数据缓存
        Map<String, String> result = new HashMap<>(8);
        // The last argument tells queryHzTable whether the page is in edit mode.
        ImmutablePair<DynamicObject, List<DynamicObject>> hzTable = FzzEditUtils.queryHzTable(orgId, skssqq, skssqz, OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus));
        DynamicObject hzInfo = hzTable.getLeft();
        // Each subtotal is stored under a key built as "rdesd_fzz_hz_info#1#qtsx" + field + "xj".
        // This is the same pattern the adjustment overlay below uses, so both sources address the
        // same cells.
        if (hzInfo != null) {
            for (String filed : FzzConst.QTSX_FILEDS) {
                String key = "rdesd_fzz_hz_info#1#qtsx" + filed + "xj";
                BigDecimal subtotal = hzInfo.getBigDecimal("qtsx" + filed + "xj");
                result.put(key, subtotal.toString());
            }
        }
        // In view mode, only the subtotals read from the stored summary record are returned.
        if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
            return result;
        }
        // 如果是数据表编辑，获取调整的缓存数据
        result = StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap<>(8) : SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);
        // 如果不是进行申报表调整，直接返回
        if (!"5".equalsIgnoreCase(focusPage)) {
            // In edit mode the map built from the summary record above has already been replaced
            // by the cached adjustments. When the focus page is not "5", those cached adjustments
            // are returned unchanged.
            return result;
        }
        // 如果是申报表调整(读取综合调整页面的缓存)，把修改的数据以重分类调整金额的key返回
        String pageid = rootCache.get("declarepageid");
        // Without a declare page id in the root cache, the cached adjustments are returned with no
        // overlay.
        if (StringUtils.isNotEmpty(pageid)) {
            // The declare page may already be closed; in that case this page's own cache is
            // searched for the same keys.
            IFormView childView = this.getView().getView(pageid);
            IPageCache pageCache;
            if (childView == null) {
                pageCache = this.getPageCache();
            } else {
                pageCache = childView.getPageCache();
            }
            // A non-empty "updata_cellid" map means cells were edited on that page, so the
            // "updata_cellid_save" snapshot is used. Otherwise the data of the cached
            // "declareData" response model is used.
            Map<String, String> cache = TreeUtils.getCache(pageCache, "updata_cellid", Map.class) == null ? new HashMap<>(8) : TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
            Map<String, String> allData;
            if (MapUtils.isNotEmpty(cache)) {
                allData = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class) == null ? new HashMap<>(8) : TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
            } else {
                DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
                if (responseModel == null) {
                    // With no response model cached, the cached adjustments are returned as they are.
                    return result;
                }
                allData = responseModel.getData();
            }
            if (MapUtils.isNotEmpty(allData)) {
                // Only keys built from ALL_ENTITY_FILEDS whose value is non-null overwrite the
                // cached adjustments; every other cached entry is kept.
                for (String filed : FzzConst.ALL_ENTITY_FILEDS) {
                    String key = "rdesd_fzz_hz_info#1#qtsx" + filed + "xj";
                    if (allData.get(key) != null && allData.containsKey(key)) {
                        result.put(key, allData.get(key));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据前序传入的参数和缓存，先构建对应的表单
        // 汇总表:填写一键计算和重分类的版本号，拿到汇总的金额
        // 明细表：展示费用化或者资本化的基本信息页面的版本号以及汇总数据

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The root cache is resolved here before the parameters are checked, so the page id and
        // mxb_selected updates happen even when orgid is missing.
        IPageCache rootCache = null;
        if (this.getView().getParentView() != null) {
            rootCache = this.getView().getParentView().getService(IPageCache.class);
        } else {
            rootCache = this.getPageCache();
        }

        //把本身的视图id缓存出去，给明细表使用，明细表需要刷新申报表前期设置的数据
        rootCache.put("step5_pageId", getView().getPageId());

        //缓存出去不影响汇总表的mxb_selected key，需要移除
        rootCache.remove("mxb_selected");
        // saveChanges persists both the page id just written and the removal of "mxb_selected".
        rootCache.saveChanges();
        String operationStatus = rootCache.get("OperationStatus");
        // Edit mode counts as true if either the root cache or the show parameters say EDIT.
        boolean isTp = OperationStatus.EDIT.name().equalsIgnoreCase(operationStatus) || OperationStatus.EDIT.name().equalsIgnoreCase(String.valueOf(customParams.get("OperationStatus")));
        String orgid = (String) customParams.get("orgid");

        // Without orgid the method returns before building the tree, so the page shows no nodes.
        if (StringUtils.isEmpty(orgid)) {
            return;
        }

        // 如果是编辑状态，判断辅助账历史数据的申报表和调整是否变化，如果有变化，重新计算证明持久化
        String changeStatus = String.valueOf(customParams.get("updatemap_step4_change"));
        // Recomputation runs only in edit mode, and only when the step-4 change flag is "Y" in the
        // root cache or in the show parameters.
        if (("Y".equalsIgnoreCase(rootCache.get("updatemap_step4_change")) || "Y".equalsIgnoreCase(changeStatus)) && isTp) {
            String skssqq = (String) customParams.get("skssqq");
            String skssqz = (String) customParams.get("skssqz");
            String declareUpdateMapStr = rootCache.get("QTSX_DeclareUpdateMap");
            Map<String, String> declareUpdateMap = StringUtils.isEmpty(declareUpdateMapStr) ? new HashMap<>(8) : SerializationUtils.fromJsonString(declareUpdateMapStr, Map.class);
            // The recomputation uses the adjustment map last saved by treeNodeClick, or an empty
            // map if none was saved.
            FzzEditUtils.calAndSaveTpFzz(orgid, skssqq, skssqz, declareUpdateMap);

            // The flag is cleared only in the root cache, so a later open does not recompute
            // unless the flag is set there again or arrives in the parameters.
            rootCache.remove("updatemap_step4_change");
            rootCache.saveChanges();
        }

        // The tree must exist before a node's form is shown.
        this.initFzzTree();
        String nodeId = this.getPageCache().get(SELECTEDNODE);
        // With no stored selection, the summary node "1" is chosen and recorded; otherwise the
        // stored node's form is reopened.
        if (StringUtils.isEmpty(nodeId) || "1".equalsIgnoreCase(nodeId)) {
            this.getPageCache().put(SELECTEDNODE, "1");
            this.showHzb(operationStatus);
        } else {
            this.showMxb(nodeId);
        }
    }

    /**
     * 初始化树
     */
    private void initFzzTree() {
        // Builds four nodes. Summary "1" is a root leaf. "2" is a disabled, non-leaf root. Its
        // children "3" (cost) and "4" (capital) are leaves. The ids are the values that
        // treeNodeClick and showMxb branch on.
        List<TreeNode> nodeList = new ArrayList<>();
        TreeNode hzb = new TreeNode();
        hzb.setParentid("0");
        hzb.setId("1");
        hzb.setText(ResManager.loadKDString("辅助账汇总表", "FzzDeclarePlugin_6", "taxc-rdesd"));
        hzb.setLeaf(true);
        nodeList.add(hzb);
        TreeNode mxz = new TreeNode();
        mxz.setParentid("0");
        mxz.setId("2");
        mxz.setText(ResManager.loadKDString("辅助账明细表", "FzzDeclarePlugin_7", "taxc-rdesd"));
        mxz.setDisabled(true);
        mxz.setLeaf(false);
        nodeList.add(mxz);
        TreeNode mxzfyh = new TreeNode();
        mxzfyh.setParentid("2");
        mxzfyh.setId("3");
        mxzfyh.setText(ResManager.loadKDString("费用化", "FzzDeclarePlugin_8", "taxc-rdesd"));
        mxzfyh.setLeaf(true);
        nodeList.add(mxzfyh);
        TreeNode mxzzbh = new TreeNode();
        mxzzbh.setParentid("2");
        mxzzbh.setId("4");
        mxzzbh.setText(ResManager.loadKDString("资本化", "FzzDeclarePlugin_9", "taxc-rdesd"));
        mxzzbh.setLeaf(true);
        nodeList.add(mxzzbh);

        TreeView treeView = this.getView().getControl("projecttree");
        TreeUtils.build(treeView, nodeList, this.getPageCache(), true);
    }

    /**
     * Opens "rdesd_mxb" in the right-hand container with the organisation, the period and the
     * status. The type is "cost" for node "3" and "capital" for node "4"; any other id sends no
     * type. It returns without opening anything if orgid is empty.
     */
    public void showMxb(String nodeId) {
        Map<String, Object> customParams = new HashMap<>(8);
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) showParameter.get("orgid");
        if (StringUtils.isEmpty(orgid)) {
            return;
        }
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");

        customParams.put("orgid", orgid);
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);

        IPageCache parCache = null;
        if (this.getView().getParentView() != null) {
            parCache = this.getView().getParentView().getService(IPageCache.class);
        } else {
            parCache = this.getPageCache();
        }
        // The status comes from the root cache rather than from this form's own parameters.
        String operationStatus = parCache.get("OperationStatus");
        customParams.put("OperationStatus", operationStatus);

        FormShowParameter param = new FormShowParameter();
        param.setFormId("rdesd_mxb");
        if ("3".equalsIgnoreCase(nodeId)) {
            customParams.put("type", "cost");
        } else if ("4".equalsIgnoreCase(nodeId)) {
            customParams.put("type", "capital");
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }

    /**
     * Opens "rdesd_hzb_declare" in the same container that showMxb uses, replacing whichever form
     * is open there.
     */
    public void showHzb(String operationStatus) {
        Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
        IPageCache rootCache = null;
        if (this.getView().getParentView() != null) {
            rootCache = this.getView().getParentView().getService(IPageCache.class);
        } else {
            rootCache = this.getPageCache();
        }
        String orgid = (String) showParameter.get("orgid");
        if (StringUtils.isEmpty(orgid)) {
            return;
        }
        String skssqq = (String) showParameter.get("skssqq");
        String skssqz = (String) showParameter.get("skssqz");
        // The period strings are parsed with the pattern yyyy-MM-dd to match the date fields in
        // the filter below.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rdesd_hzb_declare");

        // 是否已经维护过一键计算和重分类信息,所以判断是否有申报表数据,作为前端调接口判断是否携带上次留存数据的一个依据
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid))
                .and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        Map<String, String> allCache = rootCache.getAll();
        logger.info("展示汇总表时的全量缓存 {}", SerializationUtils.toJsonString(allCache));
        // 查询辅助账汇总信息
        DynamicObject hzInfo = QueryServiceHelper.queryOne("rdesd_fzz_hz_info", "id,sbbid", new QFilter[]{filter});
        Map<String, Object> customMap;
        if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
            // 数据表查看,展示汇总表申报表的查询内容
            // 申报表不存在，说明该时间段的申报表未做编辑操作，提示用户
            if (hzInfo == null) {
                // In view mode with no stored summary for this organisation and period, an error
                // is shown and no form is opened.
                this.getView().showErrorNotification(ResManager.loadKDString("申报表不存在", "FzzDeclarePlugin_10", "taxc-rdesd"));
                return;
            }
            customMap = this.getHzbParamByView(orgid, skssqq, skssqz, hzInfo.getString("sbbid"));
        } else {
            // 数据表编辑，展示汇总表申报表的编辑内容
            customMap = this.getHzbParamByEdit(orgid, skssqq, skssqz, rootCache);
        }

        //不需要清空
        customMap.put("needremark", "false");
        param.setCustomParams(customMap);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }

    /**
     * 构建汇总表补录表单的页面缓存数据和查看状态下的数据
     *
     * @param orgid    组织id
     * @param skssqq   开始日期
     * @param skssqz   结束日期
     * @param sbbid    申报表id
     */
    public Map<String, Object> getHzbParamByView(String orgid, String skssqq, String skssqz, String sbbid) {
        // Builds a read-only request for template "HZB001" that points at the saved declare table
        // sbbid, with refresh off. sbbid and orgid must be numeric strings.
        String type = "HZB001";
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateType", type);
        customParams.put("refresh", false);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(Long.parseLong(sbbid));
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setOperation("view");
        requestModel.setRefresh(false);
        QFilter qFilter1 = new QFilter("number", "=", type);
        // At least one "bdtaxr_template_main" row numbered "HZB001" must exist, or get(0) throws;
        // when several match, the first one's id is used.
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,type,number", new QFilter[]{qFilter1});
        requestModel.setTemplateId(collection.get(0).getLong("id"));
        // The opened form receives the request as a JSON string under "declareRequestData", beside
        // templateType and refresh.
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        return customParams;
    }

    /**
     * 构建汇总表补录表单的页面缓存数据和编辑状态下的数据
     *
     * @param orgid    组织id
     * @param skssqq   开始日期
     * @param skssqz   结束日期
     * @param rootCache 前一页面缓存的编辑状态下调整表的数据
     */
    public Map<String, Object> getHzbParamByEdit(String orgid, String skssqq, String skssqz, IPageCache rootCache) {
        // Builds an edit request for template "HZB001" with a null id and refresh on. The template
        // lookup has the same single-row precondition as getHzbParamByView.
        String type = "HZB001";
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("templateType", type);
        customParams.put("refresh", true);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(null);
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setOperation("edit");
        requestModel.setRefresh(true);
        QFilter qFilter1 = new QFilter("number", "=", type);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,type,number", new QFilter[]{qFilter1});
        requestModel.setTemplateId(collection.get(0).getLong("id"));
        //编辑状态需要clear标志位，否则为true，数据不正确
        requestModel.getBusinessMap().put("needremark", "true");

        // The adjustment JSON is passed on as the raw cached string, which may be null if no
        // adjustments were ever saved.
        String declareUpdateMapStr = rootCache.get("QTSX_DeclareUpdateMap");
        requestModel.getBusinessMap().put("QTSX_DeclareUpdateMap", declareUpdateMapStr);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        return customParams;
    }
}
