// Stand-in for the tax base library: tax org / accounting org relations, read from bastax_orgrelation.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {

    /** The accounting orgs whose accounting the tax org entrusts. */
    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxcOrgId) {
        return related("taxorg", taxcOrgId, "accountingorg");
    }

    /** The tax orgs that entrust their accounting to the accounting org. */
    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgId(Long accountingOrgId) {
        return related("accountingorg", accountingOrgId, "taxorg");
    }

    private static TaxResult<List<Long>> related(String byField, Long orgId, String field) {
        List<Long> ids = QueryServiceHelper.query("bastax_orgrelation", field, new QFilter[] {new QFilter(byField, "=", orgId)})
                .stream().map(row -> row.getLong(field)).distinct().collect(Collectors.toList());
        return new TaxResult<>(true, "0", ids);
    }
}
