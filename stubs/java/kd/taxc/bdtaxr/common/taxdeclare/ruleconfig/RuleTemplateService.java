// Stand-in for the tax base library: pickers and advanced-config defaults of the rule configuration forms.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDefaultDto;

public class RuleTemplateService {

    private static final String DATASOURCE = "tctb_custom_datasource";
    private static final String DATASOURCE_FIELD = "tctb_datasource_field";

    /**
     * The picker of a rule row: "table" offers the enabled data sources that have amount fields; "amountfield"
     * offers the amount fields of the row's data source (none chosen: a tip, and the picker does not open).
     */
    public static void setRuleConfig(BeforeF7SelectEvent evt, IDataModel model, IFormView view) {
        String name = evt.getProperty().getName();
        if ("table".equals(name)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject field : QueryServiceHelper.query(DATASOURCE_FIELD, "datasource",
                    new QFilter[] {new QFilter("datasource.enable", "=", Boolean.TRUE)})) {
                ids.add(field.getLong("datasource"));
            }
            evt.addCustomQFilter(new QFilter("id", "in", ids));
        } else if ("amountfield".equals(name)) {
            DynamicObject table = (DynamicObject) model.getValue("table", evt.getRow());
            if (table == null) {
                view.showTipNotification("请先选择数据源。");
                evt.setCancel(true);
                return;
            }
            evt.addCustomQFilter(new QFilter("datasource", "=", table.getLong("id")));
        }
    }

    /**
     * Writes the row's advanced config: JSON of the source, the amount field and the one setting the source
     * supports (vouchers: "jsbl", tax/accounting differences: "baseondepr", expenses: "baseonaccounting") with the
     * row's value, and the same as text. No source or no amount field: both are cleared.
     */
    public static void setAdvanceConfDefaultValue(IDataModel model, int row, DynamicObject table, DynamicObject amountfield,
            String confField, String confJsonField) {
        AdvanceConfDefaultDto dto = new AdvanceConfDefaultDto(model, row, table, amountfield, confField, confJsonField);
        if (dto.getTable() == null || dto.getAmountfield() == null) {
            dto.getModel().setValue(dto.getConfField(), null, dto.getRow());
            dto.getModel().setValue(dto.getConfJsonField(), null, dto.getRow());
            return;
        }
        Map<String, Object> conf = new LinkedHashMap<>();
        conf.put("entityNumber", dto.getTable().getString("name"));
        conf.put("amountfield", dto.getAmountfield().getString("fieldname"));
        StringBuilder text = new StringBuilder("金额字段：").append(dto.getAmountfield().getString("name"));
        switch (dto.getTable().getString("name")) {
            case "tdm_recording_voucher_new":
                Object jsbl = dto.getModel().getValue("jsbl", dto.getRow());
                BigDecimal ratio = jsbl == null || BigDecimal.ZERO.compareTo(new BigDecimal(jsbl.toString())) == 0
                        ? BigDecimal.ONE : new BigDecimal(jsbl.toString());
                conf.put("jsbl", ratio);
                text.append("；计算比例：").append(ratio.stripTrailingZeros().toPlainString());
                break;
            case "tccit_tax_acce_diff":
                boolean depr = Boolean.TRUE.equals(dto.getModel().getValue("baseondepr", dto.getRow()));
                conf.put("baseondepr", depr);
                text.append("；依据会计折旧：").append(depr ? "是" : "否");
                break;
            case "tdm_rdesd_expense":
                boolean accounting = Boolean.TRUE.equals(dto.getModel().getValue("baseonaccounting", dto.getRow()));
                conf.put("baseonaccounting", accounting);
                text.append("；依据会计金额：").append(accounting ? "是" : "否");
                break;
            default:
                break;
        }
        dto.getModel().setValue(dto.getConfField(), text.toString(), dto.getRow());
        dto.getModel().setValue(dto.getConfJsonField(), JSON.toJSONString(conf), dto.getRow());
    }
}
