// Stand-in for the host platform: the base of an entity's import plug-ins.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {

    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Called with the rows of a batch before they are saved; rows removed from the list are not saved. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The fields an override import may match stored rows by: the entity's header fields (no entries). */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (Map.Entry<String, String> field : Meta.get(billFormId).getFields().entrySet()) {
            if (!"id".equals(field.getKey()) && !"entry".equals(field.getValue()) && !field.getValue().startsWith("mref:")) {
                items.add(new ComboItem(new LocaleString(field.getKey()), field.getKey()));
            }
        }
        return items;
    }
}
