/*
 * Holds fixed names and lookup tables for the jjkc auxiliary ledger: toolbar and navigation button
 * keys, summary column names and suffixes, the two-way mapping between top-level cost type ids and
 * summary columns, and the source entity behind each tab. Stripping xj from each infoTypes entry
 * yields ALL_ENTITY_FILEDS in the same order.
 */
package kd.taxc.rdesd.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 辅助账常量
 */
public class FzzConst {

    /**
     * 顶部工具栏按钮
     */
    public static final List<String> ALL_TOP_BAR_BTNS = Collections.unmodifiableList(Arrays.asList(
            "close", "edit", "recalc", "cancel_edit", "save", "bkjjkc", "bkjjkc_yes", "bkjjkc_no", "edit_fyxm", "fzzmxbdc"));

    /**
     * 底部导航按钮
     */
    public static final List<String> ALL_BOTTOM_BAR_BTNS = Collections.unmodifiableList(Arrays.asList("forward", "next"));

    /**
     * 汇总表表头金额分类：费用化、资本化、其他事项、金额合计
     */
    public static final String[] types = {"fyh", "zbh", "qtsx", "jehj"};

    /**
     * 汇总表表头栏次后缀，去掉末尾"xj"即为明细行字段
     */
    public static final String[] infoTypes = {"ryrgxj", "zjtrxj", "zjfyxj", "wxzctxxj", "xcpsjfxj", "qwxxjxj", "qtxj",
            "xeqtxj", "jnjgxj", "jwjgxj", "wtjwjgxj", "xehjwxj", "jjkcxj"};

    /**
     * 其他事项可调整栏次
     */
    public static final List<String> QTSX_FILEDS = Collections.unmodifiableList(Arrays.asList(
            "ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg"));

    /**
     * 汇总表全部栏次
     */
    public static final List<String> ALL_ENTITY_FILEDS = Collections.unmodifiableList(Arrays.asList(
            "ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qwxxj", "qt", "xeqt", "jnjg", "jwjg", "wtjwjg", "xehjw", "jjkc"));

    /**
     * 费用类型（rdesd_cost_type 一级分类）id → 栏次
     */
    public static final Map<Long, String> idFiledMap;

    /**
     * 栏次 → 费用类型（rdesd_cost_type 一级分类）id
     */
    public static final Map<String, Long> filedIDMap;

    /**
     * 页签 → 数据来源实体
     */
    public static final Map<String, String> TAB_SOURCE_MAP;

    static {
        // Only six of the thirteen columns in ALL_ENTITY_FILEDS get a cost type id. They are the
        // QTSX_FILEDS columns except jnjg and wtjwjg, and lookups for any other column return
        // null.
        Map<String, Long> filedId = new HashMap<>(8);
        // 人员人工费用
        filedId.put("ryrg", 1479589916592111616L);
        // 直接投入费用
        filedId.put("zjtr", 1479590137862620160L);
        // 折旧费用
        filedId.put("zjfy", 1479590394331727872L);
        // 无形资产摊销
        filedId.put("wxzctx", 1479590675916328960L);
        // 新产品设计费等
        filedId.put("xcpsjf", 1479590924126851072L);
        // 其他相关费用
        filedId.put("qt", 1479591253912394752L);
        filedIDMap = Collections.unmodifiableMap(filedId);
        Map<Long, String> idFiled = new HashMap<>(8);
        // idFiledMap is built by inverting the same map, so the two stay exact inverses as long as
        // no two columns share an id.
        filedId.forEach((filed, id) -> idFiled.put(id, filed));
        idFiledMap = Collections.unmodifiableMap(idFiled);

        Map<String, String> tabSource = new HashMap<>(4);
        // 凭证
        tabSource.put("pz_tab", "tdm_recording_voucher_new");
        // 分摊后薪酬
        tabSource.put("fthxz_tab", "tdm_rd_apportion_pay");
        // 折旧摊销
        tabSource.put("zjtx_tab", "tccit_tax_acce_diff");
        // 研发费用明细
        tabSource.put("yffymx_tab", "tdm_rdesd_expense");
        // These maps are wrapped unmodifiable, so callers cannot change the shared lookups.
        TAB_SOURCE_MAP = Collections.unmodifiableMap(tabSource);
    }
}
