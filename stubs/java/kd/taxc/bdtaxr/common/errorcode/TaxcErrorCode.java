// Stand-in for the tax base library: result codes of its services.
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {

    TAXC_SUCCESS_CODE("0");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
