/*
 * Drives the edit page for cost-sharing configuration bills of form rdesd_rule_sharing. The page
 * shows a card entry of plans, and each plan row holds an org sub-entry and a rule sub-entry;
 * three rule lists (fygjlx, gxgjlx, fyftgz) are filtered to the rule ids of the selected plan.
 * Changing the tax org closes this page and opens that org's existing bill, or a blank one. Chosen
 * orgs and rules come back through closedCallBack. Before a card switch, a new plan or a close,
 * the selected plan is compared with its stored copy, and a confirm dialog decides the outcome;
 * the row indexes it needs are kept in the page cache. Save is blocked unless every plan passes
 * validation.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc:编辑成本分摊共享配置
 **/


public class SharingEditPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {

    /**
     * Key of the tab control holding the three rule tabs; selecting a tab there calls tabSelected,
     * which reloads that tab's list.
     */
    private static final String TABAP = "tabap";
    /**
     * Custom-parameter key that carries the current tab key to the rule selection form.
     */
    private static final String CURRENT_TAB = "current_tab";

    private static final String ORG = "org";
    private static final String ORGID = "orgid";
    /**
     * Key of the card entry of plans; each plan row owns the orgentity and ruleentity sub-entries.
     */
    private static final String PLANENTITY = "planentity";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    /**
     * Header field that mirrors the selected plan's name; edits to it are written back to that
     * plan row in propertyChanged.
     */
    private static final String PLANNAME = "planname";

    private static final String ENABLE = "enable";
    /**
     * Used both as the refresh operation key and as the page-cache key of the flag set in
     * beforeDoOperation and cleared in afterDoOperation.
     */
    private static final String REFRESH = "refresh";
    /**
     * Close-callback action id of the org selection list opened by showOrgSelect.
     */
    private static final String SELECTORG = "selectorg";

    private static final String ORGENTITY = "orgentity";
    /**
     * Rule sub-entry of a plan row; each row holds a rule type and a rule id, and refreshRuleList
     * filters the lists by these.
     */
    private static final String RULEENTITY = "ruleentity";
    /**
     * The flexnodata and planflex panels are shown only when there are no plan rows, and flexdata
     * only when there are some; see setVisible.
     */
    private static final String FLEXNODATA = "flexnodata";
    private static final String FLEXDATA = "flexdata";
    private static final String PLANFLEX = "planflex";
    private static final String RULEID = "ruleid";

    private static final String EDITRULE = "editrule";
    /**
     * Kept as strings because the page cache stores string values.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Operate key of the entry deletion that saves the bill at once in afterDoOperation.
     */
    private static final String DELETEPLAN = "deleteplan";
    private static final String RDESD_RULE_SHARING = "rdesd_rule_sharing";

    /**
     * closedCallBack matches this action id to handle the rule ids returned by the rule selection
     * form.
     */
    private static final String RDESD_SELECT_RULE = "rdesd_select_rule";
    private static final String SHARING_SCHEME_SIGN = "planentity";



    /**
     * Page-cache key for the card index the user is leaving while the card-switch confirm is open;
     * read back if the user returns to edit.
     */
    private static final String CACHE_OLD_SELECT_SCHEME_ROW_INDEX_KEY = "oldSelectSchemeRowIndex";

    /**
     * Page-cache key for the card index the user asked for; selected after the user chooses to
     * discard changes.
     */
    private static final String CACHE_NEW_SELECT_SCHEME_ROW_INDEX_KEY = "newSelectSchemeRowIndex";

    /**
     * Confirm callback id for the dialog shown when switching cards with unsaved changes.
     */
    private static final String SCHEME_CARD_SWITCH = "schemeCardSwitch";

    /**
     * Toolbar item key of the close button; also reused as the confirm callback id for the close
     * dialog.
     */
    private static final String CLOSE_ITEM_KEY = "bar_close";


    @Override
    public void initialize() {
        // Registering on the plan card entry makes selectRowsChange run on every card selection,
        // including those fired by code.
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // 监听添加被共享组织及新建方案的点击
        this.addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate");
        this.addItemClickListeners("advcontoolbarap1");
        // 监听主工具栏
        Toolbar toolbarMain = this.getControl("tbmain");
        // Item clicks on the main toolbar reach beforeItemClick, where closing with unsaved
        // changes is intercepted.
        toolbarMain.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A caller may pass the org in the orgid custom parameter; without it a default org is
        // picked from the permitted org tree.
        Object orgId = this.getView().getFormShowParameter().getCustomParams().get(ORGID);
        if (orgId == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            List<TreeNode> nodeList = OrgUtils.getAllPermNodes(appId, getView().getEntityId(), "rdesd");
            String currOrgId = String.valueOf(RequestContext.get().getOrgId());
            DynamicObject org = null;
            // The parent view may be absent or hold no org; any exception leaves the request
            // context's org id as the candidate.
            try {
                org = (DynamicObject) this.getView().getParentView().getModel().getValue(ORG);
                currOrgId = org.getString(ID);
            } catch (Exception ee) {
            }
            // The candidate org is used only if it is among the permitted nodes; otherwise the
            // first root of the permitted tree is taken.
            TreeNode defaultOrg = null;
            for (TreeNode node : nodeList) {
                if (currOrgId.equals(node.getId())) {
                    defaultOrg = node;
                    break;
                }
            }
            // With no permitted nodes the org field is left unset and defaultOrg stays null, so no
            // existing bill is looked up.
            if (!nodeList.isEmpty()) {
                if (defaultOrg == null) {
                    List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                    defaultOrg = CollectionUtils.isEmpty(roots) ? null : roots.get(0);
                }

                // When no root is found either, the string "0" is written as the org value.
                this.getModel().setValue(ORG, defaultOrg != null ? defaultOrg.getId() : "0");
            }

            Map<String, Object> custom = new HashMap<>();
            if (defaultOrg != null) {
                String orgid = defaultOrg.getId();
                custom.put(ORGID, orgid);
                // The node id is parsed as a long, so a non-numeric id throws here.
                QFilter filter = new QFilter(ORG, "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne(RDESD_RULE_SHARING, "id", new QFilter[]{filter});
                // An org already has a bill: this new page is closed and that bill opens in edit
                // mode, so the user edits the stored configuration instead of a second one.
                if (plan != null) {
                    this.getView().close();
                    showBill(plan.getLong("id"), custom);
                }

            }
        } else {

            // The passed org is used as is, with no permission lookup.
            this.getModel().setValue(ORG, orgId);
        }
    }

    private void updateAddLableName() {

        // Shows the "more orgs" label when the org sub-entry has rows and the "add org" label when
        // it is empty or null; the two are never shown together.
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(ORGENTITY);

        if (null != orgEntity && !orgEntity.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "label_moreorg");
            this.getView().setVisible(Boolean.FALSE, "label_addorg");


        } else {
            this.getView().setVisible(Boolean.FALSE, "label_moreorg");
            this.getView().setVisible(Boolean.TRUE, "label_addorg");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 根据当前行号的变化设置方案名称
        resetPlanName(0);
        // setFilter only sets the list filters; the lists load them as part of binding, so no
        // explicit refresh is needed here.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        setFilter(entity, "fygjlx");
        setFilter(entity, "gxgjlx");
        setFilter(entity, "fyftgz");
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry planentity = this.getControl(PLANENTITY);
        // Selecting the first card and firing selectRowsChanged with null old rows skips the
        // unsaved-change check in selectRowsChange and loads the current tab's list for plan 0.
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);
        updateAddLableName();
        setVisible();
    }

    private void setVisible() {
        // With zero plan rows the empty-state panels are shown and the data panels hidden; with
        // one or more it is the reverse.
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, FLEXNODATA, PLANFLEX);
            this.getView().setVisible(Boolean.TRUE, FLEXDATA, PLANENTITY);
        } else {
            this.getView().setVisible(Boolean.TRUE, FLEXNODATA, PLANFLEX);
            this.getView().setVisible(Boolean.FALSE, FLEXDATA, PLANENTITY);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The framework's own data-change prompt is turned off; unsaved changes are checked per
        // plan in beforeItemClick and selectRowsChange instead.
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 监听组织字段的变化
        if (ORG.equals(e.getProperty().getName())) {
            // The dirty flag is cleared so that closing this page right after does not prompt
            // about the org change.
            this.getModel().setDataChanged(false);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                String orgid = org.getString(ID);
                custom.put(ORGID, orgid);
                QFilter filter = new QFilter(ORG, "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne(RDESD_RULE_SHARING, "id", new QFilter[]{filter});
                if (plan != null) {
                    // The bill for the new org opens in a new tab in edit mode if it exists,
                    // otherwise as a new bill; this page is then closed, so each tab shows one
                    // org's configuration.
                    showBill(plan.getLong("id"), custom);
                } else {
                    showBill(null, custom);
                }
                this.getView().close();
            }

            // 监听方案变化事件
        } else if (PLANNAME.equals(e.getProperty().getName())) {
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            // While a refresh runs, the plan name changes without write-back; otherwise the new
            // header value goes to the NAME field of the first selected plan row, e.g. typing "A"
            // with card 2 selected renames row 2 to "A".
            if (!TRUE.equals(this.getPageCache().get(REFRESH)) && selectRows != null && selectRows.length > 0) {
                this.getModel().setValue(NAME, e.getChangeSet()[0].getNewValue(), selectRows[0]);

            }
            updateAddLableName();

        } else if (ORGID.equals(e.getProperty().getName())) {

            // Fires when org sub-entry rows are set, e.g. in closedCallBack, so the add/more
            // labels follow the row count.
            updateAddLableName();


        }
    }

    /**
     * 打开共享方案单据页面
     *
     * @param pkId         方案id
     * @param customParams 用于传值
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        // A null key opens the form in ADDNEW status; any key opens that bill in EDIT status.
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        billShowParameter.setFormId(RDESD_RULE_SHARING);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 刷新规则的列表结果
     *
     * @param type 规则类型
     */
    private void refreshRuleList(String type) {
        // The list control key is the rule type plus "list", e.g. "fygjlx" gives "fygjlxlist".
        BillList list = this.getControl(type + "list");

        ListFilterParameter filterParameter = new ListFilterParameter();

        // Collects the rule ids of the rule rows whose type equals the list's type, so each list
        // shows only the selected plan's rules of that type.
        List<Long> ids = new ArrayList<>();

        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);

        if (entity != null) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong(RULEID));
                }
            }
        }

        QFilter idsFilter = new QFilter("id", "in", ids);
        filterParameter.setFilter(idsFilter);

        // Unlike setFilter, this also hides rules that are not enabled and reloads the list at
        // once.
        QFilter enableFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
        filterParameter.getQFilters().add(enableFilter);
        list.setFilterParameter(filterParameter);
        list.refreshData();

    }

    private void setFilter(DynamicObjectCollection entity, String type) {
        // Sets the same id filter as refreshRuleList but adds no enable filter and does not reload
        // the list.
        BillList list = this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>();
        if (entity != null) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong(RULEID));
                }
            }
        }

        QFilter idsFilter = new QFilter("id", "in", ids);
        filterParameter.setFilter(idsFilter);
        list.setFilterParameter(filterParameter);
    }


    @Override
    public void click(EventObject evt) {

        Object source = evt.getSource();
        // The four org-adding controls (vector, two labels and the container) share one branch.
        if ((source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey()))
                || (source instanceof Label && "label_addorg".equals(((Label) source).getKey()))
                || (source instanceof Label && "label_moreorg".equals(((Label) source).getKey()))
                || (source instanceof Container && "flex_addorg".equals(((Container) source).getKey()))) {
            // 点击添加被共享组织
            // 校验是否选中任何方案
            if (checkPlanNotSelected()) {
                // The org dialog needs a selected plan, because the chosen orgs are written into
                // that plan's org sub-entry.
                return;
            }
            this.showOrgSelect();
        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            // The empty-state create label simulates a click on the add-plan button, so both go
            // through the same newentry path and its guards.
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    private boolean checkPlanNotSelected() {
        EntryGrid planentity = this.getControl(PLANENTITY);
        // Returns true, after showing an error, when no plan card is selected; callers stop on
        // true.
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows != null && selectedRows.length != 0) {
            return false;
        }

        this.getView().showErrorNotification(ResManager.loadKDString(
                "没有共享方案被选中，请先添加共享方案。",
                "SharingEditPlugin_11", "taxc-rdesd"));
        return true;
    }

    /**
     * 打开被共享组织选择页
     */
    private void showOrgSelect() {
        // Opens the bos_org list as a multi-select (second argument true).
        ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("请选择被共享组织", "SharingEditPlugin_25", "taxc-rdesd"));
        // seq is 1-based and selection indexes are 0-based, hence seq - 1; this finds the plan row
        // whose index matches the card selection.
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream()
                .filter(s -> isCurrentSelect(s.getInt("seq") - 1))
                .findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            // Orgs already in the plan are preselected, so the dialog returns the full new set,
            // which closedCallBack writes over the old rows.
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection("orgentity");
            for (DynamicObject entity : orgEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject("orgid");
                row.setName(org.getString(NAME));
                row.setNumber(org.getString(NUMBER));
                row.setPrimaryKeyValue(org.get(ID));
                listSelectedRowCollection.add(row);
            }
        }

        parameter.setListSelectedRowCollection(listSelectedRowCollection);


        // 校验是否选择组织
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);

        // Without a tax org the dialog is not opened; the preselection built above is discarded.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先选中税务组织。", "SharingEditPlugin_13", "taxc-rdesd"));
            return;
        }

        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();

        List<Long> orgList = new ArrayList<>();
        orgList.add(org.getLong("id"));
        // Allowed orgs are the tax org and its subordinates in the local default view, merged
        // through OrgUtils.mergeOrgIds.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        subOrgIds = OrgUtils.mergeOrgIds(subOrgIds, "3");
        //只能选中启用组织
        filters.add(new QFilter(ENABLE, "=", "1"));
        filters.add(new QFilter("id", "in", subOrgIds.toArray()));
        // The selection comes back to closedCallBack under action id SELECTORG.
        parameter.setCloseCallBack(new CloseCallBack(this, SELECTORG));

        this.getView().showForm(parameter);
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (CollectionUtils.isNotEmpty(newRows)) {
            // Only the first new and old indexes are used, since one card is selected at a time.
            Integer newRowIndex = newRows.get(0);
            if(CollectionUtils.isNotEmpty(evt.getOldRows())){
                Integer oldRowIndex = (Integer) evt.getOldRows().get(0);
                // Moving to a different card while the old plan differs from its stored copy asks
                // for confirmation first; e.g. leaving card 0 for card 2 stores "0" and "2" in the
                // cache and returns, leaving the header name and tab unchanged until
                // confirmCallBack.
                if (ensureModifiedDataNotSave(oldRowIndex) && !newRowIndex.equals(oldRowIndex)) {
                    showConfirm(
                            SCHEME_CARD_SWITCH,
                            ResManager.loadKDString("返回编辑", "SharingEditPlugin_21", "taxc-rdesd"),
                            ResManager.loadKDString("直接退出", "SharingEditPlugin_22", "taxc-rdesd"),
                            ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "SharingEditPlugin_23", "taxc-rdesd")
                    );
                    getPageCache().put(CACHE_OLD_SELECT_SCHEME_ROW_INDEX_KEY,String.valueOf(oldRowIndex));
                    getPageCache().put(CACHE_NEW_SELECT_SCHEME_ROW_INDEX_KEY,String.valueOf(newRowIndex));
                    return;
                }
            }
            // The header name follows the new plan, and reselecting the current tab fires
            // tabSelected so that tab's list shows the new plan's rules.
            resetPlanName(newRowIndex);
            Tab tab = this.getControl(TABAP);
            tab.selectTab(tab.getCurrentTab());
        }
        // Runs even when no new row is given, so the labels still match the org rows.
        updateAddLableName();
    }

    /**
     * 根据指定行的方案设置方案名称，行号为-1时取第一行
     *
     * @param rowIndex 方案行号
     */
    private void resetPlanName(Integer rowIndex) {
        // -1 comes from afterDeleteRow when the first row is deleted (0 - 1) and is mapped to row
        // 0.
        if (-1 == rowIndex) {
            rowIndex = 0;
        }
        // Reads the single row [rowIndex, rowIndex + 1); when that index is past the last row
        // nothing is returned and the header name is cleared.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, rowIndex, rowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue(PLANNAME, planentities[0].getString(NAME));
        } else {
            this.getModel().setValue(PLANNAME, StringUtils.EMPTY);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the plan entry is handled: the new card is selected, and the null old rows skip the
        // unsaved-change check; that check already ran for newentry in beforeDoOperation.
        if (e.getEntryProp().getName().equals(PLANENTITY)) {

            CardEntry planentity = this.getControl(PLANENTITY);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            // The header takes the name of the row above the deleted one, e.g. deleting row 3
            // shows row 2's name.
            resetPlanName(e.getRowIndexs()[0]-1);
            //刷新规则列表
            refreshRuleList("fygjlx");
            // All three lists are reloaded because the deleted plan's rules may be shown in any
            // tab.
            refreshRuleList("fyftgz");
            refreshRuleList("gxgjlx");


            updateAddLableName();

        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntryGrid planentity = this.getControl(PLANENTITY);
        // Without a selected plan there is no rule set to filter by, so the tab change is ignored.
        int[] rows = planentity.getSelectRows();
        if(rows == null || rows.length == 0){
            return;
        }
        // Each tab key maps to the list prefix of the same rule type; only the list on the chosen
        // tab is reloaded.
        if (tabKey.equals("fygjlxtab")) {
            refreshRuleList("fygjlx");
        } else if (tabKey.equals("fyftgztab")) {
            refreshRuleList("fyftgz");
        } else if (tabKey.equals("gxgjlxtab")) {
            refreshRuleList("gxgjlx");

        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (SELECTORG.equals(evt.getActionId())) {
            // Rows picked in the org list, including the preselected ones.
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();

            if (CollectionUtils.isNotEmpty(orgs)) {
                // 获取当前选中的方案
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                // Uses the first selected card; the selection was checked before the dialog was
                // opened.
                int planIndex = selectRows[0];

                // Making the plan row current lets deleteEntryData and batchCreateNewEntryRow act
                // on that plan's org sub-entry.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
                // 清除历史的分摊组织
                this.getModel().deleteEntryData(ORGENTITY);
                int[] rows = this.getModel().batchCreateNewEntryRow(ORGENTITY, orgs.size());
                for (int row = 0; row < rows.length; row++) {
                    ListSelectedRow selectedRow = orgs.get(row);
                    // Row i of the org sub-entry, under parent row planIndex, takes the i-th
                    // returned org; this relies on the new rows being 0..n-1 after the deletion.
                    this.getModel().setValue(ORGID, selectedRow.getPrimaryKeyValue(), row, planIndex);

                }


            }

        } else if (RDESD_SELECT_RULE.equals(evt.getActionId())) {
            // Maps each rule type to the ids chosen for it.
            Map<String, Object[]> idmap = (Map<String, Object[]>) evt.getReturnData();
            if (idmap != null) {
                // 获取当前选择的方案号
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] rows = planentity.getSelectRows();
                if (rows != null && rows.length > 0) {
                    int planindex = rows[0];
                    this.getModel().deleteEntryData(RULEENTITY);
                    // Counts every id over all types so all rule rows can be created in one batch.
                    int count = 0;
                    for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                        Object[] objects = entry.getValue();
                        count += objects.length;
                    }
                    this.getModel().batchCreateNewEntryRow(RULEENTITY, count);
                    // Rows are filled in map order with a running index, e.g. {fygjlx:[1,2],
                    // fyftgz:[3]} makes rows 0 and 1 fygjlx and row 2 fyftgz.
                    int index = 0;
                    for (Map.Entry<String, Object[]> entry : idmap.entrySet()) {
                        String type = entry.getKey();
                        Object[] value = entry.getValue();
                        if (value.length > 0) {
                            for (int i = 0; i < value.length; i++) {
                                this.getModel().setValue("type", type, index, planindex);
                                this.getModel().setValue(RULEID, value[i], index, planindex);
                                index++;
                            }
                        }
                    }

                    // All three lists are reloaded since any type may have changed.
                    this.refreshRuleList("fygjlx");
                    this.refreshRuleList("fyftgz");
                    this.refreshRuleList("gxgjlx");
                }


            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // A bill with no plans cannot be saved.
            int planCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "当前数据为空。", "SharingEditPlugin_14", "taxc-rdesd"));
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection planentity = this.getModel().getEntryEntity(PLANENTITY);
            Set<String> planNames = new HashSet<>(planentity.size());
            // Each plan row is made current in turn so that the ORGENTITY and RULEENTITY reads
            // return that plan's sub-entries; the first failing check cancels the save.
            for (int row = 0; row < planentity.size(); row++) {
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = this.getModel().getEntryRowCount(ORGENTITY);
                String planName = planentity.get(row).getString(NAME);
                // Names are compared exactly through the set, e.g. plans "A", "B", "A" fail at the
                // third row.
                if (planNames.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。",
                            "SharingEditPlugin_15", "taxc-rdesd"), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }

                planNames.add(planName);
                // A plan needs at least one shared org.
                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString(
                            "方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。",
                            "SharingEditPlugin_16", "taxc-rdesd"), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity(RULEENTITY);
                // A plan needs at least one rule.
                if (ruleentity.size() == 0) {
                    String errMsg = String.format(ResManager.loadKDString(
                            "方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。",
                            "SharingEditPlugin_17", "taxc-rdesd"), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }
        } else if (args.getSource() instanceof Refresh) {
            // 刷新时设置标志，刷新期间方案名称的变化不回写到方案分录
            this.getPageCache().put(REFRESH, TRUE);
        } else if (args.getSource() instanceof DeleteEntry) {
            // Deleting an org row is cancelled here and only asked about; the rows are removed in
            // confirmCallBack if the user confirms.
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                // 取消页面的删除
                args.setCancel(true);
                EntryGrid entrye = this.getControl(ORGENTITY);
                entrye.getSelectRows();
                // The message names the first selected org row and the plan name in the header.
                String orgName = this.getModel().getEntryRowEntity(ORGENTITY, entrye.getSelectRows()[0])
                        .getString("orgid.name");
                // 弹窗确认是否剔除该组织
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("取消", "SharingEditPlugin_18", "taxc-rdesd"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("确定", "SharingEditPlugin_19", "taxc-rdesd"));
                String msg = String.format(
                        ResManager.loadKDString("是否将“%1$s”从“%2$s”规则中剔除？", "SharingEditPlugin_20", "taxc-rdesd"),
                        orgName, this.getModel().getValue(PLANNAME));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,
                        btnNameMaps);

            }
        }

        // Runs after the branches above for every entry-grid operation.
        Object source = args.getSource();
        if (!(source instanceof EntryGridOperate)) {
            return;
        }
        String operateKey = ((EntryGridOperate) source).getOperateKey();

        // Adding a plan while the selected plan differs from its stored copy is cancelled with a
        // tip; with no plans yet the add always goes ahead.
        if (StringUtil.equalsIgnoreCase(operateKey, "newentry")) {
            int planCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (planCount == 0) {
                return;
            }
            if (ensureModifiedDataNotSave(getCurSelectRowIndex())) {
                this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。",
                        "SharingEditPlugin_24", "taxc-rdesd"));
                args.setCancel(true);
            }
        }
    }


    private int getCurSelectRowIndex() {
        // Falls back to row 0 when no card is selected.
        int rowIndex = 0;
        EntryGrid planEntry = this.getControl(PLANENTITY);
        int[] selectRows = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(selectRows)) {
            rowIndex = selectRows[0];
        }
        return rowIndex;
    }

    /**
     * 是否存在未保存的数据
     *
     * @param curSelectRowIndex 当前调整的行
     * @return 是否存在未保存的数据
     */
    private boolean ensureModifiedDataNotSave(int curSelectRowIndex) {
        // Returns true when the plan at the given index differs from what is stored; with no plan
        // rows it returns false.
        DynamicObjectCollection schemeCollection = this.getModel().getEntryEntity(PLANENTITY);
        if (CollectionUtils.isEmpty(schemeCollection)) {
            return false;
        }
        // The index must lie within the plan rows.
        DynamicObject scheme = schemeCollection.get(curSelectRowIndex);
        DynamicObject dbScheme = BusinessDataServiceHelper.loadSingle(RDESD_RULE_SHARING, "planentity.id,planentity.name ",
                new QFilter[]{new QFilter("planentity.id", "=", scheme.get(ID))});
        // No stored bill holds this plan id, so the plan is unsaved and counts as changed.
        if (dbScheme == null) {
            return true;
        }
        DynamicObject planentitydetail = getRightDynamicOject(dbScheme, scheme);
        if (planentitydetail == null) {
            return true;
        }
        // Names are compared ignoring case in their locale value.
        if (!StringUtil.equalsIgnoreCase(scheme.getLocaleString(NAME).getLocaleValue(), planentitydetail.getLocaleString(NAME).getLocaleValue())) {
            return true;
        }
        // The query returns one row per rule and org pair, e.g. 2 rules and 3 orgs give 6 rows, so
        // both id lists are made distinct.
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query(RDESD_RULE_SHARING,
                "planentity.ruleentity.ruleid as ruleid,planentity.orgentity.orgid  as orgid",
                new QFilter[]{new QFilter("planentity.id", "=", scheme.get(ID))});
        // When the query returns no rows, rules and orgs are not compared and the plan counts as
        // unchanged if its name matched.
        if (CollectionUtils.isNotEmpty(ruleSharing)) {
            List<String> ruleIds = scheme.getDynamicObjectCollection(RULEENTITY).stream()
                    .map(rule -> rule.getString(RULEID))
                    .collect(Collectors.toList());
            List<String> dbRuleIds = ruleSharing.stream()
                    .map(v -> v.getString(RULEID))
                    .distinct()
                    .collect(Collectors.toList());
            // retainAll returns true when it removes a local id missing from the stored ids, e.g.
            // local [1,2] and stored [1,3] removes 2; a size difference also counts as a change.
            if (ruleIds.size() != dbRuleIds.size() || ruleIds.retainAll(dbRuleIds)) {
                return true;
            }
            List<String> orgIds = scheme.getDynamicObjectCollection(ORGENTITY).stream()
                    .map(orgRow -> orgRow.getDynamicObject(ORGID).getString(ID))
                    .collect(Collectors.toList());
            List<String> dbOrgIds = ruleSharing.stream()
                    .map(v -> v.getString(ORGID))
                    .distinct()
                    .collect(Collectors.toList());
            // Same size-and-retainAll test for the shared orgs.
            if (orgIds.size() != dbOrgIds.size() || orgIds.retainAll(dbOrgIds)) {
                return true;
            }
        }
        return false;
    }

    private DynamicObject getRightDynamicOject(DynamicObject dbScheme, DynamicObject scheme) {
        // Returns the stored plan row with the same id, or null if none.
        DynamicObjectCollection planentity = dbScheme.getDynamicObjectCollection(PLANENTITY);
        for (DynamicObject dynamicObject : planentity) {
            if (dynamicObject.get(ID).equals(scheme.get(ID))) {
                return dynamicObject;
            }
        }
        return null;
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Closing with unsaved changes is cancelled and a confirm is shown; choosing the yes
        // button closes the page in confirmCallBack.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), CLOSE_ITEM_KEY)) {
            if (ensureModifiedDataNotSave(getCurSelectRowIndex())) {
                evt.setCancel(true);
                showConfirm(
                        CLOSE_ITEM_KEY,
                        ResManager.loadKDString("返回编辑", "SharingEditPlugin_21", "taxc-rdesd"),
                        ResManager.loadKDString("直接退出", "SharingEditPlugin_22", "taxc-rdesd"),
                        ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "SharingEditPlugin_23", "taxc-rdesd")
                );
            }
        }
    }

    private void showConfirm(String callbackId, String noBtnValue, String yesBtnValue, String msg) {
        // The no button stays on the page and the yes button goes on without saving; callers pass
        // their labels in that order.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callbackId, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), noBtnValue);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesBtnValue);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    private boolean isCurrentSelect(int row) {
        EntryGrid planentity = this.getControl(PLANENTITY);
        // True when every selected index equals row; an empty selection makes allMatch true for
        // any row.
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch(s -> s == row);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Opens the rule selection form modally with the org, the selected plan's rule rows and
        // the current tab; the chosen ids return through closedCallBack.
        if (args.getOperateKey().equals(EDITRULE)) {

            if (this.getView().getModel().getValue(ORG) == null) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请先选中税务组织。", "SharingEditPlugin_13", "taxc-rdesd"));
                return;
            }
            if (checkPlanNotSelected()) {
                return;
            }
            Map<String, Object> custom = new HashMap<>();
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put(RULEENTITY, this.getModel().getEntryEntity(RULEENTITY));
            Tab tabap = this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            PageShowCommon.showForm(ShowType.Modal, "rdesd_select_rule", this.getView(), custom,
                    this);

        } else if (args.getOperateKey().equals(REFRESH)) {
            // 标识重置
            if (TRUE.equals(this.getPageCache().get(REFRESH))) {
                // Clears the flag set in beforeDoOperation, so later edits to the plan name are
                // written back again.
                this.getPageCache().put(REFRESH, FALSE);
            }
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // A deleted plan is saved at once inside a transaction, without a separate save; an
            // error marks the transaction for rollback and is shown to the user.
            if (DELETEPLAN.equals(deleteEntry.getOperateKey())) {
                // Saves the whole bill, sub-entries included, right after the plan row is removed.
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                try (TXHandle h = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    } catch (Throwable t) {
                        h.markRollback();
                        this.getView().showErrorNotification(t.getMessage());
                    }
                }
            }
        }
        // Runs after every operation so the empty and data panels match the current plan count.
        setVisible();

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes on the close dialog closes without saving.
        if (StringUtil.equalsIgnoreCase(callBackId, CLOSE_ITEM_KEY) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().close();
            return;
        }
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            // Yes removes the selected org rows that beforeDoOperation kept.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 删除选中的被共享组织
                EntryGrid entrye = this.getControl(ORGENTITY);
                this.getModel().deleteEntryRows(ORGENTITY, entrye.getSelectRows());
                updateAddLableName();
            }
            return;
        }
        if (StringUtil.equalsIgnoreCase(callBackId,SCHEME_CARD_SWITCH)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Yes discards changes: the refresh reloads saved data and the requested card is
                // selected; No reselects the card the user was on.
                this.getView().invokeOperation(REFRESH);
                selectListRow(Integer.parseInt(getPageCache().get(CACHE_NEW_SELECT_SCHEME_ROW_INDEX_KEY)));
            }else{
                selectListRow(Integer.parseInt(getPageCache().get(CACHE_OLD_SELECT_SCHEME_ROW_INDEX_KEY)));
            }
        }
    }

    private void selectListRow(int rowIndex) {
        CardEntry planCardEntry = this.getControl(PLANENTITY);
        int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
        // Indexes outside the plan rows are ignored, e.g. index 3 when only 3 rows exist.
        if(entryCount == 0 || rowIndex + 1 > entryCount){
            return;
        }
        int nowRow=this.getCurSelectRowIndex();
        planCardEntry.selectCard(rowIndex);
        // The current selection is passed as the old row, so selectRowsChange runs its
        // unsaved-change check for it.
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex),Collections.singletonList(nowRow));
    }

}
