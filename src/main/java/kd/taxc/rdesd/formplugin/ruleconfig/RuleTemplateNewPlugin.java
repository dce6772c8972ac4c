/*
 * Backs the rule template editor, whose grid rows each choose a data-source table and an amount
 * field, plus filter conditions and advanced options. Per row it opens two modal child forms:
 * tctb_filtercondition for the filter (action setting) and rdesd_rule_advancedconf for advanced
 * options (action setadvancedconf). closedCallBack writes what each returns into the grid's
 * current row. Changing the table clears that row's dependent fields, changing the amount field
 * sets the absolute flag and advanced defaults, and changing the data type may reset the VAT rate.
 * A package-data listener hides the advanced-settings button on rows whose source is not one of
 * three supported entities.
 */
package kd.taxc.rdesd.formplugin.ruleconfig;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDefaultDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则配置表新规则设置
 *
 */
public class RuleTemplateNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String KEY_FILTERCONDITION = "filtercondition";
    private static final String KEY_CONDITIONJSON = "conditionjson";

    @Override
    public void initialize() {
        // Both pickers route through beforeF7Select, where the filter for each is chosen.
        BasedataEdit amountfield = this.getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit tablefield = this.getControl("table");
        tablefield.addBeforeF7SelectListener(this);

        // Lifts the entry grid's height limit.
        Map<String, Object> map = new HashMap<>(8);
        map.put("heightLimit", false);
        this.getView().updateControlMetadata(ENTRY_ENTITY, map);

        //设置高级设置按钮显示隐藏
        setConfigVisible();
    }

    /**
     * Registers a listener that runs as each grid row is packaged for display and touches only the
     * setadvancedconf operation column. Its items are hidden and locked when the row has no table,
     * or when the table's entityname is none of tccit_tax_acce_diff, tdm_recording_voucher_new and
     * tdm_rdesd_expense. Otherwise the items are left as they are.
     */
    private void setConfigVisible() {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            Object table = pkEvent.getRowData().get("table");
            if (pkEvent.getSource() instanceof OperationColumn && "setadvancedconf".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                operationColItems.forEach(operationColItem -> {
                    if (table == null) {
                        //未选择数据源时不显示按钮
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    } else {
                        String entityname = ((DynamicObject) table).getString("entityname");
                        if (!"tccit_tax_acce_diff".equalsIgnoreCase(entityname) && !"tdm_recording_voucher_new".equalsIgnoreCase(entityname)&&!"tdm_rdesd_expense".equalsIgnoreCase(entityname)) {
                            operationColItem.setVisible(false);
                            operationColItem.setLocked(true);
                        }
                    }

                });
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //传递参数
        FormShowParameter p = this.getView().getFormShowParameter();
        Map<String, Object> customParams = p.getCustomParams();
        Object orgid = customParams.get("orgid");
        // A non-empty orgid from the caller fills both org and createorg; an empty one leaves them
        // unset.
        if(!ObjectUtils.isEmpty(orgid)){
            this.getModel().setValue("org", orgid);
            this.getModel().setValue("createorg", orgid);
        }
        Object ruletype = customParams.get("ruletype");
        // When the caller passes no ruletype, the rule is treated as private.
        if(null == ruletype){
            this.getModel().setValue("ruletype", "private");
        }else {
            this.getModel().setValue("ruletype", ruletype);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles only donothing operations keyed setting or setadvancedconf. Both require the
        // grid's focus row to have a data source; otherwise a tip is shown and the operation is
        // cancelled.
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            if ("setting".equals(key) || "setadvancedconf".equals(key)) {
                EntryGrid entryentity = this.getControl("entryentity");
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", focusRow);
                if (tabletype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewPlugin_1", "taxc-rdesd"));
                    args.setCancel(true);
                    return;
                }
                if ("setting".equals(key)) {
                    String ischild = tabletype.getString("ischild");
                    String entityNumber = tabletype.getString("name");
                    // For a top-level source (ischild is "false") with a non-blank subname, the
                    // subname becomes the entity number. E.g. ischild "false" with subname X sends
                    // X, while any child source sends its name.
                    if ("false".equals(ischild)) {
                        // 如果存在父级格式数据源，使用子级数据源编码
                        if (StringUtil.isNotBlank(tabletype.getString("subname"))) {
                            entityNumber = tabletype.getString("subname");
                        }
                    }
                    this.openSettingPage(focusRow, tabletype.getLong("id"), entityNumber);
                } else {
                    // Passes the row's current advanced values to the dialog (jsbl as a string),
                    // plus the source name that decides which field the dialog shows.
                    DynamicObject selectedRow = this.getModel().getEntryRowEntity(ENTRY_ENTITY, focusRow);
                    //打开高级设置页面
                    FormShowParameter formshowParameter = new FormShowParameter();
                    formshowParameter.setFormId("rdesd_rule_advancedconf");
                    // The action id is the operation key, setadvancedconf, which closedCallBack
                    // matches on.
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    formshowParameter.setCloseCallBack(closeCallBack);
                    formshowParameter.getCustomParams().put("baseondepr", selectedRow.getBoolean("baseondepr"));
                    formshowParameter.getCustomParams().put("baseonaccounting", selectedRow.getBoolean("baseonaccounting"));
                    formshowParameter.getCustomParams().put("jsbl", selectedRow.getString("jsbl"));
                    formshowParameter.getCustomParams().put("entityNumber", tabletype.getString("name"));
                    formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(formshowParameter);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("setting".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            // Null return data leaves the row as it was.
            if (filterData != null) {
                // Writes into the grid's current row: filterdescription becomes the readable
                // condition and filtervalue the stored JSON.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                this.getModel().setValue(KEY_FILTERCONDITION, filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue(KEY_CONDITIONJSON, filterData.get("filtervalue"), currentRowIndex);
            }
        } else if ("setadvancedconf".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                // Copies the three values the advanced dialog returns under the same keys into the
                // current row.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                this.getModel().setValue("baseondepr", filterData.get("baseondepr"), currentRowIndex);
                this.getModel().setValue("jsbl", filterData.get("jsbl"), currentRowIndex);
                this.getModel().setValue("baseonaccounting", filterData.get("baseonaccounting"), currentRowIndex);
            }
        }
    }

    /**
     * Opens the filter-condition form for one row. It seeds the form with the source id and entity
     * number, plus that row's saved condition JSON and description, so editing starts from the
     * existing filter. The org id (as a string) and this form's own ruletype are passed only when
     * they are present.
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber) {
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);

        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tctb_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, "setting");
        formshowParameter.setCloseCallBack(closeCallBack);

        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(KEY_CONDITIONJSON));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION));
        //传递组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if( null != ruleType){
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Pickers for leasecontractno list only records of the form's org; every other field's
        // picker filter comes from RuleTemplateService.setRuleConfig.
        if ("leasecontractno".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(qFilter);
            evt.setCustomQFilters(filterList);
        } else {
            RuleTemplateService.setRuleConfig(evt, getModel(), getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if ("table".equals(e.getProperty().getName())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // beginInit and endInit wrap the resets so these writes are made without triggering
            // further property-changed handling; updateView then repaints the grid.
            this.getModel().beginInit();
            this.getModel().setValue("amountfield", null, rowIndex);
            this.getModel().setValue(KEY_FILTERCONDITION, null, rowIndex);
            this.getModel().setValue(KEY_CONDITIONJSON, null, rowIndex);
            this.getModel().setValue("absolute", Boolean.FALSE, rowIndex);

            String entityName = getModel().getDataEntityType().getName();
            // On every entity except rdesd_rule_fyftgz, a new table also resets baseondepr to
            // false and jsbl to 1.
            if (!StringUtils.equals(entityName, "rdesd_rule_fyftgz")) {
                this.getModel().setValue("baseondepr", Boolean.FALSE, rowIndex);
                this.getModel().setValue("jsbl", BigDecimal.ONE, rowIndex);
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);

            //设置高级设置按钮显示隐藏
            setConfigVisible();
        } else if ("amountfield".equals(eventName)) {
            // Only the first change-set entry is read. Clearing the field returns early, leaving
            // absolute and the advanced defaults unchanged.
            DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            if( changeAmount == null){
                return;
            }
            String amountFieldName = changeAmount.getString("fieldname");
            String table = changeAmount.getString("fieldsubname");
            // 表+字段 对应是绝对值的，是绝对值   账户余额支持借贷方向，增加绝对值
            BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency"));
            BiPredicate<String, String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal"));
            this.getModel().beginInit();

            if(tdmBalance.test(table,amountFieldName) || glBalance.test(table,amountFieldName)){
                this.getModel().setValue("absolute", Boolean.TRUE, rowIndex);
            }else {
                this.getModel().setValue("absolute", Boolean.FALSE, rowIndex);

            }
            // Reads the row's table and amount field back so both can seed the advancedconf and
            // advancedconfjson defaults below.
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", rowIndex);
            DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", rowIndex);
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
            //初始化默认值
            new AdvanceConfDefaultDto(this.getModel(), rowIndex, tabletype, amountfield, "advancedconf", "advancedconfjson");
            RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(),rowIndex,tabletype, amountfield,"advancedconf", "advancedconfjson");
        } else if("datatype".equals(eventName)){
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            BigDecimal vatrate = BigDecimal.ZERO;
            String datatype = (String) e.getChangeSet()[0].getNewValue();
            // Data types jsflqs and cysldsqs keep their vatrate; any other type resets it to zero.
            if("jsflqs".equals(datatype) || "cysldsqs".equals(datatype)){
            }else {
                this.getModel().beginInit();
                this.getModel().setValue("vatrate", vatrate, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
        }
    }

    /**
     * Returns a test that passes when the table name equals the given one exactly and the column
     * is one of the listed names; both comparisons are case-sensitive.
     */
    public static BiPredicate<String, String> predicate(String table,List<String> columns){
        return (tableName,columnName ) -> table.equals(tableName) && columns.contains(columnName);
    }

}
