// Stand-in for the tax base library: a rule row's advanced-config defaults: the row, its source and amount field, and the fields to write.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class AdvanceConfDefaultDto {

    private final IDataModel model;
    private final int row;
    private final DynamicObject table;
    private final DynamicObject amountfield;
    private final String confField;
    private final String confJsonField;

    public AdvanceConfDefaultDto(IDataModel model, int row, DynamicObject table, DynamicObject amountfield,
            String confField, String confJsonField) {
        this.model = model;
        this.row = row;
        this.table = table;
        this.amountfield = amountfield;
        this.confField = confField;
        this.confJsonField = confJsonField;
    }

    public IDataModel getModel() {
        return model;
    }

    public int getRow() {
        return row;
    }

    public DynamicObject getTable() {
        return table;
    }

    public DynamicObject getAmountfield() {
        return amountfield;
    }

    public String getConfField() {
        return confField;
    }

    public String getConfJsonField() {
        return confJsonField;
    }
}
