// Stand-in for the tax base library: the declaration models made of several tables.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {

    TSD001("TSD001");

    private final String model;

    MultiTableEnum(String model) {
        this.model = model;
    }

    /** The model number that declarations of this model carry. */
    public String getModel() {
        return model;
    }
}
