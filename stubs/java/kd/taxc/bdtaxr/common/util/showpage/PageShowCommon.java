// Stand-in for the tax base library: opens a form from a plug-in, calling the plug-in back under the form's id.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PageShowCommon {

    public static void showForm(ShowType showType, String formId, IFormView parentView, Map<String, Object> customParams, Object plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        parentView.showForm(parameter);
    }
}
