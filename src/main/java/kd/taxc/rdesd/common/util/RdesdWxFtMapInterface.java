/*
 * Single-method callback that turns one query row into an output row.
 */
package kd.taxc.rdesd.common.util;

import kd.bos.algo.Row;

/**
 * 未发生分摊（已分摊台账）行 → 报表输出行，返回null表示跳过
 */
@FunctionalInterface
public interface RdesdWxFtMapInterface {

    Object[] cal(Row row);
}
