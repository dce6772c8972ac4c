// Stand-in for the host platform: builds the show parameter of a list picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The picker list of the entity, modal; multiSelect lets the user pick several rows. */
    public static FormShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style) {
        // Ignores f7Style; the platform uses it to choose the picker.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
