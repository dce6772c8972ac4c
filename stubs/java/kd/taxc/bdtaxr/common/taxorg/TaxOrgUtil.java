// Stand-in for the tax base library: fields of a tax org.
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxOrgUtil {

    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return taxOrg.getString("unifiedsocialcode");
    }

    public static String getTaxpayer(DynamicObject taxOrg) {
        return taxOrg.getString("taxpayer");
    }
}
