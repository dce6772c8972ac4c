/*
 * Supplies the jjkc variant of the apportionment. It gives the entity names for the summary, the
 * draft summary and the pending detail, queries the ratios for one organization and period, and
 * splits each pair of a pending detail row and a ratio row into a keyed amount. calFtAmount and
 * costOf are static helpers that the high-tech subclass reuses. getFtblTpEntityName and
 * getFtblFields are the hooks that subclass overrides so it reads its own ratio table without
 * paytype.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 加计扣除辅助账费用分摊：按调整态分摊比例表（rdesd_fzz_ftbl_tp）将待分摊明细（rdesd_fzzmx_wft_tp）
 * 分摊到研发项目，生成分摊汇总（rdesd_fzz_fthz_tp）
 */
public class FzzCostApportionBusiness extends AbstractCostApportionBusiness {

    /**
     * 分摊比例查询字段
     */
    protected static final String FTBL_FIELDS = "id,groupdime,taxorg,costcenter,personno,personname,sharetype,devproject,"
            + "shareratio,month,gatherendtime,ftrule";

    @Override
    public String getFtHzEntityName() {
        return "rdesd_fzz_fthz";
    }

    @Override
    public String getFtHzTpEntityName() {
        return "rdesd_fzz_fthz_tp";
    }

    @Override
    public String getWftTpEntityName() {
        return "rdesd_fzzmx_wft_tp";
    }

    @Override
    public String getSbXmPurpose() {
        return "jjkc";
    }

    /**
     * 分摊比例表（调整态）
     */
    protected String getFtblTpEntityName() {
        return "rdesd_fzz_ftbl_tp";
    }

    /**
     * 分摊比例查询字段
     */
    protected String getFtblFields() {
        return FTBL_FIELDS + ",paytype";
    }

    @Override
    public DataSet queryApportionRatio(Long orgId, Date startDate, Date endDate) {
        // The period is matched by exact equality on both bounds, so ratios saved with a different
        // start or end date are not picked up.
        QFilter filter = new QFilter("taxorg", "=", orgId)
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        // 与尾差调整（FzzQueryUtils.queryOtherFtblForAdjuest）同序：按研发项目升序
        return QueryServiceHelper.queryDataSet(getClass().getName() + System.currentTimeMillis(), getFtblTpEntityName(),
                getFtblFields(), new QFilter[]{filter}, "devproject.id asc");
    }

    /**
     * 分组key：研发项目#费用类型#资本化/费用化；待分摊明细无支出类型时取分摊比例的支出类型，都没有则不分摊
     */
    @Override
    public Triple<String, BigDecimal, BigDecimal> createFtDetail(Row wftRow, Row ftblRow, Map<Long, List<BigDecimal>> otherFtbl) {
        BigDecimal amount = calFtAmount(wftRow, ftblRow, otherFtbl);
        if (amount == null) {
            return null;
        }
        // The detail row's paytype wins when present. For example, an empty detail paytype and a
        // ratio paytype P give P, while both empty drop the pair even though an amount was
        // computed.
        String paytype = StringUtils.isEmpty(wftRow.getString("paytype")) ? ftblRow.getString("paytype") : wftRow.getString("paytype");
        if (StringUtils.isEmpty(paytype)) {
            return null;
        }
        // Example: project 7, a detail row without cost and paytype P give the key "7#0#P", and
        // both Triple values carry the same amount.
        String key = ftblRow.getLong("devproject") + "#" + costOf(wftRow) + "#" + paytype;
        return Triple.of(key, amount, amount);
    }

    /**
     * 待分摊明细的费用类型id，无则为0
     */
    protected static long costOf(Row wftRow) {
        Long cost = wftRow.getLong("cost");
        return cost == null ? 0L : cost;
    }

    /**
     * 按比例分摊待分摊明细的金额，保留两位小数；同组最大比例的一行以总额减去同组其他比例的分摊额，避免尾差。
     * 无研发项目、无比例或无金额时返回null
     */
    protected static BigDecimal calFtAmount(Row wftRow, Row ftblRow, Map<Long, List<BigDecimal>> otherFtbl) {
        Long devproject = ftblRow.getLong("devproject");
        BigDecimal shareratio = ftblRow.getBigDecimal("shareratio");
        BigDecimal balance = wftRow.getBigDecimal("balancelocalcurrency");
        // A project id of 0 is treated like a missing project.
        if (devproject == null || devproject == 0L || shareratio == null || balance == null) {
            return null;
        }
        // The adjustment list is looked up by this ratio row's id. A null map, or a row with no
        // entry, takes the plain product path.
        List<BigDecimal> otherRatios = otherFtbl == null ? null : otherFtbl.get(ftblRow.getLong("id"));
        if (CollectionUtils.isEmpty(otherRatios)) {
            // Example: ratio 0.3333 and balance 100.00 give 33.33.
            return shareratio.multiply(balance).setScale(2, RoundingMode.HALF_UP);
        }
        // This row's own shareratio is not used here. With balance 100.00 and two other ratios of
        // 0.3333, each other share rounds to 33.33 and their sum is 66.66. This row then takes
        // 33.34, so the three shares add back to exactly 100.00.
        BigDecimal otherSum = otherRatios.stream()
                .map(ratio -> ratio.multiply(balance).setScale(2, RoundingMode.HALF_UP))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return balance.subtract(otherSum);
    }
}
