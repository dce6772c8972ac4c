/*
 * Builds database queries for R&D expense data and turns the results into report rows. Two
 * families of tables are served. The "jjkc" purpose uses the tables without "gx", through
 * queryYfData and queryYfDetail. The "gqrd" purpose uses the "gx" tables, through queryGxData and
 * queryGxDetail. Each data method loops over a fixed type list and calls its detail method, which
 * reads the yft rows, then the fthz projects, ftbl ratios and wft rows. It pairs each wft row with
 * the ftbl rows it matches and hands each pair to a mapping lambda. queryOtherFtblForAdjuest is
 * called first so the mapper can give rounding remainders to the largest share. An operationStatus
 * of "EDIT" switches every lookup to the "_tp" tables.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.constant.FzzConst;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has only static methods and static final fields, so it keeps no state between calls.
 */
public class FzzQueryUtils {

    private static final Log logger = LogFactory.getLog(FzzQueryUtils.class);

    /**
     * queryYfData calls queryYfDetail once per entry, in this order, and setFilter turns each
     * entry into a precost or cost restriction. The order therefore decides the order of the
     * returned rows. The same eight names are the amount columns filled by the yf mappers.
     */
    private static final String[] YF_TYPE_LIST = {"ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg"};

    /**
     * Each entry is matched case-insensitively against the values of GxFzzEditUtils.costIdmap to
     * find the cost id used by queryGxDetail. The same nine names are the amount columns of the gx
     * rows.
     */
    private static final String[] GX_TYPE_LIST = {"ryrgfy", "zjtrfy", "zjfyycqdtfy", "wxzctxfy", "sjfy", "zbtsfyysyfy", "qtfy", "wtjnwbyjkffy", "wtjwwbyjkffy"};

    /**
     * Marks an "orgstate" mapping that names its entity and field together, for example
     * "entity.field".
     */
    private static final String DOT = ".";

    /**
     * 根据成本中心关系获取参与核算的纳税组织
     */

    public static List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
        // The id keys the rule configuration lookup below. The name is the default entity when the
        // org field has no entity prefix.
        Long tableId = dataSourceObject.getLong("id");
        String entryName = dataSourceObject.getString("name");
        //根据成本归集主组织关系获取归集范围内的主组织
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        // The "orgstate" entry of the rule configuration names the field that holds the
        // organization. If there is no such entry, the input orgList is returned as it came in.
        Map<String, String> fieldMap = RuleConfigUtils.get(tableId);
        String org = fieldMap.get("orgstate");
        if (null != org) {
            String entityKey = entryName;
            String orgFieldName = org;
            // "entry.org" splits into entityKey "entry" and orgFieldName "org". A value with no
            // dot keeps entryName and the whole value. Only the first two dot-separated parts are
            // used.
            if (org.contains(DOT)) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            // The relation map built above and the resolved entity and field go to the engine
            // service, which returns the organization list that replaces the input.
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    /**
     * The query key is the entity name plus the current time in milliseconds, so each call gets
     * its own key. filed is the select list. The caller owns the returned DataSet and must close
     * it. If getFilters does not know entryName, the filter array is empty and the query has no
     * restriction.
     */
    public static DataSet queryDataSourceDyoList(Long orgId, List<Long> heSuanOrgIds, Date start, Date end, String entryName, String filed, String conditionJson) {
        List<QFilter> filterList = getFilters(orgId, heSuanOrgIds, start, end, entryName, conditionJson);
        return QueryServiceHelper.queryDataSet(entryName + System.currentTimeMillis(), entryName,
                filed, filterList.toArray(new QFilter[0]), null);
    }

    /**
     * Selects only "id" and copies the ids into a list. The DataSet is closed before the elapsed
     * time in milliseconds is logged.
     */
    public static List<Long> queryDataSourceIdList(Long orgId, List<Long> heSuanOrgIds, Date start, Date end, String entryName, String conditionJson) {
        long timeMillis = System.currentTimeMillis();
        // 2 << 16 gives an initial capacity of 131072 ids, sized for large result sets.
        List<Long> list = new ArrayList<>(2 << 16);
        DataSet dataSet = queryDataSourceDyoList(orgId, heSuanOrgIds, start, end, entryName, "id", conditionJson);
        for (Row row : dataSet) {
            list.add(row.getLong("id"));
        }
        dataSet.close();
        logger.info("查询数据耗时:{}", System.currentTimeMillis() - timeMillis);
        return list;
    }

    /**
     * Knows four entity names, compared case-insensitively. Each branch adds the filter built from
     * conditionJson plus organization and period bounds. An unknown name gets an empty list. The
     * voucher branch and the accounting-difference branch filter on the whole heSuanOrgIds list.
     * The other two branches filter on the single orgId.
     */
    private static List<QFilter> getFilters(Long orgId, List<Long> heSuanOrgIds, Date start, Date end, String entryName, String conditionJson) {
        List<QFilter> filterList = new ArrayList<>(4);
        if ("tdm_recording_voucher_new".equalsIgnoreCase(entryName)) {
            filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
            filterList.add(new QFilter("org", "in", heSuanOrgIds));
            filterList.add(new QFilter("accountyear", "=", DateUtils.format(end, "yyyy")));
            // Only month numbers are taken; the year comes from end alone. This assumes start and
            // end fall in one year. If the start month is after the end month, the period list
            // stays empty.
            int monthEnd = DateUtils.getMonthOfDate(end);
            int monthStart = DateUtils.getMonthOfDate(start);
            List<String> accountperiodList = new ArrayList<>(2);
            // A start in March and an end in May give the periods "03", "04" and "05", zero-padded
            // by the %02d format.
            for (int monthInt = monthStart; monthInt <= monthEnd; monthInt++) {
                String monthOfFormat = String.format("%02d", monthInt);
                accountperiodList.add(monthOfFormat);
            }
            filterList.add(new QFilter("accountperiod", "in", accountperiodList));
            // This is a plain text check on the condition JSON, so conditionJson must not be null
            // here. When the condition mentions balance, the balance organization is limited to
            // the same org list.
            if (conditionJson.contains("balance")) {
                filterList.add(new QFilter("balance.org", "in", heSuanOrgIds));
            }
        } else if ("tdm_rd_apportion_pay".equalsIgnoreCase(entryName)) {
            filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
            filterList.add(new QFilter("taxorg", "=", orgId));
            // Both bounds come from DateUtils helpers applied to start and end, so only records
            // whose whole start-to-end span falls inside the period qualify.
            filterList.add(new QFilter("startdate", ">=", DateUtils.getDayFirst(start)));
            filterList.add(new QFilter("enddate", "<=", DateUtils.getLastDateOfDay(end)));
        } else if ("tccit_tax_acce_diff".equalsIgnoreCase(entryName)) {
            filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
            filterList.add(new QFilter("org", "in", heSuanOrgIds));
            // Here a single accountingperiod field has to lie between the two bounds.
            filterList.add(new QFilter("accountingperiod", ">=", DateUtils.getDayFirst(start)));
            filterList.add(new QFilter("accountingperiod", "<=", DateUtils.getDayLast(end)));
        }else if("tdm_rdesd_expense".equalsIgnoreCase(entryName)){
            filterList.add(FilterBuilderUtils.buildFilter(conditionJson, entryName));
            filterList.add(new QFilter("taxorg","=",orgId));
            // This branch is the same as the apportion-pay branch, except that the upper bound
            // comes from getDayLast instead of getLastDateOfDay.
            filterList.add(new QFilter("startdate",">=",DateUtils.getDayFirst(start)));
            filterList.add(new QFilter("enddate","<=",DateUtils.getDayLast(end)));
        }
        return filterList;
    }

    /**
     * Collects, in order, the yft rows for the period when needWxft is set, then the matched
     * wft-to-ftbl pairs. The two mapper lambdas decide each row's layout. A mapper result of null
     * drops that row. The fthz query only gives the project ids and their maps. The early returns
     * after it keep the yft rows already collected.
     */
    public static Collection<Object[]> queryYfDetail(boolean needWxft, boolean showActual, String orgId, Date startDate, Date endDate, String operationStatus,
                                                     Long sbxmId, Long yfxmId, String zclx, Long preCostId, List<Long> childCostId, String type, RdesdWxFtMapInterface rdesdWxFtMapInterface,
                                                     RdesdFtMapInterface rdesdFtMapInterface) {
        // 512 << 10 gives an initial capacity of 524288 rows.
        List<Object[]> resultList = new ArrayList<>(512 << 10);
        // 查询用于尾差调整的其他分摊比例
        Map<Long, List<BigDecimal>> otherFtblForAdjuest = queryOtherFtblForAdjuest(Long.parseLong(orgId), startDate, endDate, operationStatus, "jjkc");
        // 查询未发生分摊
        if (needWxft) {
            // "EDIT", in any case, selects the "_tp" table. Any other status, including null,
            // selects the main table.
            String yftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_yft_tp" : "rdesd_fzzmx_yft";
            // The period must match skssqq and skssqz exactly, not overlap them. Rows whose cost
            // is null or 0 are excluded.
            QFilter yftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                    .and(new QFilter("paytype", "=", zclx))
                    .and(new QFilter("skssqq", "=", startDate))
                    .and(new QFilter("skssqz", "=", endDate))
                    .and(new QFilter("cost", "is not null", null).and(new QFilter("cost", "!=", 0L)))
                    .and(new QFilter("sbxm", "=", sbxmId));
            // Adds the precost or cost restriction for type, together with preCostId and
            // childCostId, to the yft filter.
            setFilter(preCostId, childCostId, type, yftFilter);
            // A null or zero yfxmId means every project is included.
            if (yfxmId != null && yfxmId != 0L) {
                yftFilter.and(new QFilter("yfxmxx", "=", yfxmId));
            }
            // With showActual, rows whose isvalid is explicitly false are dropped. Rows where it
            // is true or null are kept.
            if (showActual) {
                QFilter qFilter = new QFilter("isvalid", "=", true)
                        .or("isvalid", "is null", null);
                yftFilter.and(qFilter);
            }

            // The mapper can read only the fields listed here. Reading any other field from the
            // Row would fail.
            DataSet wxftDetail = QueryServiceHelper.queryDataSet("queryYfDetail", yftTableName, "id,cost,precost,paytype,version,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency", yftFilter.toArray(), null);
            for (Row row : wxftDetail) {
                Object[] cal = rdesdWxFtMapInterface.cal(row);
                if (cal != null) {
                    resultList.add(cal);
                }
            }
            wxftDetail.close();
        }

        // 查询费用化数据
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("paytype", "=", zclx))
                .and(new QFilter("sbxm.id", "=", sbxmId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // Restricts the fthz query by type and cost in the same way as the yft filter, so only
        // projects with data of this type are found.
        setFilter(preCostId, childCostId, type, filter);
        if (yfxmId != null && yfxmId != 0L) {
            filter.and(new QFilter("yfxmxx", "=", yfxmId));
        }
        String ftHzTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_fthz_tp" : "rdesd_fzz_fthz";
        DynamicObjectCollection ftHzDyoList = QueryServiceHelper.query(ftHzTableName, "yfxmxx,paytype,sbxm", filter.toArray());
        // With no fthz rows there are no projects to match, so only the yft rows are returned.
        if (ftHzDyoList.isEmpty()) {
            return resultList;
        }
        // Both maps are keyed by project id. When a project has several fthz rows, the merge
        // function keeps the first row's value.
        Map<Long, String> yfxmIdPayTypeMap = ftHzDyoList.stream().collect(Collectors.toMap(a -> a.getLong("yfxmxx"), b -> b.getString("paytype"), (m, n) -> m));
        Map<Long, Long> yfxmIdSbxmIdMap = ftHzDyoList.stream().collect(Collectors.toMap(a -> a.getLong("yfxmxx"), b -> b.getLong("sbxm"), (m, n) -> m));
        // The distinct project ids feed the "in" condition of the ftbl query below.
        List<Long> yfxmIds = ftHzDyoList.stream().map(m -> m.getLong("yfxmxx")).distinct().collect(Collectors.toList());

        String ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_ftbl_tp" : "rdesd_fzz_ftbl";
        // Pay type is not filtered here; it is checked per pair further down, after falling back
        // to the wft value.
        QFilter filter1 = new QFilter("devproject", "in", yfxmIds)
                .and("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        DynamicObjectCollection ftBlDyos = QueryServiceHelper.query(ftblTableName, "id,groupdime,taxorg,costcenter,personno,personname,sharetype,devproject,shareratio,month,gatherendtime,paytype,ftrule", filter1.toArray());
        // With no ratios nothing can be shared out, so only the yft rows are returned.
        if (CollectionUtils.isEmpty(ftBlDyos)) {
            return resultList;
        }
        logger.info("获取相关分摊比例条数：{}", ftBlDyos.size());
        // 拿到费用化汇总的检索条件进行筛选
        // 组装过滤工时分摊规则的条件
        QFilter dftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // Applies the same type and cost restriction to the wft rows as to the fthz rows.
        setFilter(preCostId, childCostId, type, dftFilter);

        // Only wft rows with withinallocate "1", bkjjkc false and baseproject 0 take part in the
        // sharing.
        dftFilter.and("withinallocate", "=", "1");
        dftFilter.and("bkjjkc", "=", false);
        dftFilter.and("baseproject", "=", 0L);
        String version = "dsyj";
        // An end date formatted as yyyy-MM-dd that ends with "12-31" selects version "hsqj". Any
        // other end date keeps "dsyj".
        if (DateUtils.format(endDate, "yyyy-MM-dd").endsWith("12-31")) {
            version = "hsqj";
        }
        dftFilter.and("version", "=", version);
        // Excludes rows of the opposite pay type. For zclx "cost" that means "capital"; for any
        // other zclx it means "cost".
        QFilter payTypeFilter = new QFilter("paytype", "!=", "cost".equalsIgnoreCase(zclx) ? "capital" : "cost");
        dftFilter.and(payTypeFilter);
        String dftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_wft_tp" : "rdesd_fzzmx_wft";
        DataSet dftDyos = QueryServiceHelper.queryDataSet("queryYfDetail", dftTableName, "id,precost,cost,paytype,taxorg,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,month,ftrule", dftFilter.toArray(), null);
        // The DataSet is closed before the early return, just as it is after the loop.
        if (dftDyos.isEmpty()) {
            dftDyos.close();
            return resultList;
        }
        // Every wft row is compared with every ftbl row. The work therefore grows with the product
        // of the two row counts.
        for (Row dftDyo : dftDyos) {
            String monthByWft = dftDyo.getString("month");
            String dftFtRuleId = dftDyo.getString("ftrule");// 无分摊规则
            // An empty or null rule string gives an empty set. Such a row can never match, because
            // the check below skips it.
            HashSet<String> dftFtRuleIdSet = StringUtils.isEmpty(dftFtRuleId) ? new HashSet<>()
                    : new HashSet<>(Arrays.asList(dftFtRuleId.split("#")));
            String dftPayType = dftDyo.getString("paytype");
            for (DynamicObject ftBlDyo : ftBlDyos) {
                String monthByFtbl = ftBlDyo.getString("month");
                // equalsIgnoreCase treats two null months as equal, so such rows still go on to
                // the rule check.
                if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                    continue;
                }
                String ftRuleId = ftBlDyo.getString("ftrule");// 分摊比例表分摊规则

                // 如果两个工时分摊规则任意一个为空证明没有关联成功
                if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
                    continue;
                }
                // Removing "" means an empty token left by a leading or doubled "#" never counts
                // as a shared rule. For example, wft "#11#12" and ftbl "12#13" still match on
                // "12".
                HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
                ftblRuleIdSet.remove("");
                // 判断的方式 费用化需要拆分之后和分摊比例校验
                if (Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet)) {
                    continue;
                }
                // groupdime picks the field that defines the grouping, and both rows must hold the
                // same value in it. StringUtils.equals treats two nulls as equal.
                String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
                String groupValueByFtbl = ftBlDyo.getString(groupKey);
                String groupValueByWft = dftDyo.getString(groupKey);
                if (!StringUtils.equals(groupValueByFtbl, groupValueByWft)) {
                    continue;
                }
                // The wft pay type wins. The ftbl pay type is used only when the wft value is
                // empty, and the result must equal zclx, ignoring case.
                String paytype = StringUtils.isEmpty(dftPayType) ? ftBlDyo.getString("paytype") : dftPayType;
                if (!zclx.equalsIgnoreCase(paytype)) {
                    continue;
                }
                // 从分摊比例表中过滤数据
                if (showActual) {
                    // 勾选了基于分摊期间，从工作量分摊费用表获取月份，只获取分摊期间的工作量分摊费用数据，若该工作量分摊费用的月份不在费用化汇总工时分摊规则中不允许获取费用化汇总数据。举例：1月费用化分摊规则中有张三，那么2月不能分摊到张三
                    int gatherEndTime = ftBlDyo.getInt("gatherendtime");
                    if (gatherEndTime != 0) {
                        int month = ftBlDyo.getInt("month");
                        if (gatherEndTime < month) {
                            continue;
                        }
                    }
                }
                // Every pair that passed all five checks goes to the mapper together with the two
                // fthz maps and the remainder map.
                Object[] obj = rdesdFtMapInterface.cal(dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap, otherFtblForAdjuest);
                if (obj != null) {
                    resultList.add(obj);
                }
            }
        }
        dftDyos.close();
        return resultList;
    }

    /**
     * 设置ftfitler,此过滤器为费用化汇总和分摊比例过滤
     */
    public static void setFilter(Long preCostId, List<Long> costIds, String type, QFilter filter) {
        // 按类型限定前置费用或费用科目，无对应时前置费用为0
        if (StringUtils.isNotEmpty(type)) {
            // A type found in FzzConst.filedIDMap restricts precost. Two types have fixed cost ids
            // instead. Any other non-empty type requires a precost of 0. A null or empty type adds
            // nothing.
            Long preCostIdByType = FzzConst.filedIDMap.get(type);
            if (preCostIdByType != null) {
                filter.and(new QFilter("precost", "=", preCostIdByType));
            } else if ("wtjwjg".equalsIgnoreCase(type)) {
                filter.and(new QFilter("cost", "=", 1479593612013528064L));
            } else if ("jnjg".equalsIgnoreCase(type)) {
                filter.and(new QFilter("cost", "=", 1479593847993459712L));
            } else {
                filter.and(new QFilter("precost", "=", 0L));
            }
        }
        // These conditions are added on top of the type condition, not in place of it. A preCostId
        // that differs from the one chosen by type therefore leaves no rows.
        if (preCostId != null) {
            filter.and(new QFilter("precost", "=", preCostId));
        }
        // A null or empty costIds list adds no cost restriction.
        if (CollectionUtils.isNotEmpty(costIds)) {
            filter.and(new QFilter("cost", "in", costIds));
        }
    }


    /**
     * Runs queryYfDetail once per YF_TYPE_LIST entry. Each run includes the yft rows and has no
     * project, precost or child-cost restriction. The rows of all types are concatenated.
     */
    public static List<Object[]> queryYfData(Long orgId, Date startDate, Date endDate, Long sbxm, String zclx, String operationStatus, boolean showActual) {
        // 1 << 13 gives an initial capacity of 8192 rows.
        List<Object[]> resultList = new ArrayList<>(1 << 13);
        // Formats the voucher date as yyyy-MM-dd and leaves the column layout to
        // getRowFromWxftOrYft, so yft rows and shared rows have the same shape.
        RdesdWxFtMapInterface rdesdWxFtMapInterface = wxftDyo -> {
            String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = wxftDyo.getString("vouchercode");
            String vouchertype = wxftDyo.getString("vouchertype");
            String voucherremark = wxftDyo.getString("voucherremark");
            BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
            long cost = wxftDyo.getLong("cost");
            long precost = wxftDyo.getLong("precost");
            return getRowFromWxftOrYft(voucherdate, vouchercode, vouchertype, voucherremark, balancelocalcurrency, cost, precost);
        };

        // Computes this ratio's share of the wft balance, rounded to 2 places half-up. The row
        // that has an entry in the remainder map gets the balance minus the rounded shares of the
        // others instead. That makes the group add up exactly. For example, a balance of 100.00
        // and ratios 0.5, 0.3 and 0.2 give 50.00, 30.00 and 20.00.
        RdesdFtMapInterface rdesdFtMapInterface = (dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap, otherFtblForAdjust) -> {
            BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
            long precost = dftDyo.getLong("precost");
            long cost = dftDyo.getLong("cost");
            String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = dftDyo.getString("vouchercode");
            String vouchertype = dftDyo.getString("vouchertype");
            String voucherremark = dftDyo.getString("voucherremark");
            List<BigDecimal> otherRatios = otherFtblForAdjust.get(ftBlDyo.getLong("id"));
            BigDecimal balancelocalcurrency;
            if (CollectionUtils.isEmpty(otherRatios)) {
                // A null balance gives a null amount in every amount column except the ones that
                // stay zero.
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
            } else {
                // Example: a balance of 100.00 with other ratios 0.3333 and 0.3333 gives 33.33 +
                // 33.33 = 66.66. This row then gets 33.34 rather than its own rounded 33.33.
                BigDecimal otherFtSum = otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency").subtract(otherFtSum);
            }
            // 从费用化汇总中获取到sbxmId
            long devproject = ftBlDyo.getLong("devproject");
            Long sbxmId = yfxmIdSbxmIdMap.get(devproject);
            // A project that no fthz row returned has no sbxm, so the pair is dropped.
            if (sbxmId == null) {
                return null;
            }
            // getAmountFiled picks one amount column from precost and cost. That column gets the
            // amount and the other seven get zero.
            String filed = FzzEditUtils.getAmountFiled(precost, cost);
            BigDecimal ryrg = "ryrg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjtr = "zjtr".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjfy = "zjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wxzctx = "wxzctx".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal xcpsjf = "xcpsjf".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal qt = "qt".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal jnjg = "jnjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjwjg = "wtjwjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            // There are 14 columns: date, type, code, remark, the amount twice, then the eight
            // columns in YF_TYPE_LIST order.
            return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                    balancelocalcurrency, ryrg, zjtr, zjfy, wxzctx, xcpsjf, qt, jnjg, wtjwjg};
        };
        for (String type : YF_TYPE_LIST) {
            // The null arguments mean no project, precost or child-cost restriction. Only the type
            // selects the data.
            Collection<Object[]> queryDetail = queryYfDetail(true, showActual, String.valueOf(orgId), startDate, endDate, operationStatus, sbxm, null, zclx, null, null, type, rdesdWxFtMapInterface, rdesdFtMapInterface);
            resultList.addAll(queryDetail);
        }
        return resultList;
    }


    /**
     * Builds a yf row with the same 14-column layout as the shared rows. If getAmountFiled returns
     * a name that is none of the eight, all eight columns are zero, but the amount still fills the
     * fifth and sixth columns.
     */
    public static Object[] getRowFromWxftOrYft(String voucherdate, String vouchercode, String vouchertype, String voucherremark, BigDecimal balancelocalcurrency, long cost, long precost) {
        String filed = FzzEditUtils.getAmountFiled(precost, cost);
        BigDecimal ryrg = "ryrg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        BigDecimal zjtr = "zjtr".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        BigDecimal zjfy = "zjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        BigDecimal wxzctx = "wxzctx".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        BigDecimal xcpsjf = "xcpsjf".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        BigDecimal qt = "qt".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        BigDecimal jnjg = "jnjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        BigDecimal wtjwjg = "wtjwjg".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
        return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                balancelocalcurrency, ryrg, zjtr, zjfy, wxzctx, xcpsjf, qt, jnjg, wtjwjg};
    }


    /**
     * Follows the same steps as queryYfDetail on the "gx" tables, with these differences. The only
     * cost restriction is costId, used in place of setFilter. There is no pay type condition and
     * no version condition. The mapper gets null for the pay type map.
     */
    public static Collection<Object[]> queryGxDetail(boolean needWxFt, boolean showActual, String orgId, Date startDate, Date endDate, String operationStatus, Long sbxmId
            , Long yfxmId, Long costId, RdesdWxFtMapInterface rdesdWxFtMapInterface, RdesdFtMapInterface rdesdFtMapInterface) {
        // 2 << 11 gives an initial capacity of 4096 rows.
        List<Object[]> resultList = new ArrayList<>(2 << 11);
        // 查询用于尾差调整的其他分摊比例
        Map<Long, List<BigDecimal>> otherFtblForAdjuest = queryOtherFtblForAdjuest(Long.parseLong(orgId), startDate, endDate, operationStatus, "gqrd");

        // 查询未发生分摊
        if (needWxFt) {
            String yftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_gx_yft_tp" : "rdesd_fzzmx_gx_yft";
            QFilter yftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                    .and(new QFilter("skssqq", "=", startDate))
                    .and(new QFilter("skssqz", "=", endDate))
                    .and(new QFilter("cost", "is not null", null).and(new QFilter("cost", "!=", 0L)))
                    .and(new QFilter("sbxm", "=", sbxmId));
            // A null costId leaves every cost, other than null and 0, in the yft rows.
            if (costId != null) {
                yftFilter.and(new QFilter("cost", "=", costId));
            }
            if (yfxmId != null && yfxmId != 0L) {
                yftFilter.and(new QFilter("yfxmxx", "=", yfxmId));
            }
            if (showActual) {
                QFilter qFilter = new QFilter("isvalid", "=", true)
                        .or("isvalid", "is null", null);
                yftFilter.and(qFilter);
            }
            // These fields have no precost or paytype, so the gx mapper reads only cost, sbxm and
            // the voucher fields.
            DataSet wxftDetail = QueryServiceHelper.queryDataSet("queryGxWxFtDetail", yftTableName, "id,cost,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency", yftFilter.toArray(), null);
            for (Row row : wxftDetail) {
                Object[] cal = rdesdWxFtMapInterface.cal(row);
                if (cal != null) {
                    resultList.add(cal);
                }
            }
            wxftDetail.close();
        }

        // 查询费用化数据
        String ftHzTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_fthz_tp" : "rdesd_fzz_gx_fthz";
        QFilter filter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("sbxm.id", "=", sbxmId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // The same costId restriction is applied to the fthz, yft and wft queries, so all three
        // sets refer to one cost.
        if (costId != null) {
            filter.and(new QFilter("cost", "=", costId));
        }
        if (yfxmId != null && yfxmId != 0L) {
            filter.and(new QFilter("yfxmxx", "=", yfxmId));
        }
        DynamicObjectCollection ftHzDyoList = QueryServiceHelper.query(ftHzTableName, "yfxmxx,sbxm", filter.toArray());
        // With no fthz rows, only the yft rows are returned.
        if (ftHzDyoList.isEmpty()) {
            return resultList;
        }
        // Duplicate project ids keep the first row's sbxm. Only this map is built, because the gx
        // tables have no pay type here.
        Map<Long, Long> yfxmIdSbxmIdMap = ftHzDyoList.stream().collect(Collectors.toMap(a -> a.getLong("yfxmxx"), b -> b.getLong("sbxm"), (m, n) -> m));
        List<Long> yfxmIds = ftHzDyoList.stream().map(m -> m.getLong("yfxmxx")).distinct().collect(Collectors.toList());

        String ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_ftbl_tp" : "rdesd_fzz_gx_ftbl";
        QFilter filter1 = new QFilter("devproject", "in", yfxmIds)
                .and("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // The ftbl selection has no paytype field, so no pay type check follows in the matching
        // loop.
        DynamicObjectCollection ftBlDyos = QueryServiceHelper.query(ftblTableName, "id,groupdime,taxorg,costcenter,personno,personname,sharetype,devproject,shareratio,month,gatherendtime,ftrule", filter1.toArray());
        if (CollectionUtils.isEmpty(ftBlDyos)) {
            return resultList;
        }

        // 拿到费用化汇总的检索条件进行筛选
        // 组装过滤工时分摊规则的条件
        QFilter dftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        if (costId != null) {
            dftFilter.and(new QFilter("cost", "=", costId));
        }
        // The same allocation flags as in queryYfDetail decide which wft rows are shared out.
        dftFilter.and("withinallocate", "=", "1");
        dftFilter.and("bkjjkc", "=", false);
        dftFilter.and("baseproject", "=", 0L);
        String dftTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzzmx_gx_wft_tp" : "rdesd_fzzmx_gx_wft";
        DataSet dftDyos = QueryServiceHelper.queryDataSet("queryGxDftDetail", dftTableName, "id,cost,taxorg,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,month,ftrule", dftFilter.toArray(), null);
        // The DataSet is closed before returning early.
        if (dftDyos.isEmpty()) {
            dftDyos.close();
            return resultList;
        }
        // The matching is the same as in queryYfDetail: month, shared rule id, grouping value,
        // then the gatherendtime limit under showActual.
        for (Row dftDyo : dftDyos) {
            String monthByWft = dftDyo.getString("month");
            String dftFtRuleId = dftDyo.getString("ftrule");// 无分摊规则
            HashSet<String> dftFtRuleIdSet = StringUtils.isEmpty(dftFtRuleId) ? new HashSet<>()
                    : new HashSet<>(Arrays.asList(dftFtRuleId.split("#")));
            for (DynamicObject ftBlDyo : ftBlDyos) {
                String monthByFtbl = ftBlDyo.getString("month");
                if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                    continue;
                }
                String ftRuleId = ftBlDyo.getString("ftrule");// 分摊比例表分摊规则

                // 如果两个工时分摊规则任意一个为空证明没有关联成功
                if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
                    continue;
                }
                HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
                ftblRuleIdSet.remove("");
                // 判断的方式 费用化需要拆分之后和分摊比例校验
                if (Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet)) {
                    continue;
                }
                String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
                String groupValueByFtbl = ftBlDyo.getString(groupKey);
                String groupValueByWft = dftDyo.getString(groupKey);
                if (!StringUtils.equals(groupValueByFtbl, groupValueByWft)) {
                    continue;
                }
                // 从分摊比例表中过滤数据
                if (showActual) {
                    // 勾选了基于分摊期间，从工作量分摊费用表获取月份，只获取分摊期间的工作量分摊费用数据，若该工作量分摊费用的月份不在费用化汇总工时分摊规则中不允许获取费用化汇总数据。举例：1月费用化分摊规则中有张三，那么2月不能分摊到张三
                    int gatherEndTime = ftBlDyo.getInt("gatherendtime");
                    if (gatherEndTime != 0) {
                        int month = ftBlDyo.getInt("month");
                        if (gatherEndTime < month) {
                            continue;
                        }
                    }
                }

                // The pay type map is passed as null, so any mapper given to this method must not
                // use it.
                Object[] obj = rdesdFtMapInterface.cal(dftDyo, ftBlDyo, null, yfxmIdSbxmIdMap, otherFtblForAdjuest);
                if (obj != null) {
                    resultList.add(obj);
                }
            }
        }
        dftDyos.close();
        return resultList;
    }

    /**
     * Runs queryGxDetail once per GX_TYPE_LIST entry, each with the cost id found for that type
     * and with yft rows included, then concatenates the results.
     */
    public static List<Object[]> queryGxData(Long orgId, Date startDate, Date endDate, Long sbxm, String operationStatus, boolean showActual) {
        List<Object[]> resultList = new ArrayList<>(1 << 13);
        //未发生分摊取值
        RdesdWxFtMapInterface rdesdWxFtMapInterface = wxftDyo -> {
            long cost = wxftDyo.getLong("cost");
            String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = wxftDyo.getString("vouchercode");
            String vouchertype = wxftDyo.getString("vouchertype");
            String voucherremark = wxftDyo.getString("voucherremark");
            BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
            long sbxmId = wxftDyo.getLong("sbxm");
            // A yft row with sbxm 0 gives no row.
            if (sbxmId == 0) {
                return null;
            }
            // The cost id picks the one amount column by name. A cost not in costIdmap leaves all
            // nine columns zero.
            String filed = GxFzzEditUtils.costIdmap.get(cost);
            BigDecimal ryrgfy = "ryrgfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjtrfy = "zjtrfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjfyycqdtfy = "zjfyycqdtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wxzctxfy = "wxzctxfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal sjfy = "sjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zbtsfyysyfy = "zbtsfyysyfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal qtfy = "qtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjnwbyjkffy = "wtjnwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjwwbyjkffy = "wtjwwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            // There are 14 columns: date, type, code, remark, the amount once, then the nine
            // columns in GX_TYPE_LIST order. Unlike the yf layout, the amount is not repeated.
            return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                    ryrgfy, zjtrfy, zjfyycqdtfy, wxzctxfy, sjfy, zbtsfyysyfy, qtfy, wtjnwbyjkffy, wtjwwbyjkffy};
        };

        // Uses the same rounding and remainder rule as the yf mapper: a plain rounded share, or
        // the balance minus the other rounded shares for the largest ratio.
        RdesdFtMapInterface rdesdFtMapInterface = (dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap, otherFtblForAdjuest) -> {
            BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
            long cost = dftDyo.getLong("cost");
            String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = dftDyo.getString("vouchercode");
            String vouchertype = dftDyo.getString("vouchertype");
            String voucherremark = dftDyo.getString("voucherremark");
            List<BigDecimal> otherRatios = otherFtblForAdjuest.get(ftBlDyo.getLong("id"));
            BigDecimal balancelocalcurrency;
            if (CollectionUtils.isEmpty(otherRatios)) {
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
            } else {
                BigDecimal otherFtSum = otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency").subtract(otherFtSum);
            }
            // 从费用化汇总中获取到sbxmId
            long devproject = ftBlDyo.getLong("devproject");
            // Pairs whose project has no fthz row are dropped.
            Long sbxmId = yfxmIdSbxmIdMap.get(devproject);
            if (sbxmId == null) {
                return null;
            }
            String filed = GxFzzEditUtils.costIdmap.get(cost);
            BigDecimal ryrgfy = "ryrgfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjtrfy = "zjtrfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zjfyycqdtfy = "zjfyycqdtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wxzctxfy = "wxzctxfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal sjfy = "sjfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal zbtsfyysyfy = "zbtsfyysyfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal qtfy = "qtfy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjnwbyjkffy = "wtjnwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            BigDecimal wtjwwbyjkffy = "wtjwwbyjkffy".equals(filed) ? balancelocalcurrency : BigDecimal.ZERO;
            return new Object[]{voucherdate, vouchertype, vouchercode, voucherremark, balancelocalcurrency,
                    ryrgfy, zjtrfy, zjfyycqdtfy, wxzctxfy, sjfy, zbtsfyysyfy, qtfy, wtjnwbyjkffy, wtjwwbyjkffy};
        };

        Map<Long, String> costIdmap = GxFzzEditUtils.costIdmap;
        // When several cost ids map to one type, the last one found in the loop is used. When none
        // maps, costId stays null and that type's query is not limited by cost.
        for (String type : GX_TYPE_LIST) {
            Long costId = null;
            for (Map.Entry<Long, String> entry : costIdmap.entrySet()) {
                if (type.equalsIgnoreCase(entry.getValue())) {
                    costId = entry.getKey();
                }
            }
            Collection<Object[]> queryDetail = queryGxDetail(true, showActual, String.valueOf(orgId), startDate, endDate, operationStatus, sbxm, null, costId, rdesdWxFtMapInterface, rdesdFtMapInterface);
            resultList.addAll(queryDetail);
        }
        return resultList;
    }

    /**
     * 按分摊维度分组，取每组比例最大的分摊比例记录，返回其id与组内其余分摊比例的映射
     *
     * @param orgId           纳税主体id
     * @param startDate       开始时间
     * @param endDate         结束时间
     * @param operationStatus 编辑或者查看
     * @param sbxmPurpose     申报项目用途
     */
    public static Map<Long, List<BigDecimal>> queryOtherFtblForAdjuest(Long orgId, Date startDate, Date endDate, String operationStatus, String sbxmPurpose) {
        // Only the record with the largest ratio in each group gets an entry. Records without an
        // entry fall back to plain rounding in the mappers.
        Map<Long, List<BigDecimal>> map = new HashMap<>(8);
        // Any purpose other than "gqrd" or "jjkc" leaves the table name null.
        String ftblTableName = null;
        if ("gqrd".equalsIgnoreCase(sbxmPurpose)) {
            ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_gx_ftbl_tp" : "rdesd_fzz_gx_ftbl";
        } else if ("jjkc".equalsIgnoreCase(sbxmPurpose)) {
            ftblTableName = "EDIT".equalsIgnoreCase(operationStatus) ? "rdesd_fzz_ftbl_tp" : "rdesd_fzz_ftbl";
        }
        QFilter filter1 = new QFilter("taxorg", "=", orgId)
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // Sorting by project id fixes the encounter order that decides ties below.
        DynamicObjectCollection ftBlDyos = QueryServiceHelper.query(ftblTableName, "id,groupdime,taxorg,costcenter,personno,personname,sharetype,devproject,shareratio,month,gatherendtime,ftrule", filter1.toArray(), "devproject.id asc");
        // Groups the ratios by month, share type, grouping dimension and grouping value, using
        // getFtKey.
        Set<String> keys = ftBlDyos.stream().map(FzzQueryUtils::getFtKey).collect(Collectors.toSet());
        for (String key : keys) {
            // Each key scans the whole list again. The key came from this list, so the group
            // always has at least one record.
            List<DynamicObject> sameKeyFtBlDyos = ftBlDyos.stream().filter(m -> key.equals(getFtKey(m))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(sameKeyFtBlDyos)) {
                continue;
            }
            // For equal ratios, Stream.max keeps the first record met, which is the one with the
            // lowest project id because of the sort.
            DynamicObject dyo = sameKeyFtBlDyos.stream().max(Comparator.comparing(o1 -> o1.getBigDecimal("shareratio"))).get();
            long id = dyo.getLong("id");
            // Ratios 0.5, 0.3 and 0.2 on records A, B and C give A mapped to [0.3, 0.2].
            List<BigDecimal> otherRatioList = sameKeyFtBlDyos.stream().filter(m -> m.getLong("id") != id).map(m -> m.getBigDecimal("shareratio")).collect(Collectors.toList());
            map.put(id, otherRatioList);
        }
        return map;
    }

    /**
     * Joins month, sharetype, groupdime and the value of the field named by groupdime with "#"
     * between them. String.concat throws on null, so all four values must be present.
     */
    public static String getFtKey(DynamicObject m) {
        return m.getString("month").concat("#").concat(m.getString("sharetype")).concat("#").concat(m.getString("groupdime")).concat("#").concat(m.getString(GroupdimeMapEnum.getEnumByGroupDime(m.getString("groupdime"))));
    }

    /**
     * Reads imported yft rows from periods that start before startDate, always from the main
     * table, with no operationStatus switch. A null yfxmId or sbxmId adds no condition, but a zero
     * yfxmId is filtered on as given.
     */
    public static DynamicObjectCollection queryInitYft(String orgId, Date startDate, Long sbxmId, Long yfxmId, Long preCostId, List<Long> childCostIds, String type) {
        QFilter hisYftFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
                .and("skssqq", "<", startDate)
                .and("datasource", "=", "import");
        if (yfxmId != null) {
            hisYftFilter.and("yfxmxx", "=", yfxmId);
        }
        if (sbxmId != null) {
            hisYftFilter.and("sbxm", "=", sbxmId);
        }
        // Applies the same type, precost and cost restriction as the detail queries.
        setFilter(preCostId, childCostIds, type, hisYftFilter);
        return QueryServiceHelper.query("rdesd_fzzmx_yft", "id,skssqq,skssqz,cost,precost,paytype,version,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency", hisYftFilter.toArray(), null);
    }

}
