/*
 * Reuses the jjkc apportionment logic against the high-tech tables. It swaps every entity name,
 * reads ratio rows without paytype, and groups results by project and cost type only.
 */
package kd.taxc.rdesd.business.apportion;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 高新辅助账费用分摊：按调整态分摊比例表（rdesd_fzz_gx_ftbl_tp）将待分摊明细（rdesd_fzzmx_gx_wft_tp）
 * 分摊到研发项目，生成分摊汇总（rdesd_fzz_gx_fthz_tp）
 */
public class GxFzzCostApportionBusiness extends FzzCostApportionBusiness {

    @Override
    public String getFtHzEntityName() {
        return "rdesd_fzz_gx_fthz";
    }

    @Override
    public String getFtHzTpEntityName() {
        return "rdesd_fzz_gx_fthz_tp";
    }

    @Override
    public String getWftTpEntityName() {
        return "rdesd_fzzmx_gx_wft_tp";
    }

    @Override
    public String getSbXmPurpose() {
        // FtBackendTask routes every purpose other than jjkc to this class, not only this value.
        return "gqrd";
    }

    @Override
    protected String getFtblTpEntityName() {
        return "rdesd_fzz_gx_ftbl_tp";
    }

    @Override
    protected String getFtblFields() {
        return FTBL_FIELDS;
    }

    /**
     * 分组key：研发项目#费用类型
     */
    @Override
    public Triple<String, BigDecimal, BigDecimal> createFtDetail(Row wftRow, Row ftblRow, Map<Long, List<BigDecimal>> otherFtbl) {
        // Unlike the parent, a missing paytype never drops a pair. Example: project 7 and cost 3
        // give the key "7#3".
        BigDecimal amount = calFtAmount(wftRow, ftblRow, otherFtbl);
        if (amount == null) {
            return null;
        }
        String key = ftblRow.getLong("devproject") + "#" + costOf(wftRow);
        return Triple.of(key, amount, amount);
    }
}
