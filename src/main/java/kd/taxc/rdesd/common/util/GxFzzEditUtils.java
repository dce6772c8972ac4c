/*
 * Rebuilds the high-tech draft ledger for one organization and period in two replace-all passes.
 * The first pass copies pending draft detail rows that have a project and a cost type and are not
 * marked non-deductible into the draft apportioned detail table. The second pass sums those
 * copies, plus the non-zero draft apportionment summary amounts, per declaration project into the
 * nine cost columns of the draft in-progress summary. Both passes delete the period's existing
 * rows first, and costIdmap decides which cost types count at all.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 高新辅助账编辑工具
 */
public class GxFzzEditUtils {

    private static final Log logger = LogFactory.getLog(GxFzzEditUtils.class);

    /**
     * 费用类型（rdesd_cost_type）id → 高新辅助账栏次，每个栏次对应一个费用类型
     */
    public static final Map<Long, String> costIdmap;

    static {
        // The nine ids map one-to-one to the nine columns written on each summary row. A cost id
        // outside this map is left out of the totals.
        Map<Long, String> map = new HashMap<>(16);
        // 人员人工费用
        map.put(1480296071733739520L, "ryrgfy");
        // 直接投入费用
        map.put(1480296290374419456L, "zjtrfy");
        // 折旧费用与长期待摊费用
        map.put(1480296477893362688L, "zjfyycqdtfy");
        // 无形资产摊销费用
        map.put(1480296688241903616L, "wxzctxfy");
        // 设计费用
        map.put(1480296874628385792L, "sjfy");
        // 装备调试费用与试验费用
        map.put(1480297063690831872L, "zbtsfyysyfy");
        // 其他费用
        map.put(1480297257979382784L, "qtfy");
        // 委托境内外部机构或个人进行研究开发活动所发生的费用
        map.put(1480297449315140608L, "wtjnwbyjkffy");
        // 委托境外机构或个人进行研究开发活动所发生的费用
        map.put(1480297636754393088L, "wtjwwbyjkffy");
        costIdmap = Collections.unmodifiableMap(map);
    }

    /**
     * 重新计算高新草稿辅助账：先由草稿未分摊明细重建草稿已分摊明细，再按申报项目汇总草稿已分摊明细与草稿分摊汇总，
     * 生成草稿在途汇总（rdesd_fzz_gx_zc_tp），费用类型按 costIdmap 归入栏次
     *
     * @param orgId     纳税主体id
     * @param startDate 所属期起
     * @param endDate   所属期止
     */
    public static void calAndSaveGxTpFzz(String orgId, Date startDate, Date endDate) {
        long time = System.currentTimeMillis();
        // orgId must be numeric text. Otherwise parseLong throws before anything is deleted or
        // saved.
        Long org = Long.parseLong(orgId);
        // This pass must run first, because the summary pass sums the returned in-memory list
        // instead of querying the rows just saved.
        List<DynamicObject> yftList = saveGxYftTpFromWftTp(org, startDate, endDate);
        calAndSaveGxZcTp(org, startDate, endDate, yftList);
        logger.info("生成高新草稿辅助账耗时:{}", System.currentTimeMillis() - time);
    }

    /**
     * All deletes and queries share this filter, so the period dates must equal the stored bounds
     * exactly for rows to be replaced or read.
     */
    private static QFilter periodFilter(Long orgId, Date startDate, Date endDate) {
        return new QFilter("taxorg", "=", orgId)
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
    }

    /**
     * 删除草稿已分摊明细，由草稿未分摊明细中已归属研发项目、且未标记不可加计的行重新生成
     */
    private static List<DynamicObject> saveGxYftTpFromWftTp(Long orgId, Date startDate, Date endDate) {
        // Deleting first makes a rerun replace the period's copies instead of adding duplicates.
        DeleteServiceHelper.delete("rdesd_fzzmx_gx_yft_tp", new QFilter[]{periodFilter(orgId, startDate, endDate)});
        // A project or cost stored as 0 is excluded just like a missing one.
        QFilter wftFilter = periodFilter(orgId, startDate, endDate)
                .and(new QFilter("bkjjkc", "=", false))
                .and(new QFilter("yfxmxx", "is not null", null).and(new QFilter("yfxmxx", "!=", 0L)))
                .and(new QFilter("cost", "is not null", null).and(new QFilter("cost", "!=", 0L)));
        String fields = "number,org,taxorg,cost,sbxm,yfxmxx,baseproject,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,"
                + "debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance";
        // Ordering by id keeps the copies, and the later summing, in source order.
        DynamicObjectCollection wftList = QueryServiceHelper.query("rdesd_fzzmx_gx_wft_tp", fields, new QFilter[]{wftFilter}, "id asc");
        List<DynamicObject> yftList = new ArrayList<>(wftList.size());
        for (DynamicObject wft : wftList) {
            DynamicObject yft = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_yft_tp"));
            yft.set("id", DBUtils.getLongId("rdesd_fzzmx_gx_yft"));
            // Fields are copied by name, so the target entity must define every name in fields.
            for (String field : fields.split(",")) {
                yft.set(field, wft.get(field));
            }
            yft.set("isvalid", true);
            // The period bounds are set from the arguments because they are not in the copied
            // field list.
            yft.set("skssqq", startDate);
            yft.set("skssqz", endDate);
            yftList.add(yft);
        }
        if (!yftList.isEmpty()) {
            SaveServiceHelper.save(yftList.toArray(new DynamicObject[0]));
        }
        logger.info("保存高新草稿已分摊数据条数：{}", yftList.size());
        return yftList;
    }

    /**
     * 按申报项目汇总草稿已分摊明细金额与草稿分摊汇总中非零的分摊金额，替换所属期的草稿在途汇总
     */
    private static void calAndSaveGxZcTp(Long orgId, Date startDate, Date endDate, List<DynamicObject> yftList) {
        // The delete runs even when nothing is aggregated, so a period with no amounts ends up
        // with no summary rows.
        DeleteServiceHelper.delete("rdesd_fzz_gx_zc_tp", new QFilter[]{periodFilter(orgId, startDate, endDate)});
        // 申报项目id → 栏次 → 金额
        Map<Long, Map<String, BigDecimal>> amountMap = new LinkedHashMap<>(16);
        // Detail amounts go in first, so the LinkedHashMap lists projects in the order their first
        // detail row appeared, followed by projects found only in the summary.
        for (DynamicObject yft : yftList) {
            addAmount(amountMap, yft.getLong("sbxm"), yft.getLong("cost"), yft.getBigDecimal("balancelocalcurrency"));
        }
        // Zero apportioned amounts are filtered out by the query. Example: a detail balance of 100
        // and a summary amount of 20 for the same project and cost type sum to 120 in that column.
        DynamicObjectCollection fthzList = QueryServiceHelper.query("rdesd_fzz_gx_fthz_tp", "sbxm,cost,ftamount",
                new QFilter[]{periodFilter(orgId, startDate, endDate), new QFilter("ftamount", "!=", BigDecimal.ZERO)});
        for (DynamicObject fthz : fthzList) {
            addAmount(amountMap, fthz.getLong("sbxm"), fthz.getLong("cost"), fthz.getBigDecimal("ftamount"));
        }
        if (amountMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection sbxmList = QueryServiceHelper.query("rdesd_sbxmxx", "id,end",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(amountMap.keySet()))});
        // A project id not found in rdesd_sbxmxx gets no entry here and is therefore marked
        // unfinished.
        Map<Long, Date> sbxmEndMap = new HashMap<>(16);
        for (DynamicObject sbxm : sbxmList) {
            sbxmEndMap.put(sbxm.getLong("id"), sbxm.getDate("end"));
        }
        List<DynamicObject> zcList = new ArrayList<>(amountMap.size());
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : amountMap.entrySet()) {
            DynamicObject zc = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_gx_zc_tp"));
            zc.set("id", DBUtils.getLongId("rdesd_fzz_gx_zc"));
            zc.set("taxorg", orgId);
            zc.set("skssqq", startDate);
            zc.set("skssqz", endDate);
            zc.set("sbxm", entry.getKey());
            // 项目结束日期不晚于所属期止为已完成，无结束日期视为未完成
            Date end = sbxmEndMap.get(entry.getKey());
            // Only the project end is truncated before the comparison, so a project ending on the
            // last day of the period counts as finished.
            zc.set("wcqk", end != null && DateUtils.trunc(end).compareTo(endDate) <= 0
                    ? ResManager.loadKDString("已完成", "GxFzzEditUtils_0", "taxc-rdesd")
                    : ResManager.loadKDString("未完成", "GxFzzEditUtils_1", "taxc-rdesd"));
            // All nine columns are written, with 0 for cost types the project did not receive.
            for (String field : costIdmap.values()) {
                zc.set(field, entry.getValue().getOrDefault(field, BigDecimal.ZERO));
            }
            zcList.add(zc);
        }
        SaveServiceHelper.save(zcList.toArray(new DynamicObject[0]));
    }

    /**
     * 金额计入申报项目的费用栏次；无申报项目、费用类型不在栏次映射中或金额为空时不计入
     */
    private static void addAmount(Map<Long, Map<String, BigDecimal>> amountMap, long sbxmId, long costId, BigDecimal amount) {
        // A cost id outside costIdmap, including 0, finds no column.
        String field = costIdmap.get(costId);
        if (sbxmId == 0L || field == null || amount == null) {
            return;
        }
        // merge adds into an existing total, so repeated rows for one project and column
        // accumulate.
        amountMap.computeIfAbsent(sbxmId, k -> new HashMap<>(16)).merge(field, amount, BigDecimal::add);
    }
}
