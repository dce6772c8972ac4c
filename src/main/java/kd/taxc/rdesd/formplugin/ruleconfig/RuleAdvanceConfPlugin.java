/*
 * Advanced rule settings dialog that loads baseondepr, jsbl and baseonaccounting from the caller's
 * custom parameters. It shows only the field that applies to the data source named by
 * entityNumber. On a successful donothing operation it returns all three values to the parent and
 * closes. Cancel closes without returning any data.
 */
package kd.taxc.rdesd.formplugin.ruleconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RuleAdvanceConfPlugin extends AbstractFormPlugin {
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";


    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(new String[] { KEY_BTNCANCEL, KEY_BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        //传递参数
        FormShowParameter p = getView().getFormShowParameter();
        Map<String, Object> customParams = p.getCustomParams();
        getModel().setValue("baseondepr", customParams.get("baseondepr"));
        getModel().setValue("jsbl", customParams.get("jsbl"));
        getModel().setValue("baseonaccounting", customParams.get("baseonaccounting"));

        // entityNumber must be among the parameters, since toString is called on it directly. Each
        // of the three source names shows exactly one field, and any other name hides all three.
        String entityNumber = customParams.get("entityNumber").toString();
        getView().setVisible("tccit_tax_acce_diff".equalsIgnoreCase(entityNumber), "baseondepr");
        getView().setVisible("tdm_recording_voucher_new".equalsIgnoreCase(entityNumber), "jsbl");
        getView().setVisible("tdm_rdesd_expense".equalsIgnoreCase(entityNumber), "baseonaccounting");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Values are returned only when the operation succeeded. The keys match those the rule
        // template editor reads back in its setadvancedconf callback.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if("donothing".equals(args.getOperateKey())){
                Map<String, Object> data = new HashMap<>();
                data.put("baseondepr", getModel().getDataEntity().getBoolean("baseondepr"));
                data.put("jsbl", getModel().getDataEntity().getBigDecimal("jsbl"));
                data.put("baseonaccounting", getModel().getDataEntity().getBoolean("baseonaccounting"));
                getView().returnDataToParent(data);
                // Closing after returnDataToParent hands the map to the parent's closed callback.
                getView().close();
            }
        }
    }
}
