/*
 * Backs a rule-picking dialog with three rule lists on tabs. When it is opened from a parent view,
 * initialize limits every list to enabled public rules of the tax organization passed in the
 * custom parameters. afterCreateNewData then pre-selects the rules already listed in the passed
 * ruleentity array and opens the tab named by current_tab. Pressing OK collects the selected
 * primary keys of all three lists into a map keyed by fygjlx, fyftgz and gxgjlx. It refuses to
 * close while all three lists are empty; otherwise it returns the map to the parent view and
 * closes.
 */
package kd.taxc.rdesd.formplugin.costcollectset.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * @description: 规则选择
 */
public class SharingRuleSelectPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {
    private final static String CURRENT_TAB = "current_tab";
    private final static String FYGJLXLIST = "fygjlxlist";
    private final static String ORG = "org";
    private final static String ID = "id";
    private final static String RULETYPE = "ruletype";
    private final static String PUBLIC = "public";
    private final static String RULEENTITY = "ruleentity";
    private final static String ENABLE = "enable";
    private final static String TABAP = "tabap";
    private final static String BTNOK = "btnok";
    private final static String RULEID = "ruleid";
    private final static String FYGJLX = "fygjlx";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    /**
     * Switching tabs does nothing here; click reads the selections of all three lists whichever
     * tab is active.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IFormView parentView = this.getView().getParentView();
        // Without a parent view no filter is set, so the lists stay unfiltered.
        if (parentView == null) {
            return;
        }
        // The organization arrives as a JSON object whose id field becomes the filter value; if it
        // is absent the user is asked to select a tax organization and no list is filtered.
        JSONObject org = (JSONObject) customParams.get(ORG);
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "SharingRuleSelectPlugin_2", "taxc-rdesd"));
            return;
        }
        // 获取规则类型为公共规则的规则信息
        QFilter q1 = new QFilter(ORG, QCP.equals, org.getLong(ID));
        QFilter q2 = new QFilter(RULETYPE, QCP.equals, PUBLIC);
        QFilter q3 = new QFilter(ENABLE, QCP.equals, Boolean.TRUE);
        setFilter(FYGJLXLIST, q1, q2, q3);
        setFilter("fyftgzlist", q1, q2, q3);
        setFilter("gxgjlxlist", q1, q2, q3);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // ruleentity must be present, because selectRules calls size() on it and a missing entry
        // throws.
        JSONArray ruleentity = (JSONArray) customParams.get(RULEENTITY);
        // 费用归集类型回显已存在的规则
        selectRules(ruleentity, FYGJLXLIST, FYGJLX);
        // 费用分摊规则回显已存在的规则
        selectRules(ruleentity, "fyftgzlist", "fyftgz");
        // 归集规则类型回显已存在的规则
        selectRules(ruleentity, "gxgjlxlist", "gxgjlx");
        Tab tabap = this.getControl(TABAP);
        // current_tab must be present, because toString() is called on it; its value is the key of
        // the tab to open.
        tabap.activeTab(customParams.get(CURRENT_TAB).toString());
    }

    /**
     * 回显已配置的规则
     *
     * @param ruleentity 配置的规则
     * @param billList   控件名称
     */
    private void selectRules(JSONArray ruleentity, String billList, String type) {
        // Each entry whose type string equals the given type adds its ruleid as a selected row;
        // entries of other types or with no type are skipped. For example, with entries {type
        // fygjlx, ruleid 7} and {type fyftgz, ruleid 5}, the call for fygjlx selects only row 7.
        BillList list = this.getControl(billList);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String entryType = jsonObject.getString("type");
            if (type.equals(entryType)) {
                Long ruleid = jsonObject.getLong(RULEID);
                listSelectedRowCollection.add(new ListSelectedRow(ruleid));
            }
        }
        // If the form has no control with this key, the collected rows are dropped without notice.
        if (list != null) {
            list.putSelectedRows(listSelectedRowCollection);
        }

    }

    /**
     * 费用税会计规则过滤条件
     * @param billList 控件名称
     * @param filter   过滤条件
     */
    private void setFilter(String billList, QFilter... filter){
        // A fresh ListFilterParameter is built on each call, while the same QFilter instances are
        // added to every list.
        BillList list = this.getControl(billList);
        ListFilterParameter filterParameter = new ListFilterParameter();
        for (QFilter qFilter : filter) {
            filterParameter.getQFilters().add(qFilter);
        }
        if (list != null) {
            list.setFilterParameter(filterParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && BTNOK.equals(((Button) source).getKey())) {
            Map<String, Object[]> result = new HashMap<>();
            // 获取费用归集类型规则
            BillList list = this.getControl(FYGJLXLIST);
            ListSelectedRowCollection rows = list.getSelectedRows();
            // A null selection counts as an empty array, so the emptiness check below can compare
            // lengths.
            Object[] ids = rows == null ? new Object[0] : rows.getPrimaryKeyValues();
            // The result keys are the same type strings that selectRules matches in ruleentity.
            result.put(FYGJLX, ids);
            // 获取费用分摊规则
            BillList fyftgzList = this.getControl("fyftgzlist");
            ListSelectedRowCollection fyftgzRows = fyftgzList.getSelectedRows();
            Object[] fyftgzIds = fyftgzRows == null ? new Object[0] : fyftgzRows.getPrimaryKeyValues();
            result.put("fyftgz", fyftgzIds);
            // 获取收益归集类型规则
            BillList gxgjlxList = this.getControl("gxgjlxlist");
            ListSelectedRowCollection gxgjlxRows = gxgjlxList.getSelectedRows();
            Object[] gxgjlxIds = gxgjlxRows == null ? new Object[0] : gxgjlxRows.getPrimaryKeyValues();
            result.put("gxgjlx", gxgjlxIds);
            // 三个列表都没有选择时不能关闭界面
            if (ids.length == 0 && fyftgzIds.length == 0 && gxgjlxIds.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则。", "SharingRuleSelectPlugin_3", "taxc-rdesd"));
                return;
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }

    }

}
