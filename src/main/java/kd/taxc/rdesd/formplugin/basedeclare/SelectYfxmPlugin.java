/*
 * Backs a picker dialog for the yfxmxx field. The lookup on that field only offers bd_project base
 * data allowed for the organization passed in the orgid custom parameter. Clicking btnok returns
 * the chosen record to the parent view under the key yfxmxx and closes the dialog.
 */
package kd.taxc.rdesd.formplugin.basedeclare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SelectYfxmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit yfxmxxEdit = this.getControl("yfxmxx");
        yfxmxxEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("yfxmxx".equalsIgnoreCase(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //查询条件组织
            String orgId = (String) customParams.get("orgid");
            // orgid must be a numeric string; if it is missing or not numeric, Long.parseLong
            // throws and the lookup cannot open.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_project", Long.parseLong(orgId));
            evt.addCustomQFilter(filter);
        }
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Button) evt.getSource()).getKey();
        Map<String, DynamicObject> hashMap = new HashMap<>();
        // The button key is matched case-sensitively here, while the field key above is matched
        // ignoring case.
        if ("btnok".equals(key)){
            hashMap.put("yfxmxx", this.getModel().getDataEntity(true).getDynamicObject("yfxmxx"));
            // The map goes to the parent before close is called, so the parent's close callback
            // gets the selected record.
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }
    }
}
