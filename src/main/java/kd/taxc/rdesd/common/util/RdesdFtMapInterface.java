package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待分摊明细行与分摊比例行 → 报表输出行，返回null表示跳过
 */
@FunctionalInterface
public interface RdesdFtMapInterface {

    /**
     * @param dftDyo               待分摊明细行
     * @param ftBlDyo              分摊比例行
     * @param yfxmIdPayTypeMap     研发项目id → 资本化/费用化
     * @param yfxmIdSbxmIdMap      研发项目id → 申报项目id
     * @param otherFtblForAdjust   分摊比例id → 同组其他分摊比例（尾差调整用）
     */
    Object[] cal(Row dftDyo, DynamicObject ftBlDyo, Map<Long, String> yfxmIdPayTypeMap, Map<Long, Long> yfxmIdSbxmIdMap,
                 Map<Long, List<BigDecimal>> otherFtblForAdjust);
}
