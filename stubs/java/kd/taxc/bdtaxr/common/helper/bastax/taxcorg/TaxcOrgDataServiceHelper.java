// Stand-in for the tax base library: tax orgs, read from bastax_taxorg.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxcOrgDataServiceHelper {

    /** The tax orgs of the orgs, each with its taxpayer id and name as entry fields. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bastax_taxorg",
                "id,org,unifiedsocialcode entryentity.entry_unifiedsocialcode,taxpayer entryentity.entry_taxpayer",
                new QFilter[] {new QFilter("org", "in", orgIds)}));
        return new TaxResult<>(true, TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), rows);
    }

    /** The tax org of the org; no data when the org is no tax org. */
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id,org,unifiedsocialcode,taxpayer",
                new QFilter[] {new QFilter("org", "=", orgId)});
        return new TaxResult<>(true, TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), row);
    }
}
