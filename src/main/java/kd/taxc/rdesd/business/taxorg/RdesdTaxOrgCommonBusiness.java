/*
 * Answers tax-organization lookups by intersecting the user's organization permissions with the
 * bastax_taxorg table. Every id list is read from the org field of bastax_taxorg. The values are
 * therefore organization ids that have a tax organization record, not the ids of the tax records
 * themselves.
 */
package kd.taxc.rdesd.business.taxorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织公共查询：有数据权限的税务组织、纳税主体
 */
public class RdesdTaxOrgCommonBusiness {

    private static final String TAXORG_ENTITY = "bastax_taxorg";

    /**
     * 用户有权限的税务组织id，按权限顺序
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        // The permission table's order is kept. Duplicates are removed only after filtering
        // against the enabled tax organizations.
        List<Long> permOrgIds = QueryServiceHelper.query("bos_userorgperm", "org",
                new QFilter[]{new QFilter("user", "=", userId)}).stream().map(row -> row.getLong("org")).collect(Collectors.toList());
        List<Long> taxOrgIds = queryTaxOrgIds(new QFilter("enable", "=", Boolean.TRUE));
        return permOrgIds.stream().filter(taxOrgIds::contains).distinct().collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 当前用户有权限的、启用的纳税主体税务组织id
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        List<Long> taxpayerIds = queryTaxOrgIds(new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("istaxpayer", "=", Boolean.TRUE)));
        // Filtering the permitted list keeps its order, and the result contains no duplicates.
        return queryTaxOrgWithPerm(RequestContext.get().getCurrUserId()).stream().filter(taxpayerIds::contains)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 按组织编码查询税务组织id
     */
    public static List<Long> queryTaxcOrgByOrgNum(List<String> orgNumbers) {
        // Neither enable nor permissions are checked here, so disabled organizations are returned
        // too.
        return queryTaxOrgIds(new QFilter("org.number", "in", orgNumbers));
    }

    /**
     * 按组织编码查询税务组织
     */
    public static List<DynamicObject> queryTaxcOrgDataByOrgNum(List<String> orgNumbers) {
        // Loads full entities with only id and org, and copies the returned array into a
        // modifiable list.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TAXORG_ENTITY, "id,org",
                new QFilter[]{new QFilter("org.number", "in", orgNumbers)})));
    }

    private static List<Long> queryTaxOrgIds(QFilter filter) {
        return QueryServiceHelper.query(TAXORG_ENTITY, "org", new QFilter[]{filter}).stream()
                .map(row -> row.getLong("org")).collect(Collectors.toCollection(ArrayList::new));
    }
}
