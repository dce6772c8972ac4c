/*
 * Builds the fifth step's page: a two-node tree on the left, with the selected node's subform
 * loaded into the "flexpanelap" container. On new data it first records its page id in the root
 * page cache. If step 4 flagged a change and the page is in edit mode, it recalculates and saves
 * the summary and detail data. It then builds the tree, marks node "1" as selected and shows the
 * summary subform. Tree clicks are compared against the "selectedNode" cache key, so re-clicking
 * the visible node does not reload it.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.rdesd.common.util.GxFzzEditUtils;

import org.apache.commons.lang3.StringUtils;

public class HighTechFzzFivePlugin extends AbstractBillPlugIn implements TreeNodeClickListener {
    /**
     * Page cache key holding the id of the tree node whose subform is currently shown.
     */
    private static final String SELECTEDNODE = "selectedNode";
    private static final String RDESD_HZB_GX_DECLARE = "rdesd_hzb_gx_declare";
    private static final String RDESD_GX_MXB = "rdesd_gx_mxb";

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl("projecttree");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id is cast straight to String, so the tree's node ids must be strings.
        String newNodeId = (String) evt.getNodeId();
        String oldNodeId = getPageCache().get(SELECTEDNODE);
        // A null cached id never equals the clicked id, so a first click always proceeds. Because
        // afterCreateNewData caches "1", clicking node 1 right after load does nothing.
        if (newNodeId.equalsIgnoreCase(oldNodeId)) {
            return;
        }
        // The id is cached before dispatch, so an id other than "1" or "2" still becomes the
        // selection but shows nothing.
        getPageCache().put(SELECTEDNODE, newNodeId);
        if ("1".equalsIgnoreCase(newNodeId)) {
            showForm(RDESD_HZB_GX_DECLARE);
        } else if ("2".equalsIgnoreCase(newNodeId)) {
            showForm(RDESD_GX_MXB);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        IPageCache rootCache = null;
        // When embedded in a parent view, its page cache is used, so the keys written here are
        // shared with the parent and the other step pages.
        if (getView().getParentView() != null) {
            rootCache = getView().getParentView().getService(IPageCache.class);
        } else {
            rootCache = getPageCache();
        }
        rootCache.put("step5_pageId", getView().getPageId());

        String operationStatus = rootCache.get("OperationStatus");
        // Edit mode holds if "edit" appears, ignoring case, in either the root cache or this
        // form's show parameters.
        boolean isTp = ("edit".equalsIgnoreCase(operationStatus) || "edit".equalsIgnoreCase(String.valueOf(customParams.get("OperationStatus"))));
        String changeStatus = String.valueOf(customParams.get("updatemap_step4_change"));
        // 流程执行过程中,4步被执行
        if (("Y".equalsIgnoreCase(rootCache.get("updatemap_step4_change"))
                || "Y".equalsIgnoreCase(changeStatus)) && isTp) {
            // Reached only when the step-4 change flag is "Y" in the root cache or in the show
            // parameters, and edit mode holds.
            String orgid = (String) customParams.get("orgid");
            String skssqq = (String) customParams.get("skssqq");
            String skssqz = (String) customParams.get("skssqz");
            // 更新填报表汇总表和明细表
            Date startDate = DateUtils.stringToDate(skssqq);
            Date endDate = DateUtils.stringToDate(skssqz);
            GxFzzEditUtils.calAndSaveGxTpFzz(orgid, startDate, endDate);
            // Removing the flag and saving the cache keeps a later load from recalculating on the
            // cache flag alone.
            rootCache.remove("updatemap_step4_change");
            rootCache.saveChanges();
        }

        buildLeftTree();
        // Cached before showing, so treeNodeClick treats node 1 as already displayed.
        getPageCache().put(SELECTEDNODE, "1");
        showForm(RDESD_HZB_GX_DECLARE);
    }


    /**
     * Two leaf nodes under parent "0", with ids "1" and "2" matching the ids that treeNodeClick
     * dispatches on.
     */
    private void buildLeftTree() {
        List<TreeNode> nodeList = new ArrayList<>();
        TreeNode hzb = new TreeNode();
        hzb.setParentid("0");
        hzb.setId("1");
        hzb.setText(ResManager.loadKDString("辅助账汇总表", "HighTechFzzFivePlugin_2", "taxc-rdesd"));
        hzb.setLeaf(true);
        nodeList.add(hzb);

        TreeNode mxz = new TreeNode();
        mxz.setParentid("0");
        mxz.setId("2");
        mxz.setText(ResManager.loadKDString("辅助账明细表", "HighTechFzzFivePlugin_3", "taxc-rdesd"));
        mxz.setLeaf(true);
        nodeList.add(mxz);
        try {
            TreeView treeView = this.getView().getControl("projecttree");
            // If building throws, the exception is dropped, and afterCreateNewData still caches
            // node 1 and shows the summary form.
            TreeUtils.build(treeView, nodeList, getPageCache(), true);
        } catch (Exception e) {

        }
    }

    /**
     * Returns an empty map when orgid is empty, so the subform then opens with no parameters;
     * otherwise it returns five entries.
     */
    private Map<String,Object> getCustomParams(){
        Map<String, Object> showParameter = getView().getFormShowParameter().getCustomParams();
        Map<String,Object> customParams = new HashMap<>(8);
        String orgid = (String)showParameter.get("orgid");
        if(StringUtils.isEmpty(orgid)){
            return customParams;
        }
        IPageCache rootCache = (getView().getParentView() == null) ? getPageCache() : getView().getParentView().getService(IPageCache.class);
        String operationStatus = rootCache.get("OperationStatus");
        // Without a parent view the draft number is an empty string; otherwise it comes from the
        // parent model's "draftnumber" field.
        String draftNumber = (getView().getParentView() == null) ? "" :(String)getView().getParentView().getModel().getValue("draftnumber");
        String skssqq = (String)showParameter.get("skssqq");
        String skssqz = (String)showParameter.get("skssqz");
        customParams.put("orgid",orgid);
        customParams.put("skssqq",skssqq);
        customParams.put("skssqz",skssqz);
        customParams.put("draftnumber",draftNumber);
        customParams.put("OperationStatus",operationStatus);
        return customParams;
    }
    /**
     * 显示子表单
     *
     * @param formId
     */
    public void showForm(String formId) {
        // The subform opens inside this page's "flexpanelap" container, using parameters rebuilt
        // from the current show parameters on every call.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        Map<String, Object> customParams = getCustomParams();
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }
}
