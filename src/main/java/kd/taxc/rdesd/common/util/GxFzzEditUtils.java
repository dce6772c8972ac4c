package kd.taxc.rdesd.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 高新辅助账编辑工具
 */
public class GxFzzEditUtils {

    /**
     * 费用类型（rdesd_cost_type）id → 高新辅助账栏次，每个栏次对应一个费用类型
     */
    public static final Map<Long, String> costIdmap;

    static {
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
}
