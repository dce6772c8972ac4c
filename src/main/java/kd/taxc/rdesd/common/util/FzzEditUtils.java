/*
 * Static helpers behind a multi-step fzz edit page. They set button visibility for each step, find
 * valid yfxmxx projects and the single sbxmxx each one matches, and copy a period's rows between
 * formal entities and their `_tp` drafts. They also rebuild draft yft rows from draft wft rows and
 * build the draft summary, a hz info header plus hz entity and zc rows, before applying edited
 * qtsx amounts and the capped deduction columns. The main chain is calAndSaveTpFzz, then
 * saveYtfTpFromWftTp, then calAndSaveTempHzTable, then adjustByEditMap; each stage reads what the
 * earlier one saved. The only shared state is the static lists and TABLE_MAP; every other value
 * passes through arguments and the database.
 */
package kd.taxc.rdesd.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.rdesd.common.constant.FzzConst;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Holds no instance state; every method is static and works on the org id plus the exact
 * skssqq/skssqz period it is given.
 */
public class FzzEditUtils {
    private static final Log logger = LogFactory.getLog(FzzEditUtils.class);

    /**
     * Boolean field read on rdesd_cost_type rows by getRdesdcostTypeChildId to tell leaf cost
     * types from branches.
     */
    private static final String IS_LEAF = "isleaf";

    /**
     * Each id has the form entity#row#field. adjustByEditMap accepts an edit only when its key is
     * in this list and writes the third part as a header field, so "rdesd_fzz_hz_info#1#qtsxqtxj"
     * sets qtsxqtxj.
     */
    public static final List<String> QTSX_CELL_IDS = Arrays.asList("rdesd_fzz_hz_info#1#qtsxryrgxj",
            "rdesd_fzz_hz_info#1#qtsxzjtrxj",
            "rdesd_fzz_hz_info#1#qtsxzjfyxj",
            "rdesd_fzz_hz_info#1#qtsxwxzctxxj",
            "rdesd_fzz_hz_info#1#qtsxxcpsjfxj",
            "rdesd_fzz_hz_info#1#qtsxqtxj",
            "rdesd_fzz_hz_info#1#qtsxjnjgxj",
            "rdesd_fzz_hz_info#1#qtsxwtjwjgxj"
    );

    /**
     * Column suffixes shared by the header's prefix groups: adjustByEditMap builds names such as
     * fyhryrgxj, qtsxryrgxj, zbhryrgxj and jehjryrgxj from each entry.
     */
    public static final List<String> FYH_CELL_IDS = Arrays.asList("ryrgxj",
            "zjtrxj",
            "zjfyxj",
            "wxzctxxj",
            "xcpsjfxj",
            "qtxj",
            "jnjgxj",
            "wtjwjgxj"
    );

    public static final List<String> TWO_FIVE = Arrays.asList("2",
            "3",
            "4",
            "5"
    );


    /**
     * Pairs each formal entity with its draft `_tp` entity. copyData uses it to refuse a copy
     * whose source or target is a listed formal entity but whose other side is not that entity's
     * draft.
     */
    public static final Map<String, String> TABLE_MAP = new HashMap<>();

    static {
        TABLE_MAP.put("rdesd_fzz_ftbl", "rdesd_fzz_ftbl_tp");
        TABLE_MAP.put("rdesd_fzzmx_wft", "rdesd_fzzmx_wft_tp");
        TABLE_MAP.put("rdesd_fzzmx_yft", "rdesd_fzzmx_yft_tp");
        TABLE_MAP.put("rdesd_fzz_hz_info", "rdesd_fzz_hz_info_tp");
        TABLE_MAP.put("rdesd_fzz_hz_entity", "rdesd_fzz_hz_entity_tp");
        TABLE_MAP.put("rdesd_fzz_zc", "rdesd_fzz_zc_tp");
        TABLE_MAP.put("rdesd_fzzmx_gx_wft", "rdesd_fzzmx_gx_wft_tp");
        TABLE_MAP.put("rdesd_fzz_gx_ftbl", "rdesd_fzz_gx_ftbl_tp");
        TABLE_MAP.put("rdesd_fzzmx_gx_yft", "rdesd_fzzmx_gx_yft_tp");
        TABLE_MAP.put("rdesd_fzz_gx_zc", "rdesd_fzz_gx_zc_tp");
    }

    /**
     * Bill status compared case-insensitively in setBtnVisible; in view mode the edit button
     * appears only for a bill in this status.
     */
    public static final String SUBMIT = "A";


    /**
     * Resets the step indicator, using the number of declared pages as the step count and marking
     * focuspage with status.
     */
    public static void lightenForStatus(Map<String, DeclarePageType> declarePageMap, String focuspage, String status, IFormView view,
        IPageCache pageCache) {
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, view);
    }

    /**
     * Hides every known top and bottom button first, so a button ends up visible only when a
     * branch below turns it on. For example, EDIT on page "2" shows recalc, cancel_edit, the three
     * bkjjkc buttons, edit_fyxm, forward and next.
     */
    public static void setBtnVisible(IFormView view, String focuspage, OperationStatus operationStatus, String billStatus) {
        FzzConst.ALL_TOP_BAR_BTNS.forEach(m -> view.setVisible(Boolean.FALSE, m));
        FzzConst.ALL_BOTTOM_BAR_BTNS.forEach(m -> view.setVisible(Boolean.FALSE, m));

        if (OperationStatus.VIEW.equals(operationStatus)) {
            view.setVisible(Boolean.TRUE, "close");
            if (SUBMIT.equalsIgnoreCase(billStatus)) {
                view.setVisible(Boolean.TRUE, "edit");
            }
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            // Both edit-mode buttons are shown on every page; save is added only on the last page,
            // "5".
            view.setVisible(Boolean.TRUE, "recalc", "cancel_edit");
            if ("5".equals(focuspage)) {
                view.setVisible(Boolean.TRUE, "save");
            }
            if ("2".equals(focuspage)) {
                view.setVisible(Boolean.TRUE, "bkjjkc", "bkjjkc_yes", "bkjjkc_no", "edit_fyxm");
            }
        }
        // The fzzmxbdc button depends only on the page, so it shows on page "5" in view and edit
        // mode alike.
        if ("5".equals(focuspage)) {
            view.setVisible(Boolean.TRUE, "fzzmxbdc");
        }
        // focuspage must not be null at this point, because a switch on a null String throws
        // NullPointerException. Page "1" shows only next, page "5" only forward, and any value
        // outside "1" to "5" adds no navigation button.
        switch (focuspage) {
            case "1":
                view.setVisible(Boolean.TRUE, "next");
                break;
            case "2":
            case "3":
            case "4":
                view.setVisible(Boolean.TRUE, "forward", "next");
                break;
            case "5":
                view.setVisible(Boolean.TRUE, "forward");
                break;
            default:
                break;
        }
    }

    /**
     * Maps the tab saved under CURRENT_TAB in the page cache to a bill list control key and adds
     * the `_tp` suffix for draft lists. isTp is unboxed, so it must not be null.
     */
    public static String getBillliStap(Boolean isTp, IPageCache pageCache) {
        // An empty or missing cache value is treated as pz_tab; an unknown tab name also falls
        // through to the pz keys at the end.
        String tabName = StringUtils.isEmpty(pageCache.get("CURRENT_TAB")) ? "pz_tab" : pageCache.get("CURRENT_TAB");
        if ("pz_tab".equals(tabName)) {
            return isTp ? "pz_billlistap_tp" : "pz_billlistap";
        } else if ("fthxz_tab".equals(tabName)) {
            return isTp ? "fthxz_billlistap_tp" : "fthxz_billlistap";
        } else if ("zjtx_tab".equals(tabName)) {
            return isTp ? "zjtx_billlistap_tp" : "zjtx_billlistap";
        } else if ("yffymx_tab".equals(tabName)) {
            return isTp ? "yffymx_billlistap_tp" : "yffymx_billlistap";
        }
        return isTp ? "pz_billlistap_tp" : "pz_billlistap";
    }

    /**
     * 查询有效研发项目关联的申报项目
     *
     * @param type
     * @param endDate
     * @return
     */
    public static DynamicObjectCollection querySbxmList(Long orgid, Date startDate, Date endDate, String type) {
        // Any missing argument gives an empty collection without touching the database; type is
        // not checked here.
        if (orgid == null || startDate == null || endDate == null) {
            return new DynamicObjectCollection();
        }
        // Only projects that pass the sfkjjkc filter and already link at least one sbxmxx of this
        // org and purpose are considered.
        List<DynamicObject> yfMxList = queryValidYfmxList(orgid, startDate, endDate, type);
        if (CollectionUtils.isEmpty(yfMxList)) {
            return new DynamicObjectCollection();
        }
        //获取用途匹配的申报项目
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%").and("org", "=", orgid);
        // The sbxmxx ids whose purpose contains type as a substring within the org; a project's
        // links are matched against this list.
        List<Object> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx",
                qFilter.toArray(), null, -1);

        Set<Long> ids = new HashSet<>();
        // A project adds its sbxmxx id only when exactly one of its linked sbxmxxs is in sbxmIds.
        // For example, a project linking A and B, where only B matches, contributes B; if both
        // match, it contributes nothing.
        for (DynamicObject fzzXm : yfMxList) {
            MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) fzzXm.get("sbxmxxs");
            List<DynamicObject> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect) && collect.size() == 1) {
                DynamicObject sbxmDyo = collect.get(0);
                ids.add(sbxmDyo.getLong("fbasedataid.id"));
            }
        }

        // Loads the chosen sbxmxx rows newest id first; end and eprojectstatus are included for
        // getWcqkMap in calSimpleHzEntityList.
        DynamicObjectCollection sbxmCol = QueryServiceHelper.query("rdesd_sbxmxx",
                "id,number,name,end,eprojectstatus",
                new QFilter[]{new QFilter("id", "in", ids)},
                "id desc");
        logger.info("查询得到申报项目id:{},条数：{}", SerializationUtils.toJsonString(sbxmIds), sbxmCol.size());
        return sbxmCol;
    }

    /**
     * 查询有效的研发项目
     *
     * @param orgid
     * @param startDate
     * @param endDate
     * @param type
     * @return
     */
    public static List<DynamicObject> queryValidYfmxList(Long orgid, Date startDate, Date endDate, String type) {
        // Uses the stricter form: sfkjjkc must be 1 and the project must link a matching sbxmxx.
        return queryValidYfmxList(orgid, startDate, endDate, true, true, type);
    }

    /**
     * 查询私有及通用分摊规则分录
     *
     * @param orgId
     * @return
     */
    public static List<DynamicObject> queryAllocateRules(Long orgId, String type) {
        // Private rules must belong to the org, be enabled and have a purpose containing type.
        QFilter privateFilter = new QFilter("org.id", "=", orgId)
            .and("enable", "=", Boolean.TRUE)
            .and("ruletype", "=", "private")
            .and("purpose", "like", "%" + type + "%");
        // Only the listed entry fields are loaded, so callers can read table, conditionjson,
        // filtercondition, groupdime and sharetype from each returned entry.
        String selectFields = "id,number,name,entryentity.id,entryentity.table,entryentity.conditionjson,entryentity.filtercondition,entryentity.groupdime," +
            "entryentity.sharetype";
        DynamicObject[] privateCol = BusinessDataServiceHelper.load("rdesd_rule_fyftgz", selectFields,
                privateFilter.toArray());
        // 通用分摊规则配置
        QFilter publicFilter = new QFilter("planentity.orgentity.orgid", "=", orgId)
            .and("planentity.ruleentity.type", "=", "fyftgz");
        // Public rules reach an org only through rdesd_rule_sharing plans whose org entry is this
        // org and whose rule entry type is fyftgz.
        DynamicObjectCollection fyftRule = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid", publicFilter.toArray());
        Set<Long> ruleIds = fyftRule.stream().map(row -> row.getLong("planentity.ruleentity.ruleid")).collect(Collectors.toSet());
        // The ruletype condition keeps public and private rule sets apart, so a rule header cannot
        // be returned by both loads.
        QFilter publicRuleIdQ = new QFilter("id", "in", ruleIds)
            .and("enable", "=", Boolean.TRUE)
            .and("ruletype", "=", "public")
            .and("purpose", "like", "%" + type + "%");
        DynamicObject[] publicCol = BusinessDataServiceHelper.load("rdesd_rule_fyftgz", selectFields,
                publicRuleIdQ.toArray());
        // The capacity is only a hint; the result holds the entry rows of every matched rule,
        // private entries before public ones.
        List<DynamicObject> allRule = new ArrayList<>(12);
        for (DynamicObject dyo : privateCol) {
            DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
            allRule.addAll(entryentity);
        }
        for (DynamicObject dyo : publicCol) {
            DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
            allRule.addAll(entryentity);
        }
        return allRule;
    }

    /**
     * 查询有效的研发项目
     *
     * @param orgid
     * @param startDate
     * @param endDate
     * @param isJjkc
     * @param hasSbxmxx
     * @return
     */
    public static List<DynamicObject> queryValidYfmxList(Long orgid, Date startDate, Date endDate, boolean isJjkc, boolean hasSbxmxx,
        String type) {
        // Keeps projects that overlap the period: they start on or before endDate and have no end
        // or end on or after startDate. For example, a project from March to June overlaps a
        // calendar-year period.
        QFilter filter = new QFilter("org", "=", orgid)
            .and(new QFilter("start", "<=", endDate))
            .and(new QFilter("end", "is null", null).or("end", ">=", startDate))
            .and(new QFilter("enable", "=", "1"))
            .and(new QFilter("status", "=", "C"));
        // The sfkjjkc condition is added only when isJjkc is true; getYfmxSbxmIdMap turns it off.
        if (isJjkc) {
            filter.and(new QFilter("sfkjjkc", "=", "1"));
        }

        //获取用途匹配的申报项目
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%").and("org", "=", orgid);
        // This query runs even when hasSbxmxx is false, although its result is then unused.
        List<Object> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx",
                qFilter.toArray(), null, -1);
        // With hasSbxmxx true and no sbxmxx of this purpose, an empty list is returned and no
        // project is loaded.
        if (hasSbxmxx) {
            if (CollectionUtils.isEmpty(sbxmIds)) {
                return new ArrayList<>();
            }
            filter.and(new QFilter("sbxmxxs.fbasedataid", "in", sbxmIds));
        }
        // Arrays.asList gives a fixed-size list, so callers can read or replace items but cannot
        // add or remove them.
        return Arrays.asList(BusinessDataServiceHelper.load("rdesd_yfxmxx",
                "id,org,baseproject,sbxmxx,sbxmxxs,gjysz,ysxmdx,ysxmz,ysxmz.id,xmle,start,end,sfkjjkc,status,paytype",
                new QFilter[]{filter}));
    }

    /**
     * 删除分摊汇总及其子表数据
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param isTp
     */
    public static void deleteFzzHz(Long orgId, Date startDate, Date endDate, boolean isTp) {
        // isTp chooses the draft or the formal triple of header, entity and zc tables.
        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
        String zcTable = isTp ? "rdesd_fzz_zc_tp" : "rdesd_fzz_zc";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Periods must match exactly; a row for an overlapping but different period is left alone.
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        // The headers are read before deletion because their sbbid values are the only link to the
        // entity rows.
        DynamicObjectCollection rdesdFzzHzInfo = QueryServiceHelper.query(infoTable,
                "id,sbbid", new QFilter[]{orgFilter, skssqqzFilter});
        //删除在途资产
        try (TXHandle h = TX.required()) {
            try {
                // zc rows are removed even when no header exists for the period.
                DeleteServiceHelper.delete(zcTable, new QFilter[]{orgFilter, skssqqzFilter});
                if (!rdesdFzzHzInfo.isEmpty()) {
                    // Entity rows carry no org or period filter here; they are found through the
                    // deleted headers' sbbid values.
                    DeleteServiceHelper.delete(infoTable, new QFilter[]{orgFilter, skssqqzFilter});
                    List<String> sbbids = rdesdFzzHzInfo.stream().map(m -> m.getString("sbbid")).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(sbbids)) {
                        DeleteServiceHelper.delete(entityTable, new QFilter[]{new QFilter("sbbid", "in", sbbids)});
                    }
                }
            } catch (Throwable e) {
                // Any failure rolls back all three deletes and is rethrown.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * The old draft allocated rows are deleted in their own transaction before regeneration
     * starts. A failed delete is rolled back and rethrown, so nothing is regenerated.
     */
    private static void saveYtfTpFromWftTp(Long orgId, Date startDate, Date endDate) {
        // The draft yft rows are keyed by taxorg, not org, so this filter removes every draft
        // allocated row of the org for this exact period.
        QFilter expenseFilter = new QFilter("taxorg", "=", orgId)
                .and(new QFilter("skssqq", "=", startDate))
                .and(new QFilter("skssqz", "=", endDate));
        //先删除草稿已分摊数据
        try (TXHandle h = TX.required()) {
            try {
                DeleteServiceHelper.delete("rdesd_fzzmx_yft_tp", new QFilter[]{expenseFilter});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        //从草稿未分摊数据生成草稿已分摊数据
        saveYftFromWft(orgId, startDate, endDate);
    }

    /**
     * Copies one org-period slice from source to target, replacing what the target held. The
     * data-copy and allocated-table branches, and the zc branch, clear the target in their own
     * transaction and then rebuild rows field by field. The hz branch clears the target side with
     * deleteFzzHz instead. Full batches of 5000 rows are saved while copying; the leftover rows
     * are submitted as RdesdPartitionSaveTask jobs to the thread pool, so this method can return
     * before they are stored.
     */
    public static void copyData(Long orgId, Date startdate, Date enddate, String source, String target) {
        // Example: source rdesd_fzz_zc with target rdesd_fzz_zc_tp passes, but source rdesd_fzz_zc
        // with target rdesd_fzz_ftbl_tp returns without doing anything.
        if (TABLE_MAP.containsKey(source) && !target.equals(TABLE_MAP.get(source))) {
            return;
        }
        // The reverse check lets a draft-to-formal copy through, for example rdesd_fzz_zc_tp to
        // rdesd_fzz_zc, because the target's mapped draft equals the source.
        if (TABLE_MAP.containsKey(target) && !source.equals(TABLE_MAP.get(target))) {
            return;
        }
        // These buffers hold at most 4999 rows between flushes. Full batches of 5000 are saved
        // inside copyTargetList.
        List<DynamicObject> targetInfoList = new ArrayList<>(65536);
        // Only the hz branch fills this second buffer, with entity rows linked by sbbid.
        List<DynamicObject> targetEntityList = new ArrayList<>(65536);
        // The branch depends on whether either side names the listed entity, so rdesd_fzzmx_wft_tp
        // to rdesd_fzzmx_wft takes the first branch through the target name.
        List<String> tables = Arrays.asList(source, target);
        //数据复制，而不是目标表赋值
        if (tables.contains("rdesd_fzzmx_wft") || tables.contains("rdesd_fzzmx_gx_wft")
                || tables.contains("rdesd_fzz_ftbl") || tables.contains("rdesd_fzz_gx_ftbl")) {
            // The data-copy and allocated-table branches, like the zc branch, filter on taxorg and
            // the exact period.
            QFilter sourceFilter = new QFilter("taxorg", "=", orgId)
                    .and(new QFilter("skssqq", "=", startdate))
                    .and(new QFilter("skssqz", "=", enddate));
            try (TXHandle h = TX.required()) {
                try {
                    // The target slice is deleted and committed before any row is copied, so a
                    // later copy failure leaves the target empty for this period.
                    DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
            // The returned list holds only the rows not yet saved, fewer than 5000, and replaces
            // the buffer.
            targetInfoList = copyTargetList(source, target, targetInfoList, sourceFilter, true);
        } else if (tables.contains("rdesd_fzzmx_yft") || tables.contains("rdesd_fzzmx_gx_yft")
                || tables.contains("rdesd_fzz_gx_zc_tp") || tables.contains("rdesd_fzz_fthz")
                || tables.contains("rdesd_fzz_gx_fthz")) {
            // Same delete-then-copy steps as the first branch; only the set of entity names that
            // selects it differs.
            QFilter sourceFilter = new QFilter("taxorg", "=", orgId)
                    .and(new QFilter("skssqq", "=", startdate))
                    .and(new QFilter("skssqz", "=", enddate));
            try (TXHandle h = TX.required()) {
                try {
                    DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
                } catch (Throwable e1) {
                    h.markRollback();
                    throw e1;
                }
            }
            targetInfoList = copyTargetList(source, target, targetInfoList, sourceFilter, true);
        } else if (tables.contains("rdesd_fzz_hz_info") || tables.contains("rdesd_fzz_hz_info_tp")) {
            // Clears the target side's header, entity and zc rows; the side is chosen by whether
            // target ends with `_tp`.
            deleteFzzHz(orgId, startdate, enddate, target.endsWith("_tp"));
            //进行源数据复制
            QFilter qFilter = new QFilter("org", "=", orgId)
                    .and(new QFilter("skssqq", "=", startdate))
                    .and(new QFilter("skssqz", "=", enddate));
            // Only one source header is expected per org and period; without one, the method stops
            // with the target already cleared.
            DynamicObject infoDyo = QueryServiceHelper
                    .queryOne(source, "id,sbbid", new QFilter[]{qFilter});
            if (infoDyo == null) {
                return;
            }
            // Every field, sbbid included, is copied to the target header, so the copied entity
            // rows keep linking to it through the same sbbid.
            String sbbid = infoDyo.getString("sbbid");
            targetInfoList = copyTargetList(source, target, targetInfoList, qFilter, true);
            // The entity pair comes from the target's suffix, not from the arguments. For example,
            // target rdesd_fzz_hz_info_tp reads rdesd_fzz_hz_entity and writes
            // rdesd_fzz_hz_entity_tp.
            String targetEntity = target.endsWith("_tp") ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
            String sourceEntity = target.endsWith("_tp") ? "rdesd_fzz_hz_entity" : "rdesd_fzz_hz_entity_tp";
            targetEntityList = copyTargetList(sourceEntity, targetEntity, targetEntityList,
                    new QFilter("sbbid", "=", sbbid), true);
        } else if (tables.contains("rdesd_fzz_zc")) {
            // zc rows are keyed by org rather than taxorg, so this branch builds its own filter.
            QFilter sourceFilter = new QFilter("org", "=", orgId)
                    .and(new QFilter("skssqq", "=", startdate))
                    .and(new QFilter("skssqz", "=", enddate));
            try (TXHandle h = TX.required()) {
                try {
                    DeleteServiceHelper.delete(target, new QFilter[]{sourceFilter});
                } catch (Throwable e2) {
                    h.markRollback();
                    throw e2;
                }
            }
            targetInfoList = copyTargetList(source, target, targetInfoList, sourceFilter, true);
        }
        // Leftover rows are saved by the submitted task, not by this thread.
        if (!targetInfoList.isEmpty()) {
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(targetInfoList));
        }
        if (!targetEntityList.isEmpty()) {
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(targetEntityList));
        }
    }

    /**
     * Builds one new target object per source row for the filter, setting each source field by
     * name, so target must define every field of source. With needSave false nothing is saved and
     * all rows accumulate in targetList.
     */
    public static List<DynamicObject> copyTargetList(String source, String target, List<DynamicObject> targetList, QFilter sourceFilter,
        boolean needSave) {
        try {
            long time = System.currentTimeMillis();
            // The field list comes from the source entity's metadata; the same names are read from
            // each row and written to the target.
            String sourceFields = MetadataUtil.getAllFieldString(source);
            String[] fileds = sourceFields.split(",");
            DataSet dataSet = QueryServiceHelper
                    .queryDataSet(source, source, sourceFields, new QFilter[]{sourceFilter}, null);
            if (!dataSet.isEmpty()) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    DynamicObject targetDyo = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
                    for (String filed : fileds) {
                        // The id field is copied too, so target rows keep the ids of their source
                        // rows.
                        targetDyo.set(filed, row.get(filed));
                    }
                    targetList.add(targetDyo);
                    // With needSave, every full batch of 5000 is saved and the returned list
                    // holds only the remainder.
                    if (needSave) {
                        targetList = limitSave(targetList, 5000);
                    }
                }
            }
            dataSet.close();
            logger.info("获取保存数据耗时{}", System.currentTimeMillis() - time);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存出现异常:" + exceptionStackTraceMessage);
        }
        return targetList;
    }

    /**
     * Builds draft yft rows from draft wft rows of the period that are not marked bkjjkc and carry
     * a nonzero yfxmxx. The rows are read in id order and saved in batches of 5000, with the
     * remainder saved at the end.
     */
    private static void saveYftFromWft(Long orgId, Date startdate, Date enddate) {
        QFilter wftFilter = new QFilter("taxorg", "=", orgId)
            .and(new QFilter("skssqq", "=", startdate)).and(new QFilter("skssqz", "=", enddate))
            .and(new QFilter("bkjjkc", "=", false))
            .and(new QFilter("yfxmxx", "is not null", null).and(new QFilter("yfxmxx", "!=", 0L)));
        DataSet dataSet = QueryServiceHelper.queryDataSet("saveYftFromWft", "rdesd_fzzmx_wft_tp",
                "id,number,org,taxorg,precost,cost,paytype,sbxm,yfxmxx,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark," +
                        "debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,baseproject", new QFilter[]{wftFilter}, "id asc");
        // The version depends on the period end: 2023-12-31 gives hsqj and 2023-06-30 gives dsyj.
        String version = DateUtils.format(enddate, "yyyy-MM-dd").endsWith("12-31") ? "hsqj" : "dsyj";
        List<DynamicObject> fzzYftList = new ArrayList<>(65536);
        QFilter qFilter = new QFilter("org", "=", orgId);
        // Projects without a gatherendtime are left out of the map; if an id appears twice, its
        // first date is kept.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rdesd_yfxmxx", "id,paytype,gatherendtime", qFilter.toArray());
        Map<Long, Date> yfxmGatherEndTimeMap = dynamicObjects.stream()
                .filter(m -> m.getDate("gatherendtime") != null)
                .collect(Collectors.toMap(a -> a.getLong("id"), b -> b.getDate("gatherendtime"), (m, n) -> m));
        // Ids are reserved 10000 at a time. i points at the next unused id and moves only when a
        // row is actually added.
        long[] longIds = DBUtils.getLongIds("rdesd_fzzmx_yft", 10000);
        int i = 0;
        if (!dataSet.isEmpty()) {
            while (dataSet.hasNext()) {
                Row expense = dataSet.next();
                // The id is read before the checks below, but a skipped row does not advance i, so
                // the same id goes to the next kept row.
                long longId = longIds[i];
                DynamicObject yftFzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_yft_tp"));
                yftFzzMx.set("id", longId);
                yftFzzMx.set("number", expense.get("number"));
                yftFzzMx.set("org", expense.get("org"));
                yftFzzMx.set("taxorg", expense.get("taxorg"));
                yftFzzMx.set("precost", expense.get("precost"));
                // A row missing cost or precost is skipped even though some fields were already
                // set on the new object.
                if (expense.get("cost") == null || expense.get("precost") == null) {
                    continue;
                }
                yftFzzMx.set("cost", expense.get("cost"));
                yftFzzMx.set("paytype", expense.get("paytype"));
                // Empty references are stored as null instead of being read with getLong.
                Long baseproject = expense.get("baseproject") == null ? null : expense.getLong("baseproject");
                yftFzzMx.set("baseproject", baseproject);
                Long yfxmxx = expense.get("yfxmxx") == null ? null : expense.getLong("yfxmxx");
                yftFzzMx.set("yfxmxx", yfxmxx);
                Long sbxm = expense.get("sbxm") == null ? null : expense.getLong("sbxm");
                yftFzzMx.set("sbxm", sbxm);
                // A row is also skipped when yfxmxx is empty after conversion.
                if (yftFzzMx.get("yfxmxx") == null) {
                    continue;
                }
                boolean isValid = true;
                // A row is kept when its project has no gatherendtime or the gatherendtime is on
                // or after the voucher date. For example, a gatherendtime of 2023-06-30 drops a
                // voucher dated 2023-07-05.
                if (yfxmGatherEndTimeMap.get(yfxmxx) == null
                    || yfxmGatherEndTimeMap.get(yfxmxx).compareTo((expense.getDate("voucherdate"))) >= 0) {
                    yftFzzMx.set("isvalid", isValid);
                    yftFzzMx.set("voucherdate", expense.get("voucherdate"));
                    yftFzzMx.set("vouchercode", expense.get("vouchercode")); //会计凭证号
                    yftFzzMx.set("voucherrow", expense.get("voucherrow")); //会计凭证行
                    yftFzzMx.set("vouchertype", expense.get("vouchertype")); //凭证类型
                    yftFzzMx.set("voucherremark", expense.get("voucherremark")); //凭证抬头
                    yftFzzMx.set("debitlocalcurrency", expense.get("debitlocalcurrency")); //本位币借方金额
                    yftFzzMx.set("creditlocalcurrency", expense.get("creditlocalcurrency")); //本位币贷方金额
                    yftFzzMx.set("balancelocalcurrency", expense.getBigDecimal("balancelocalcurrency")); //本位币金额
                    yftFzzMx.set("balance", expense.get("balance")); //账户余额
                    yftFzzMx.set("version", version);
                    yftFzzMx.set("skssqq", startdate);
                    yftFzzMx.set("skssqz", enddate);
                    fzzYftList.add(yftFzzMx);
                    i++;
                    // After 10000 kept rows a new block of ids is reserved and the index starts
                    // again from 0.
                    if (i >= 10000) {
                        longIds = DBUtils.getLongIds("rdesd_fzzmx_yft", 10000);
                        i = 0;
                    }
                }
                // Called on every pass, skipped rows included; a skipped row leaves the size
                // unchanged, so nothing is flushed twice.
                fzzYftList = limitSave(fzzYftList, 5000);
            }
        }
        dataSet.close();
        // The remainder (fewer than 5000 rows) is saved here, before the method returns.
        if (!fzzYftList.isEmpty()) {
            SaveServiceHelper.save(fzzYftList.toArray(new DynamicObject[0]));
            // The logged count covers only this final partial batch.
            logger.info("保存已分摊费用数据条数：{}", fzzYftList.size());
        }
    }

    /**
     * Saves the batch and hands back a fresh list only when the size is exactly maxNum. Callers
     * must call it after every single add and must keep the returned list, otherwise a batch
     * either grows past maxNum without ever being flushed or is saved twice.
     */
    private static List<DynamicObject> limitSave(List<DynamicObject> dyos, int maxNum) {
        // The batch is saved before this returns, so later reads of the table see it.
        if (dyos.size() == maxNum) {
            // The save is synchronous, so rows flushed here are stored before the caller reads the
            // next source row.
            SaveServiceHelper.save(dyos.toArray(new DynamicObject[0]));
            // The saved list is not cleared; the caller keeps going with this new empty list.
            dyos = new ArrayList<>(maxNum);
        }
        return dyos;
    }

    /**
     * Maps each project with sfkjjkc set and a matching sbxmxx to its single matched sbxmxx id.
     */
    public static Map<Long, Long> getValidYfmxSbxmIdMap(Long orgId, Date startDate, Date endDate, String type) {
        List<DynamicObject> yfmxList = queryValidYfmxList(orgId, startDate, endDate, type);
        return setYfxmSbxmMap(yfmxList, type, orgId);
    }

    /**
     * Same mapping over all overlapping, enabled, audited projects, with no sfkjjkc or sbxmxx
     * condition; unmatched projects map to 0.
     */
    public static Map<Long, Long> getYfmxSbxmIdMap(Long orgId, Date startDate, Date endDate, String type) {
        List<DynamicObject> yfmxList = queryValidYfmxList(orgId, startDate, endDate, false, false, type);
        return setYfxmSbxmMap(yfmxList, type, orgId);
    }

    /**
     * Returns project id to sbxmxx id, where the value is 0L unless exactly one linked sbxmxx of
     * this org and purpose matches. It returns an empty map when there are no projects or no such
     * sbxmxx.
     */
    public static Map<Long, Long> setYfxmSbxmMap(List<DynamicObject> yfxmList, String type, Long orgId) {
        if (CollectionUtils.isEmpty(yfxmList)) {
            return new HashMap<>();
        }
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%").and("org", "=", orgId);
        List<Object> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx",
                qFilter.toArray(), null, -1);
        if (CollectionUtils.isEmpty(sbxmIds)) {
            return new HashMap<>();
        }
        // The merge function keeps the first value if the same project id appears twice in the
        // list.
        return  yfxmList.stream().collect(Collectors.toMap(o -> o.getLong("id"), yfxm -> {
            //仅当匹配到唯一一条申报信息时取该条
            MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) yfxm.get("sbxmxxs");
            List<Long> matchedSbxmIds = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id")))
                .map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(matchedSbxmIds) && matchedSbxmIds.size() == 1) {
                return matchedSbxmIds.get(0);
            }
            // 0L rather than null, because Collectors.toMap throws NullPointerException on a null
            // value.
            return 0L;
        }, (k1, k2) -> k1));
    }

    /**
     * 按有效研发项目生成第一步数据
     */
    public static void saveStepOne(Long orgId, Date start, Date end, String type, String stepOneEntityName) {
        // Rebuilds the step-one rows of stepOneEntityName for the org and period. Old rows are
        // deleted and committed first, then one row is saved per valid project.
        QFilter filter = new QFilter("taxorg", "=", orgId).and(new QFilter("skssqq", "=", start))
                .and(new QFilter("skssqz", "=", end));
        try (TXHandle h = TX.required()) {
            try {
                DeleteServiceHelper.delete(stepOneEntityName, new QFilter[]{filter});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        // This sbxmxx lookup filters only on purpose, with no org condition, unlike setYfxmSbxmMap
        // and querySbxmList.
        QFilter qFilter = new QFilter("purpose", "like", "%" + type + "%");
        List<Long> sbxmIds = QueryServiceHelper.queryPrimaryKeys("rdesd_sbxmxx",
                qFilter.toArray(), null, -1);

        // Projects come from the strict query, so only sfkjjkc projects linked to a matching
        // sbxmxx get a row.
        List<DynamicObject> yfmxList = queryValidYfmxList(orgId, start, end, type);
        DynamicObject entity;
        List<DynamicObject> infoList = new ArrayList<>(8);
        for (DynamicObject yfxm : yfmxList) {
            entity = new DynamicObject(EntityMetadataCache.getDataEntityType(stepOneEntityName));
            // Each row takes its own id from DBUtils.getLongId, one call per project.
            entity.set("id", DBUtils.getLongId(stepOneEntityName));
            entity.set("taxorg", orgId);
            entity.set("skssqq", start);
            entity.set("skssqz", end);
            // The whole loaded project object is stored as the yfxmxx reference.
            entity.set("yfxmxx", yfxm);
            //仅当匹配到唯一一条申报信息时取该条
            MulBasedataDynamicObjectCollection sbxmxxs = (MulBasedataDynamicObjectCollection) yfxm.get("sbxmxxs");
            List<DynamicObject> collect = sbxmxxs.stream().filter(m -> sbxmIds.contains(m.getDynamicObject("fbasedataid").getLong("id")))
                    .collect(Collectors.toList());
            // sbxm is filled only when exactly one link matches; otherwise the row is saved
            // without it.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(collect) && collect.size() == 1) {
                DynamicObject sbxmDyo = collect.get(0);
                entity.set("sbxm", sbxmDyo.get("fbasedataid.id"));
            }
            infoList.add(entity);
        }
        // The save has its own transaction. If it fails, the save is rolled back and the error
        // rethrown.
        try (TXHandle h1 = TX.required()) {
            try {
                Object[] save = SaveServiceHelper.save(infoList.toArray(new DynamicObject[0]));
                logger.info("保存辅助账第1步条数: {}", save.length);
            } catch (Throwable e1) {
                h1.markRollback();
                throw e1;
            }
        }
    }

    private static DynamicObjectCollection queryExpenseData(Long orgId, Date startDate, Date endDate, DynamicObject sbxm,
        String typeCode) {
        QFilter qFilter = new QFilter("taxorg", "=", orgId)
            .and(new QFilter("paytype", "=", typeCode))
            .and(new QFilter("skssqq", "=", startDate))
            .and(new QFilter("skssqz", "=", endDate))
            .and(new QFilter("sbxm", "=", sbxm.get("id")));
        return QueryServiceHelper.query("rdesd_fzzmx_yft_tp",
                "voucherdate,vouchertype,vouchercode,voucherrow,voucherremark,balancelocalcurrency,precost,cost",
                new QFilter[]{qFilter});
    }

    /**
     * 保存费用汇总表数据
     *
     * @param orgIdStr
     * @param skssqq
     * @param skssqz
     * @param editMap
     */
    public static void calAndSaveTpFzz(String orgIdStr, String skssqq, String skssqz, Map<String, String> editMap) {
        long time = System.currentTimeMillis();
        Long orgId = Long.parseLong(orgIdStr);
        // Both dates are parsed as yyyy-MM-dd strings; the org id must be a numeric string.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        // Must run first: the summary built next reads the draft yft rows that this step
        // regenerates.
        saveYtfTpFromWftTp(orgId, startDate, endDate);
        calAndSaveTempHzTable(orgId, startDate, endDate, editMap);
        long costTime = System.currentTimeMillis() - time;
        logger.info("生成报表耗时:" + costTime);
    }

    /**
     * @return Pair.valueOf(info,entity)
     */
    public static ImmutablePair<DynamicObject, List<DynamicObject>> queryHzTable(String orgId, String skssqq, String skssqz, boolean isTp) {
        // Gives a pair of nulls when an argument is empty or no header exists. Otherwise it gives
        // the fully loaded header and its entity rows.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(skssqz)) {
            return ImmutablePair.of(null, null);
        }
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String infoTable = isTp ? "rdesd_fzz_hz_info_tp" : "rdesd_fzz_hz_info";
        String entityTable = isTp ? "rdesd_fzz_hz_entity_tp" : "rdesd_fzz_hz_entity";
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        DynamicObject hzInfo = QueryServiceHelper.queryOne(infoTable, "id", new QFilter[]{orgFilter, skssqqzFilter});
        if (hzInfo == null) {
            return ImmutablePair.of(null, null);
        }
        List<Long> ids = Collections.singletonList(hzInfo.getLong("id"));
        // The header is loaded again with its full metadata so that every field, sbbid included,
        // is available to the caller.
        DynamicObject[] declareData = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(infoTable));
        String sbbid = declareData[0].getString("sbbid");
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        // Entity rows are found only through the header's sbbid and come back sorted by ewblxh.
        DynamicObjectCollection query = QueryServiceHelper.query(entityTable, "id,ewblxh,ewblname,sbbid,sbxm,sbxm.name,sbxm.number,xmbh,"
                        + "xmmc,wcqk,"
                        + "zclx,jjkc,ryrg,zjtr,zjfy,wxzctx,xcpsjf,qwxxj,qt,xeqt,jnjg,jwjg,wtjwjg,"
                        + "xehjw", new QFilter[]{qFilter},
                "ewblxh asc");
        return ImmutablePair.of(declareData[0], query);
    }

    /**
     * 计算并保存 临时汇总表
     *
     * @param orgId
     * @param start
     * @param end
     */
    public static void calAndSaveTempHzTable(Long orgId, Date start, Date end, Map<String, String> editMap) {
        // A fresh id, turned into a string, becomes the sbbid that ties the new header to its
        // entity rows.
        String sbbid = String.valueOf(DBUtils.getLongId(null));
        // The earlier draft summary, entity and zc rows of this org and period are removed before
        // rebuilding.
        deleteFzzHz(orgId, start, end, true);
        // The left list holds summary rows; the right list holds one zc row for every created
        // pair, including pairs without a summary row.
        ImmutablePair<List<DynamicObject>, List<DynamicObject>> pair = calSimpleHzEntityList(sbbid, orgId, start, end);
        List<DynamicObject> hzEntityList = pair.left;
        List<DynamicObject> zcEntityList = pair.right;
        // Header totals are summed from the in-memory entity rows before those rows are saved.
        DynamicObject hzInfo = calHzInfo(sbbid, orgId, start, end, hzEntityList);
        // Entity and zc saves run outside the header's transaction and are committed on their own.
        if (!CollectionUtils.isEmpty(hzEntityList)) {
            SaveServiceHelper.save(hzEntityList.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(zcEntityList)) {
            SaveServiceHelper.save(zcEntityList.toArray(new DynamicObject[0]));
        }
        // The rows and the header are saved before the adjustment below updates them.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{hzInfo});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        // The adjustment rewrites amounts on the already saved header, entity and zc objects and
        // stores them with update.
        adjustByEditMap(editMap, hzInfo, hzEntityList, zcEntityList);
    }

    /**
     * Applies edited qtsx amounts to the header and then derives the fyh, jehj, qwxxj, jwjg,
     * capped xeqt, capped xehjw and jjkc columns. It spreads the two capping ratios onto every
     * entity and zc row. It adds into the fyh columns in place, so it should run once on a header
     * fresh from calHzInfo.
     */
    public static void adjustByEditMap(Map<String, String> editMap, DynamicObject hzInfo, List<DynamicObject> hzEntityList,
        List<DynamicObject> zcEntityList) {
        //保存草稿汇总表 其他事项
        if (hzInfo == null) {
            // Without a header nothing is changed or updated.
            return;
        }
        // With no edits, all eight qtsx fields are reset to zero. Otherwise only keys found in
        // QTSX_CELL_IDS are applied, and the other qtsx fields keep their current values.
        if (MapUtils.isEmpty(editMap)) {
            for (String qtsxCellId : QTSX_CELL_IDS) {
                String filed = qtsxCellId.split("#")[2];
                hzInfo.set(filed, BigDecimal.ZERO);
            }
        } else {
            for (Map.Entry<String, String> entry : editMap.entrySet()) {
                if (QTSX_CELL_IDS.contains(entry.getKey())) {
                    String filed = entry.getKey().split("#")[2];
                    // Each value must be a numeric string, because new BigDecimal throws
                    // NumberFormatException otherwise.
                    BigDecimal valueBig = new BigDecimal(entry.getValue());
                    hzInfo.set(filed, valueBig);
                }
            }
        }
        //费用化汇总
        for (String fyhCellId : FzzEditUtils.FYH_CELL_IDS) {
            // fyh absorbs qtsx: for example, fyhryrgxj 100 plus qtsxryrgxj 20 gives 120.
            String fyhFiled = "fyh" + fyhCellId;
            String qtsxFiled = "qtsx" + fyhCellId;
            BigDecimal fyhAmount = hzInfo.getBigDecimal(fyhFiled).add(hzInfo.getBigDecimal(qtsxFiled));
            hzInfo.set(fyhFiled, fyhAmount);
        }
        //计算金额合计
        for (String fyhCellId : FzzEditUtils.FYH_CELL_IDS) {

            // jehj is the column total of the now adjusted fyh plus zbh, for example 120 plus 30
            // gives 150.
            String jehjFiled = "jehj" + fyhCellId;
            String fyhFiled = "fyh" + fyhCellId;
            String zbhFiled = "zbh" + fyhCellId;
            BigDecimal jehjAmount = hzInfo.getBigDecimal(fyhFiled).add(hzInfo.getBigDecimal(zbhFiled));
            hzInfo.set(jehjFiled, jehjAmount);
        }
        //除其他事项
        for (String type : FzzConst.types) {
            // For each prefix in FzzConst.types, qwxxjxj is the sum of the five columns ryrg,
            // zjtr, zjfy, wxzctx and xcpsjf.
            BigDecimal qwxxjAmont = hzInfo.getBigDecimal(type + "ryrgxj").add(hzInfo.getBigDecimal(type + "zjtrxj"))
                    .add(hzInfo.getBigDecimal(type + "zjfyxj"))
                    .add(hzInfo.getBigDecimal(type + "wxzctxxj"))
                    .add(hzInfo.getBigDecimal(type + "xcpsjfxj"));
            hzInfo.set(type + "qwxxjxj", qwxxjAmont);
        }
        //jwjg栏按jnjg栏的80%计算
        hzInfo.set("fyhjwjgxj", hzInfo.getBigDecimal("fyhjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        // jwjg is 80% of jnjg, rounded half up to two places; for example, jnjg 1000 gives 800.00.
        hzInfo.set("zbhjwjgxj", hzInfo.getBigDecimal("zbhjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxjwjgxj", hzInfo.getBigDecimal("qtsxjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjjwjgxj", hzInfo.getBigDecimal("jehjjnjgxj").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP));
        //计算汇总中 其他
        BigDecimal jehjqwxxjxj = hzInfo.getBigDecimal("jehjqwxxjxj");
        // The xeqt cap is qwxxj times 0.1 over 0.9, rounded to two places. For example, qwxxj 900
        // gives 100.00.
        BigDecimal jehjqtxj = hzInfo.getBigDecimal("jehjqtxj");
        BigDecimal amount = jehjqwxxjxj.multiply(new BigDecimal("0.1")).divide(new BigDecimal("0.9"),
                2, RoundingMode.HALF_UP);
        //算得的其他与汇总其他的最小值
        BigDecimal jehjxeqtxj = amount.compareTo(jehjqtxj) <= 0 ? amount : jehjqtxj;
        // Uses the smaller of the cap and qtxj: with qtxj 150 the value is 100.00, with qtxj 60 it
        // is 60.
        BigDecimal sum = jehjqwxxjxj.add(jehjxeqtxj).add(hzInfo.getBigDecimal("jehjjwjgxj"));
        // Two thirds of qwxxj plus xeqt plus jwjg: 900 + 100 + 80 = 1080 gives 720.00.
        sum = sum.multiply(new BigDecimal("2")).divide(new BigDecimal("3"), 2, RoundingMode.HALF_UP);
        BigDecimal jehjwtjwjgxj = hzInfo.getBigDecimal("jehjwtjwjgxj");
        //计算所得值与 wtjwjg 的80%比较取小值
        BigDecimal jehjwtjwjgxj80P = jehjwtjwjgxj.multiply(new BigDecimal("0.8")).setScale(2,
                RoundingMode.HALF_UP);
        // The result is the smaller of that figure and 80% of wtjwjg. With wtjwjg 500 the cap is
        // 400.00, so the result is 400.00.
        BigDecimal result = sum.compareTo(jehjwtjwjgxj80P) <= 0 ? sum : jehjwtjwjgxj80P;
        // rateOne is capped xeqt over qtxj at 100 decimal places, or zero when either is zero,
        // which avoids dividing by zero. For example, 100/150 gives about 0.667.
        BigDecimal rateOne = jehjxeqtxj.compareTo(BigDecimal.ZERO) == 0 || jehjqtxj.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : jehjxeqtxj.divide(jehjqtxj, 100, RoundingMode.HALF_UP);
        // Each prefix's qtxj is scaled by rateOne; for example, zbhqtxj 30 gives zbhxeqtxj 20.00,
        // and jehj keeps the exact capped value.
        hzInfo.set("zbhxeqtxj", hzInfo.getBigDecimal("zbhqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("fyhxeqtxj", hzInfo.getBigDecimal("fyhqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxxeqtxj", hzInfo.getBigDecimal("qtsxqtxj").multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjxeqtxj", jehjxeqtxj);
        //采用百分比计算
        BigDecimal rateTwo = result.compareTo(BigDecimal.ZERO) == 0 || jehjwtjwjgxj.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : result.divide(jehjwtjwjgxj, 100, RoundingMode.HALF_UP);
        // rateTwo, the capped result over wtjwjg, or zero if either is zero, scales each prefix's
        // wtjwjg. For example, 400/500 = 0.8 turns zbhwtjwjgxj 200 into 160.00.
        hzInfo.set("zbhxehjwxj", hzInfo.getBigDecimal("zbhwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("fyhxehjwxj", hzInfo.getBigDecimal("fyhwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("qtsxxehjwxj", hzInfo.getBigDecimal("qtsxwtjwjgxj").multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
        hzInfo.set("jehjxehjwxj", result);
        //加计扣除 = 四项相加
        for (String type : FzzConst.types) {
            // jjkcxj per prefix is qwxxj plus the two capped columns plus jwjg, rounded to two
            // places.
            BigDecimal jjkcxjAmont = hzInfo.getBigDecimal(type + "qwxxjxj")
                    .add(hzInfo.getBigDecimal(type + "xeqtxj"))
                    .add(hzInfo.getBigDecimal(type + "xehjwxj"))
                    .add(hzInfo.getBigDecimal(type + "jwjgxj"))
                    .setScale(2, RoundingMode.HALF_UP);
            hzInfo.set(type + "jjkcxj", jjkcxjAmont);
        }
        // The header is stored before the rows, and each list is updated in one call.
        SaveServiceHelper.update(hzInfo);
        for (DynamicObject hzEntity : hzEntityList) {
            // Missing row amounts count as zero, and each row gets the header's ratios, so a row
            // with qt 30 and rateOne 2/3 gets xeqt 20.00.
            BigDecimal qt = hzEntity.get("qt") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qt");
            hzEntity.set("xeqt", qt.multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
            BigDecimal wtjwjg = hzEntity.get("wtjwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("wtjwjg");
            hzEntity.set("xehjw", wtjwjg.multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
            BigDecimal qwxxj = hzEntity.get("qwxxj") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qwxxj");
            BigDecimal jwjg = hzEntity.get("jwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("jwjg");
            // Row jjkc is qwxxj plus jwjg plus the newly set xeqt and xehjw, rounded to two
            // places.
            BigDecimal jjkcAmount = qwxxj.add(jwjg)
                    .add(hzEntity.getBigDecimal("xeqt"))
                    .add(hzEntity.getBigDecimal("xehjw"))
                    .setScale(2, RoundingMode.HALF_UP);
            hzEntity.set("jjkc", jjkcAmount);
        }
        SaveServiceHelper.update(hzEntityList.toArray(new DynamicObject[0]));
        // zc rows get the same per-row capping as the summary rows, using the same two ratios.
        for (DynamicObject hzEntity : zcEntityList) {
            BigDecimal qt = hzEntity.get("qt") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qt");
            hzEntity.set("xeqt", qt.multiply(rateOne).setScale(2, RoundingMode.HALF_UP));
            BigDecimal wtjwjg = hzEntity.get("wtjwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("wtjwjg");
            hzEntity.set("xehjw", wtjwjg.multiply(rateTwo).setScale(2, RoundingMode.HALF_UP));
            BigDecimal qwxxj = hzEntity.get("qwxxj") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("qwxxj");
            BigDecimal jwjg = hzEntity.get("jwjg") == null ? BigDecimal.ZERO : hzEntity.getBigDecimal("jwjg");
            BigDecimal jjkcAmount = qwxxj.add(jwjg)
                    .add(hzEntity.getBigDecimal("xeqt"))
                    .add(hzEntity.getBigDecimal("xehjw"))
                    .setScale(2, RoundingMode.HALF_UP);
            hzEntity.set("jjkc", jjkcAmount);
        }
        SaveServiceHelper.update(zcEntityList.toArray(new DynamicObject[0]));
    }

    /**
     * 计算汇总表头
     */
    private static DynamicObject calHzInfo(String sbbid, Long orgId, Date start, Date end, List<DynamicObject> hzEntityList) {
        // Used only as an existence check: if no tax organization is found, a KDBizException stops
        // the summary.
        List<DynamicObject> taxcOrgs = queryTaxcOrgByOrgIds(Collections.singletonList(orgId));
        if (EmptyCheckUtils.isEmpty(taxcOrgs)) {
            throw new KDBizException(ResManager.loadKDString("该税务组织不存在。", "FzzEditUtils_6", "taxc-rdesd"));
        }
        // The header is a draft-type object whose id is reserved against the formal header entity.
        DynamicObject hzInfo = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_hz_info_tp"));
        hzInfo.set("id", DBUtils.getLongId("rdesd_fzz_hz_info"));
        hzInfo.set("org", orgId);
        hzInfo.set("skssqq", start);
        hzInfo.set("skssqz", end);
        // The header is always row "1" and shares sbbid with the entity rows built for it.
        hzInfo.set("ewblxh", "1");
        hzInfo.set("sbbid", sbbid);
        // The taxpayer number and name are filled only when the single-org lookup returns data;
        // otherwise they stay unset.
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgId).getData();
        if (taxorg != null) {
            hzInfo.set("nsrsbh", TaxOrgUtil.getUnifiedsocialcode(taxorg));
            hzInfo.set("nsrmc", TaxOrgUtil.getTaxpayer(taxorg));
        }
        String skssqq = DateUtils.format(start, "yyyy-MM-dd");
        String skssqz = DateUtils.format(end, "yyyy-MM-dd");
        // The period text joins both dates, for example 2023-01-01_2023-12-31.
        hzInfo.set("period", skssqq + "_" + skssqz);
        for (String type : FzzConst.types) {
            for (String subfiled : FzzConst.infoTypes) {
                // The header field name joins a prefix and a subfield. The entity field drops the
                // subfield's last two characters, so ryrgxj reads the entity field ryrg.
                String filed = type + subfiled;
                //计算各个栏位的汇总数
                String entityFiled = subfiled.substring(0, subfiled.length() - 2);
                // zbh sums only rows whose wcqk is the completed label and whose zclx is the
                // capital label. Inside each branch the ternary always gives one fixed label.
                if ("zbh".equalsIgnoreCase(type)) {
                    String typeStr = "zbh".equalsIgnoreCase(type) ? ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd") :
                            ResManager.loadKDString("费用化", "FzzEditUtils_8", "taxc-rdesd");
                    List<DynamicObject> filterList = hzEntityList.stream().filter(m -> m.getString("wcqk")
                                    .equalsIgnoreCase(ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd")))
                            .collect(Collectors.toList());
                    hzInfo.set(filed, queryInfoAmount(entityFiled, typeStr, filterList));
                } else if ("fyh".equalsIgnoreCase(type)) {
                    String typeStr = "zbh".equalsIgnoreCase(type) ? ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd") :
                            ResManager.loadKDString("费用化", "FzzEditUtils_8", "taxc-rdesd");
                    // fyh sums all rows whose zclx is the expense label, whatever their completion
                    // state.
                    hzInfo.set(filed, queryInfoAmount(entityFiled, typeStr, hzEntityList));
                } else if ("qtsx".equalsIgnoreCase(type)) {
                    // qtsx starts at zero here and is filled later from the edit map by
                    // adjustByEditMap.
                    hzInfo.set(filed, BigDecimal.ZERO);
                } else {
                    // Any other prefix sums the field over every row with no zclx filter.
                    hzInfo.set(filed, queryInfoAmount(entityFiled, null, hzEntityList));
                }
            }
        }
        return hzInfo;
    }

    /**
     * Returns one bastax_taxorg object per returned tax organization, holding only
     * unifiedsocialcode and taxpayer from its entry. It returns an empty list when the call result
     * is empty or not the success code.
     */
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        List<DynamicObject> list = new ArrayList<>();
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
        if (kd.taxc.bdtaxr.common.utils.EmptyCheckUtils.isNotEmpty(taxResult)
                && kd.bos.dataentity.utils.StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            taxResult.getData().forEach(v -> {
                DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bastax_taxorg"));
                org.set("unifiedsocialcode", v.getString("entryentity.entry_unifiedsocialcode"));
                org.set("taxpayer", v.getString("entryentity.entry_taxpayer"));
                list.add(org);
            });
        }
        return list;
    }

    /**
     * Sums one field over the rows; a non-null type first keeps only rows whose zclx equals it,
     * ignoring case. An empty list gives zero.
     */
    private static BigDecimal queryInfoAmount(String filed, String type, List<DynamicObject> hzEntityList) {
        BigDecimal result = BigDecimal.ZERO;
        if (type != null) {
            hzEntityList = hzEntityList.stream().filter(m -> type.equalsIgnoreCase(m.getString("zclx"))).collect(Collectors.toList());
        }
        List<BigDecimal> decimals = hzEntityList.stream().map(m -> m.getBigDecimal(filed)).collect(Collectors.toList());
        for (BigDecimal decimal : decimals) {
            result = result.add(decimal);
        }
        return result;
    }

    /**
     * 构建汇总行以及资产行
     */
    private static ImmutablePair<List<DynamicObject>, List<DynamicObject>> calSimpleHzEntityList(String sbbid, Long orgId, Date startDate, Date endDate) {
        // The two localized labels drive one pass per sbxm: the capital label maps to typeCode
        // capital, the other to cost.
        List<String> types = Arrays.asList(ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd"),
                ResManager.loadKDString("费用化", "FzzEditUtils_8", "taxc-rdesd"));
        // Only sbxmxx items with purpose jjkc that are the single match of some valid project get
        // rows.
        DynamicObjectCollection sbxmList = querySbxmList(orgId, startDate, endDate, "jjkc");
        List<DynamicObject> hzEntityList = new ArrayList<>(16);
        List<DynamicObject> zcList = new ArrayList<>(16);
        // Numbers only the rows that go into the summary list, starting at 1.
        int ewblxh = 1;
        // Rows with an empty or zero sbxm are left out of the existence and sum lookups.
        QFilter qFilter = new QFilter("taxorg", "=", orgId)
            .and(new QFilter("skssqq", "=", startDate))
            .and(new QFilter("skssqz", "=", endDate))
            .and(new QFilter("sbxm", "is not null", null).and(new QFilter("sbxm", "!=", 0L)));
        //查询已分摊表中存在的申报项目+费用化/资本化
        Set<String> wxftSet = getWxftSet(qFilter);
        //查询分摊表中申报项目+费用化/资本化 分组求和
        QFilter yftFilter = new QFilter("taxorg", "=", orgId)
            .and(new QFilter("skssqq", "=", startDate))
            .and(new QFilter("skssqz", "=", endDate))
            .and(new QFilter("cost", "is not null", null).and(new QFilter("cost", "!=", 0L)))
            .and(new QFilter("sbxm", "is not null", null).and(new QFilter("sbxm", "!=", 0L)));
        // Sums draft yft balancelocalcurrency by sbxm, paytype and precost, only for rows with a
        // nonzero cost.
        HashMap<String, BigDecimal> fytResultMap = getWxFtResultMap(yftFilter);
        //查询分摊汇总按项目+费用化/资本化 分组求和
        HashMap<String, BigDecimal> fthzMap = getFthzMap(yftFilter);
        //查询分摊汇总中存在的项目+费用化/资本化
        Set<String> fthzSet = getFthzSet(qFilter);
        // 获得项目完成情况map
        Map<Long, String> wcqkMap = getWcqkMap(endDate, sbxmList);
        // 获得栏目行栏位,为了拿资产化金额
        List<String> fields = Arrays.asList("ryrg", "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg");
        // History per sbxm: year-end incomplete capital zc amounts plus imported earlier yft
        // amounts, keyed by field name.
        Map<Long, Map<String, BigDecimal>> histroyZcMap = getHistroyZcAndYftMap(orgId, startDate, fields);
        for (DynamicObject sbxm : sbxmList) {
            //项目是否完成
            String eprojectstatus = wcqkMap.get(sbxm.getLong("id"));
            for (String type : types) {
                String typeCode = ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd").equalsIgnoreCase(type)
                        ? "capital" : "cost";
                String wcqk = wcqkMap.get(sbxm.getLong("id"));
                //当该项目+类型不存在时不创建
                String key = sbxm.getString("id") + "#" + typeCode;
                // A pair exists when either the draft yft rows or the draft allocation summary
                // holds that sbxm#typeCode key, for example "123#capital".
                boolean existTpValue = wxftSet.contains(key) || fthzSet.contains(key);
                //本期无数据时，仅已完成且有历史资本化数据的资本化项目仍创建
                if (existTpValue || ((ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equals(wcqk)
                        && "capital".equals(typeCode) && histroyZcMap.containsKey(sbxm.getLong("id"))))) {
                    // Even a completed capital pair with no current-period rows is created when
                    // history exists, so carried-over capital amounts still appear.
                    DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_hz_entity_tp"));
                    DynamicObject zcEntity = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzz_zc_tp"));
                    // Ids are reserved against the formal entity names even though the objects are
                    // draft types.
                    entity.set("id", DBUtils.getLongId("rdesd_fzz_hz_entity"));
                    zcEntity.set("id", DBUtils.getLongId("rdesd_fzz_zc"));
                    entity.set("org", orgId);
                    zcEntity.set("org", orgId);
                    entity.set("skssqq", startDate);
                    zcEntity.set("skssqq", startDate);
                    entity.set("skssqz", endDate);
                    zcEntity.set("skssqz", endDate);
                    entity.set("sbxm", sbxm.get("id"));
                    zcEntity.set("sbxm", entity.get("sbxm"));
                    entity.set("sbbid", sbbid);
                    entity.set("xmbh", sbxm.getString("number"));

                    zcEntity.set("xmbh", entity.get("xmbh"));
                    entity.set("xmmc", sbxm.getString("name"));
                    zcEntity.set("xmmc", entity.get("xmmc"));
                    entity.set("wcqk", eprojectstatus);
                    zcEntity.set("wcqk", entity.get("wcqk"));
                    entity.set("zclx", type);
                    zcEntity.set("zclx", entity.get("zclx"));
                    for (String field : fields) {
                        // Current-period amount from the draft yft and allocation data, without
                        // any history.
                        BigDecimal result = queryAmount(field, orgId, startDate, endDate, typeCode, sbxm.getLong("id"),
                                "rdesd_fzzmx_yft_tp", wxftSet, fthzSet, fytResultMap, fthzMap);
                        // Only completed capital pairs add the history amount; for example, a
                        // current ryrg of 50 and a history of 100 give 150.
                        if (ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equals(wcqk)
                                && "capital".equals(typeCode)) {
                            Map<String, BigDecimal> map = histroyZcMap.getOrDefault(sbxm.getLong("id"), new HashMap<>());
                            result = result.add(map.getOrDefault(field, BigDecimal.ZERO));
                        }
                        entity.set(field, result);
                        zcEntity.set(field, entity.get(field));
                    }

                    // qwxxj is the sum of the first five fields, always computed on the row before
                    // the jwjg default is set.
                    BigDecimal total = entity.getBigDecimal("ryrg")
                            .add(entity.getBigDecimal("zjtr"))
                            .add(entity.getBigDecimal("zjfy"))
                            .add(entity.getBigDecimal("wxzctx"))
                            .add(entity.getBigDecimal("xcpsjf"));
                    entity.set("qwxxj", total);
                    zcEntity.set("qwxxj", entity.get("qwxxj"));
                    //jwjg默认按jnjg的80%计算
                    BigDecimal jwjgAmount = entity.getBigDecimal("jnjg").multiply(new BigDecimal("0.8")).setScale(2, RoundingMode.HALF_UP);
                    // The row's jwjg default is 80% of jnjg, rounded half up to two places;
                    // adjustByEditMap adds it into jjkc later.
                    entity.set("jwjg", jwjgAmount);
                    zcEntity.set("jwjg", entity.get("jwjg"));
                    //未完成的资本化项目不生成汇总行
                    if (!"capital".equalsIgnoreCase(typeCode) || ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equalsIgnoreCase(wcqkMap.get(sbxm.getLong("id")))) {
                        // Incomplete capital pairs get no ewblxh and skip the summary. For
                        // example, project A cost gets 1, A incomplete capital gets none, and B
                        // cost gets 2.
                        entity.set("ewblxh", Integer.toString(ewblxh));
                        hzEntityList.add(entity);
                        ewblxh = ewblxh + 1;
                    }
                    // Every created pair adds its zc row, whether or not a summary row was added.
                    zcList.add(zcEntity);
                }
            }
        }
        return ImmutablePair.of(hzEntityList, zcList);
    }


    /**
     * Marks each sbxm completed when the period end is on or after its truncated end date, and
     * incomplete otherwise. For example, with a period end of 2023-12-31, an end of 2023-06-30
     * counts as completed and 2024-03-31 as incomplete.
     */
    private static Map<Long, String> getWcqkMap(Date endDate, DynamicObjectCollection sbxmList) {
        Map<Long, String> wcqkMap = new HashMap<>(8);
        for (DynamicObject dyo : sbxmList) {
            Date end = dyo.getDate("end");
            // A missing end date is replaced by the period end plus one year, so such projects are
            // always incomplete.
            if (end == null) {
                end = DateUtils.addYear(endDate, 1);
            }
            String wcqk = endDate.compareTo(DateUtils.trunc(end)) < 0 ? ResManager.loadKDString("未完成", "FzzEditUtils_10", "taxc-rdesd")
                    : ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd");
            wcqkMap.put(dyo.getLong("id"), wcqk);
        }
        return wcqkMap;
    }


    /**
     * 查询草稿已分摊表中存在的申报项目+费用化/资本化
     */
    private static Set<String> getWxftSet(QFilter qFilter) {
        // Draft yft rows count when isvalid is true or unset; rows marked invalid by
        // saveYftFromWft's gatherendtime rule never appear there.
        DataSet yftDataSet = QueryServiceHelper.queryDataSet("YFT-EXIST-QUERY", "rdesd_fzzmx_yft_tp", "sbxm,paytype", new QFilter[]{qFilter,
                new QFilter("isvalid", "=", true).or("isvalid", "is null", null)}, null);
        // Grouping with a count only removes duplicates; the counts are never read.
        DataSet groupByYftDataSet = yftDataSet.groupBy(new String[]{"sbxm", "paytype"}).count().finish();
        Set<String> wxftSet = new HashSet<>(8);
        while (groupByYftDataSet.hasNext()) {
            Row row = groupByYftDataSet.next();
            // Keys are "sbxmId#paytype", the same form queryAmount and calSimpleHzEntityList
            // build.
            wxftSet.add(row.getString("sbxm") + "#" + row.getString("paytype"));
        }
        groupByYftDataSet.close();
        return wxftSet;
    }

    /**
     * 查询费用表中 项目+资本化/费用化金额分组聚合
     */
    private static HashMap<String, BigDecimal> getWxFtResultMap(QFilter yftFilter) {
        DataSet fytDataSet = QueryServiceHelper.queryDataSet("YFT-QUERY", "rdesd_fzzmx_yft_tp", "sbxm,paytype,precost,balancelocalcurrency",
                new QFilter[]{yftFilter, new QFilter("isvalid", "=", true).or("isvalid", "is null", null)}, null);
        HashMap<String, BigDecimal> fytResultMap = new HashMap<>(64);
        if (!fytDataSet.isEmpty()) {
            // The three-part key "sbxm#paytype#precost" is what queryAmount looks up for fields
            // that map to a precost id.
            DataSet fzzs = fytDataSet.groupBy(new String[]{"sbxm", "paytype", "precost"}).sum("balancelocalcurrency").finish();
            while (fzzs.hasNext()) {
                Row row = fzzs.next();
                String key = row.getString("sbxm") + "#" + row.getString("paytype") + "#" + row.getString("precost");
                fytResultMap.put(key, row.getBigDecimal("balancelocalcurrency"));
            }
        }
        fytDataSet.close();
        return fytResultMap;
    }

    /**
     * 查询分摊汇总表中存在的 项目+资本化/费用化
     */
    private static Set<String> getFthzSet(QFilter qFilter) {
        // Only allocation summary rows with a nonzero ftamount mark a pair as existing.
        DataSet fthzDataSet = QueryServiceHelper.queryDataSet("FTHZ-EXIST-QUERY", "rdesd_fzz_fthz_tp", "sbxm,paytype",
                new QFilter[]{qFilter, new QFilter("ftamount", "!=", BigDecimal.ZERO)}, null);
        DataSet groupByFtHzDataSet = fthzDataSet.groupBy(new String[]{"sbxm", "paytype"}).count().finish();
        Set<String> fthzSet = new HashSet<>(8);
        while (groupByFtHzDataSet.hasNext()) {
            Row row = groupByFtHzDataSet.next();
            fthzSet.add(row.getString("sbxm") + "#" + row.getString("paytype"));
        }
        groupByFtHzDataSet.close();
        return fthzSet;
    }

    /**
     * 查询分摊汇总表中 项目+资本化/费用化金额分组聚合
     */
    private static HashMap<String, BigDecimal> getFthzMap(QFilter yftFilter) {
        // A timestamp makes the dataset name unique for each call.
        DataSet fthzData = QueryServiceHelper.queryDataSet("rdesd_fzz_fthz_tp" + System.currentTimeMillis(),
                "rdesd_fzz_fthz_tp", "sbxm,paytype,precost,ftamount",
                new QFilter[]{yftFilter, new QFilter("ftamount", "!=", BigDecimal.ZERO)}, null);
        HashMap<String, BigDecimal> fthzMap = new HashMap<>(64);
        if (!fthzData.isEmpty()) {
            // Sums ftamount under the same three-part key as getWxFtResultMap, so queryAmount can
            // add both maps for one field.
            DataSet fzzs = fthzData.groupBy(new String[]{"sbxm", "paytype", "precost"}).sum("ftamount").finish();
            while (fzzs.hasNext()) {
                Row row = fzzs.next();
                String key = row.getString("sbxm") + "#" + row.getString("paytype") + "#" + row.getString("precost");
                fthzMap.put(key, row.getBigDecimal("ftamount"));
            }
        }
        fthzData.close();
        return fthzMap;
    }

    /**
     * 汇总历史未完成资本化项目的在途资产金额及导入的已分摊费用金额
     */
    private static Map<Long, Map<String, BigDecimal>> getHistroyZcAndYftMap(Long orgId, Date startDate, List<String> fields) {
        Map<Long, Map<String, BigDecimal>> histroyCostMap = new HashMap<>(8);
        Map<Long, Map<String, BigDecimal>> histroyZcMap = new HashMap<>(8);
        Map<Long, Map<String, BigDecimal>> histroyInitYftMap = new HashMap<>(8);
        // Only earlier formal zc rows of incomplete capital projects are candidates.
        QFilter zcFilter = new QFilter("org", "=", orgId)
            .and("skssqq", "<", startDate)
            .and("wcqk", "=", ResManager.loadKDString("未完成", "FzzEditUtils_10", "taxc-rdesd"))
            .and("zclx", "=", ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd"));
        DynamicObjectCollection zcDyoList = QueryServiceHelper.query("rdesd_fzz_zc",
                "skssqq,skssqz,sbxm,ryrg,zjtr,zjfy,wxzctx,xcpsjf,qt,jnjg,jwjg,wtjwjg,xehjw", zcFilter.toArray(), null);

        //已审核的汇算清缴草稿期间
        QFilter qFilter = new QFilter("taxorg", "=", orgId)
            .and("billstatus", "=", "C")
            .and("enddate", "<", startDate)
            .and("version", "=", "hsqj");
        // Audited hsqj drafts that ended before this period decide which year-end zc periods
        // count.
        DynamicObjectCollection draftMainList = QueryServiceHelper.query("rdesd_draft_main",
                "id,billno,startdate,enddate,version,billstatus,taxorg", new QFilter[]{qFilter});
        // Both sides format dates the same way, so a zc period matches a draft only when both
        // dates are equal.
        Set<String> periodSet = draftMainList.stream().map(m ->
                DateUtils.format(m.getDate("startdate")) + "#" + DateUtils.format(m.getDate("enddate"))).collect(Collectors.toSet());

        //费用明细表中 导入的历史已分摊数据
        QFilter hisYftFilter = new QFilter("taxorg", "=", orgId)
            .and("skssqq", "<", startDate)
            .and("datasource", "=", "import");
        // Imported yft rows from before this period are added on top of the zc amounts.
        DynamicObjectCollection initYftList = QueryServiceHelper.query("rdesd_fzzmx_yft",
                "id,cost,precost,paytype,version,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow," +
                        "vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency", hisYftFilter.toArray(),
                null);
        for (DynamicObject initYft : initYftList) {
            long precost = initYft.getLong("precost");
            long cost = initYft.getLong("cost");
            // Rows whose precost and cost map to no field are ignored.
            String filed = getAmountFiled(precost, cost);
            long sbxm = initYft.getLong("sbxm");
            BigDecimal balancelocalcurrency = initYft.getBigDecimal("balancelocalcurrency");
            if (StringUtils.isNotEmpty(filed)) {
                Map<String, BigDecimal> map = histroyInitYftMap.getOrDefault(sbxm, new HashMap<>(8));
                // Amounts accumulate per sbxm and field; for example, two imported ryrg rows of 30
                // and 20 give 50.
                map.put(filed, map.getOrDefault(filed, BigDecimal.ZERO).add(balancelocalcurrency));
                histroyInitYftMap.put(sbxm,  map);
            }
        }
        //汇总年末期间的在途资产金额
        for (DynamicObject zcDyo : zcDyoList) {
            Date skssqqFromZc = zcDyo.getDate("skssqq");
            Date skssqzFromZc = zcDyo.getDate("skssqz");
            // A zc row counts only when its period ends on 12-31 and an audited hsqj draft covers
            // exactly that period.
            if (!DateUtils.format(skssqzFromZc, "yyyy-MM-dd").endsWith("12-31")) {
                continue;
            } else {
                String periodKey = DateUtils.format(skssqqFromZc) + "#" + DateUtils.format(skssqzFromZc);
                if (!periodSet.contains(periodKey)) {
                    //该期间不存在已审核的草稿，跳过不处理
                    continue;
                }
            }
            Long sbxm = zcDyo.getLong("sbxm");
            Map<String,BigDecimal> map = histroyZcMap.getOrDefault(sbxm, new HashMap<>(8));
            for (String field : fields) {
                map.put(field, map.getOrDefault(field, BigDecimal.ZERO).add(zcDyo.getBigDecimal(field)));
            }
            histroyZcMap.put(sbxm, map);
        }
        // The combined map starts as the zc totals and reuses the same inner maps, which the loop
        // below then adds into.
        histroyCostMap.putAll(histroyZcMap);
        for (Map.Entry<Long,Map<String,BigDecimal>> entry : histroyInitYftMap.entrySet()) {
            Long sbxmid = entry.getKey();
            Map<String, BigDecimal> hisMap =  histroyCostMap.getOrDefault(sbxmid, new HashMap<>());
            Map<String, BigDecimal> initYftMap = histroyInitYftMap.getOrDefault(sbxmid, new HashMap<>());
            for (Map.Entry<String,BigDecimal> yftEntry: initYftMap.entrySet()) {
                 // A zc ryrg of 100 plus an imported ryrg of 50 gives 150 for that sbxm.
                 BigDecimal result = hisMap.getOrDefault(yftEntry.getKey(), BigDecimal.ZERO).add(yftEntry.getValue());
                hisMap.put(yftEntry.getKey(), result);
                histroyCostMap.put(sbxmid, hisMap);
            }
        }
        return histroyCostMap;
    }
    /**
     * precost is looked up first in FzzConst.idFiledMap. Only when that gives nothing do two fixed
     * cost ids map to jnjg and wtjwjg; any other pair gives the lookup's empty result.
     */
    public static String getAmountFiled(long precost, long cost) {
        String filed = FzzConst.idFiledMap.get(precost);
        if (org.apache.commons.lang3.StringUtils.isEmpty(filed)) {
            if (cost == 1479593847993459712L) {
                filed = "jnjg";
            } else if (cost == 1479593612013528064L) {
                filed = "wtjwjg";
            }
        }
        return filed;
    }

    private static BigDecimal queryAmount(String filed, Long orgId, Date startDate, Date endDate, String typeCode, Long sbxmId,
        String source, Set<String> yftSet, Set<String> fthzSet, Map<String, BigDecimal> fytResultMap, Map<String, BigDecimal> fthzMap) {
        // Only jnjg and wtjwjg carry a cost id, each its own fixed id, for the cost-based path
        // below.
        List<Long> ids = new ArrayList<>(1);
        if ("wtjwjg".equalsIgnoreCase(filed)) {
            ids.add(1479593612013528064L);
        } else if ("jnjg".equalsIgnoreCase(filed)) {
            ids.add(1479593847993459712L);
        }
        // A field without a precost id in FzzConst.filedIDMap goes to the cost-id path, or gives
        // zero when it has no cost id either.
        Long precostId = FzzConst.filedIDMap.get(filed);
        return queryAmount(precostId, ids, orgId, startDate, endDate, typeCode, sbxmId, source, yftSet, fthzSet, fytResultMap, fthzMap);
    }

    /**
     * Adds the draft yft amount and the allocation summary amount for one field of one sbxm and
     * typeCode. Each part counts only when its set holds the pair; for example, 300 plus 200 gives
     * 500.
     */
    private static BigDecimal queryAmount(Long precostId, List<Long> costIds, Long orgId, Date startDate, Date endDate, String typeCode,
        Long sbxmId, String source,
        Set<String> yftSet, Set<String> fthzSet, Map<String, BigDecimal> fytResultMap,
        Map<String, BigDecimal> fthzMap) {
        BigDecimal amount = BigDecimal.ZERO;
        String key = sbxmId + "#" + typeCode;
        if (yftSet.contains(key)) {
            // Without a precost id the yft part is a live sum filtered by cost ids, and that query
            // has no isvalid condition, unlike the grouped map.
            if (precostId == null || precostId == 0) {
                if (!CollectionUtils.isEmpty(costIds)) {
                    QFilter qFilter = new QFilter("taxorg", "=", orgId)
                        .and(new QFilter("paytype", "=", typeCode))
                        .and(new QFilter("skssqq", "=", startDate))
                        .and(new QFilter("skssqz", "=", endDate))
                        .and(new QFilter("sbxm", "=", sbxmId));
                    qFilter.and(new QFilter("cost", "in", costIds));
                    amount = callOrmAggreGate(source, new QFilter[]{qFilter});
                }
            } else {
                String resultKey = sbxmId + "#" + typeCode + "#" + precostId;
                // With a precost id the amount comes from the map built ahead of time; a missing
                // key counts as zero.
                amount = fytResultMap.get(resultKey) == null ? BigDecimal.ZERO : fytResultMap.get(resultKey);
            }
        }
        if (fthzSet.contains(key)) {
            if (precostId == null || precostId == 0) {
                if (!CollectionUtils.isEmpty(costIds)) {
                    QFilter hzFilter = new QFilter("taxorg", "=", orgId)
                        .and(new QFilter("paytype", "=", typeCode))
                        .and(new QFilter("skssqq", "=", startDate))
                        .and(new QFilter("skssqz", "=", endDate))
                        .and(new QFilter("sbxm", "=", sbxmId));
                    hzFilter.and(new QFilter("cost", "in", costIds));
                    // The summary part is summed directly, and only a returned row is added.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("rdesd_fzz_fthz_tp", "sum(ftamount) as  totalamount  ",
                            hzFilter.toArray());
                    if (dynamicObject != null) {
                        amount = amount.add(dynamicObject.getBigDecimal("totalamount"));
                    }
                }
            } else {
                String resultKey = sbxmId + "#" + typeCode + "#" + precostId;
                amount = amount.add(fthzMap.get(resultKey) == null ? BigDecimal.ZERO : fthzMap.get(resultKey));
            }
        }
        return amount;
    }

    /**
     * Sums balancelocalcurrency over the filter through ORM.aggregate; an empty or null result
     * gives zero.
     */
    private static BigDecimal callOrmAggreGate(String entityName, QFilter[] qFilters) {
        BigDecimal amount = BigDecimal.ZERO;
        ORM orm = ORM.create();
        Object[] sumObject = orm.aggregate("callOrmAggreGate" + System.currentTimeMillis(), entityName,
                new String[]{"sum(balancelocalcurrency)"}, qFilters);
        if (ObjectUtils.isNotEmpty(sumObject) && ObjectUtils.isNotEmpty(sumObject[0])) {
            amount = (BigDecimal) sumObject[0];
        }
        return amount;
    }

    /**
     * Sets repeatstatus, gjrepeatstatus and allocatestatus on each row in place. Duplicates are
     * looked up in the id lists for the row's table.
     */
    public static void setWftStatus(List<DynamicObject> fzzMxList, HashMap<Long, List<Long>> duplicateGatherIdsMap,
        HashMap<Long, List<Long>> duplicateFtIdsMap) {
        if (CollectionUtils.isEmpty(fzzMxList)) {
            return;
        }
        Map<Long, List<DynamicObject>> fzzMxGroupByTable = fzzMxList.stream().collect(Collectors.groupingBy(m -> m.getLong("table")));
        for (Map.Entry<Long, List<DynamicObject>> entry : fzzMxGroupByTable.entrySet()) {
            Long tableId = entry.getKey();
            // A table with no entry in a map has no duplicates of that kind.
            Set<Long> duplicateGatherIds = duplicateGatherIdsMap.get(tableId) == null ? new HashSet<>() :
                new HashSet<>(duplicateGatherIdsMap.get(tableId));
            Set<Long> duplicateFtGatherIds = duplicateFtIdsMap.get(tableId) == null ? new HashSet<>() :
                new HashSet<>(duplicateFtIdsMap.get(tableId));
            List<DynamicObject> fzzList = entry.getValue();
            for (DynamicObject fzzMx : fzzList) {
                Long sourceid = fzzMx.getLong("sourceid");
                // sourceid in neither set gives 0/0, gather only gives 1/1, allocation only gives
                // 2/0, and both give 3/1 for repeatstatus/gjrepeatstatus.
                if (!duplicateGatherIds.contains(sourceid) && !duplicateFtGatherIds.contains(sourceid)) {
                    fzzMx.set("repeatstatus", "0");
                    fzzMx.set("gjrepeatstatus", "0");
                } else if (duplicateGatherIds.contains(sourceid) && !duplicateFtGatherIds.contains(sourceid)) {
                    fzzMx.set("repeatstatus", "1");
                    fzzMx.set("gjrepeatstatus", "1");
                } else if (!duplicateGatherIds.contains(sourceid) && duplicateFtGatherIds.contains(sourceid)) {
                    fzzMx.set("repeatstatus", "2");
                    fzzMx.set("gjrepeatstatus", "0");
                } else {
                    fzzMx.set("repeatstatus", "3");
                    fzzMx.set("gjrepeatstatus", "1");
                }
                // Uses the row's current bkjjkc, baseproject and withinallocate values.
                String allocateStatus = getAllocateStatus(
                        fzzMx.getString("withinallocate"),
                        fzzMx.get("baseproject"),
                        fzzMx.getBoolean("bkjjkc"));
                fzzMx.set("allocatestatus", allocateStatus);
            }
        }
    }


    /**
     * bkjjkc true gives "0", and so does a nonzero Long baseProject. Otherwise withinAllocate "0"
     * gives "2" and anything else "1". For example, false, 0L and "0" give "2".
     */
    public static String getAllocateStatus(String withinAllocate, Object baseProject, boolean bkjjkcResult) {
        if (bkjjkcResult) {
            return BigInteger.ZERO.toString();
        } else {
            boolean notEqualZero = false;
            // A baseProject that is not a Long counts as empty and falls through to the
            // withinAllocate check.
            if (baseProject instanceof Long) {
                long value = (long) baseProject;
                notEqualZero = value != 0L;
            }
            if (baseProject != null && notEqualZero) {
                return BigInteger.ZERO.toString();
            } else if (StringUtils.equals(BigInteger.ZERO.toString(), withinAllocate)) {
                return "2";
            } else {
                return BigInteger.ONE.toString();
            }
        }
    }

    /**
     * 按baseprojectId找到研发项目
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param baseProjectId
     * @return
     */
    public static DynamicObject queryYfxmByBaseProjectId(String orgId,
                                                         String skssqq, String skssqz, Long baseProjectId) {
        // Same overlap, enabled and audited conditions as queryValidYfmxList, with dates parsed
        // from strings in stringToDate2's default format.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("start", "<=", DateUtils.stringToDate2(skssqz)))
                .and(new QFilter("end", "is null", null).or("end", ">=", DateUtils.stringToDate2(skssqq)))
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("baseproject.id", "=", baseProjectId));
        DynamicObject[] yfxmList = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,baseproject,sbxmxx,sbxmxxs,paytype",
                new QFilter[]{filter});
        // Only a unique match is returned; no match or several matches give null.
        if (yfxmList.length == 1) {
            return yfxmList[0];
        }
        return null;
    }


    /**
     * 构建左侧树
     */
    public static void buildLeftTree(String treeEntityName, boolean hasTreeNode, IPageCache pageCache, TreeView treeView) {
        List<TreeNode> nodeList = new ArrayList<>(8);
        // With hasTreeNode the stored parent links form the hierarchy; otherwise every node hangs
        // directly under the root.
        if (hasTreeNode) {
            QFilter filter = new QFilter("status", "=", "C")
                    .and(new QFilter("enable", "=", "1"));
            DynamicObject[] nodes = BusinessDataServiceHelper.load(treeEntityName, "id,name,isleaf,parent",
                    new QFilter[]{filter});
            for (DynamicObject obj : nodes) {
                TreeNode node = new TreeNode();
                String id = obj.getString("id");
                String name = obj.getLocaleString("name").getLocaleValue();
                // A node without a parent gets parentid "0", the id of the root added below.
                String parentid = obj.getDynamicObject("parent") == null ? "0" : obj.getDynamicObject("parent").getString("id");
                node.setParentid(parentid);
                node.setId(id);
                node.setText(name);
                Map<String, String> data = new HashMap<>(8);
                data.put("number", obj.getString("number"));
                data.put("id", obj.getString("id"));
                node.setData(data);
                nodeList.add(node);
            }
        } else {
            QFilter filter = new QFilter("status", "=", "C")
                    .and(new QFilter("enable", "=", "1"));
            DynamicObject[] nodes = BusinessDataServiceHelper.load(treeEntityName, "id,name",
                    new QFilter[]{filter});
            for (DynamicObject obj : nodes) {
                TreeNode node = new TreeNode();
                String id = obj.getString("id");
                String name = obj.getLocaleString("name").getLocaleValue();
                String parentid = "0";
                node.setParentid(parentid);
                node.setId(id);
                node.setText(name);
                Map<String, String> data = new HashMap<>(8);
                data.put("number", obj.getString("number"));
                data.put("id", obj.getString("id"));
                node.setData(data);
                nodeList.add(node);
            }
        }
        // The synthetic root is opened, marked as not a leaf and expanded one level after
        // TreeUtils builds the view.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setIsOpened(true);
        rootNode.setText(ResManager.loadKDString("费用汇总", "FzzEditUtils_11", "taxc-rdesd"));
        rootNode.setLeaf(false);
        nodeList.add(rootNode);
        TreeUtils.build(treeView, nodeList, pageCache, false);
        TreeUtils.expandChild(treeView, rootNode, 1);
    }

    /**
     * 获取费用类别分录中最后一层节点的id的集合
     *
     * @param id       根主键id
     * @param childIds 收集子节点id集合
     */
    public static void getRdesdcostTypeChildId(Long id, List<Long> childIds) {
        // Appends to childIds the ids of every leaf below the given cost type, querying one level
        // per call and recursing into non-leaf children. An unknown id adds nothing.
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject costType = QueryServiceHelper.queryOne("rdesd_cost_type", "id,number,name,isleaf",
                new QFilter[]{idFilter});
        if (costType == null) {
            return;
        }
        //如果根节点本就是子节点
        if (costType.getBoolean(IS_LEAF)) {
            // A leaf start node adds only itself.
            childIds.add(id);
            return;
        }
        QFilter parentFilter = new QFilter("parent", "=", id);
        DynamicObjectCollection childCostTypes = QueryServiceHelper
                .query("rdesd_cost_type", "id,number,name,isleaf", new QFilter[]{parentFilter}, "longnumber asc");
        if (childCostTypes.isEmpty()) {
            return;
        }
        // For example, a parent with leaf children 2 and 3 and a branch 4 whose leaf is 5 adds 2,
        // 3 and then 5.
        Set<Long> childs = childCostTypes.stream()
                .filter(m -> m.getBoolean(IS_LEAF))
                .map(m -> m.getLong("id"))
                .collect(Collectors.toSet());
        childIds.addAll(childs);
        Set<Long> notChilds = childCostTypes.stream()
                .filter(m -> !m.getBoolean(IS_LEAF))
                .map(m -> m.getLong("id"))
                .collect(Collectors.toSet());
        for (Long notChild : notChilds) {
            getRdesdcostTypeChildId(notChild, childIds);
        }
    }

    /**
     * Single-id form of the list lookup.
     */
    public static List<DynamicObject> getHistoryZcDyos(Date startDate, Long orgId, Long sbxmId) {
        return getHistoryZcDyos(startDate, orgId, Collections.singletonList(sbxmId));
    }

    /**
     * 以往年末期间且有已审核草稿的未完成资本化项目的在途资产
     *
     * @param startDate
     * @param orgId
     * @param sbxmIds
     * @return
     */
    public static List<DynamicObject> getHistoryZcDyos(Date startDate, Long orgId, List<Long> sbxmIds) {
        // Returns earlier incomplete capital zc rows of the given sbxm ids whose period ends on
        // 12-31 and matches an audited hsqj draft exactly. They come newest first.
        List<DynamicObject> filterZcDyos = new ArrayList<>(8);
        QFilter qFilter = new QFilter("taxorg", "=", orgId)
            .and("billstatus", "=", "C")
            .and("enddate", "<", startDate)
            .and("version", "=", "hsqj");
        DynamicObjectCollection draftMainList = QueryServiceHelper.query("rdesd_draft_main",
                "id,billno,startdate,enddate,version,billstatus,taxorg", new QFilter[]{qFilter});

        QFilter zcFilter = new QFilter("org", "=", orgId)
            .and("skssqq", "<", startDate)
            .and("sbxm", "in", sbxmIds)
            .and("wcqk", "=", ResManager.loadKDString("未完成", "FzzEditUtils_10", "taxc-rdesd"))
            .and("zclx", "=", ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd"));
        DynamicObjectCollection zcDyoList = QueryServiceHelper.query("rdesd_fzz_zc",
                "skssqq,skssqz,sbxm", zcFilter.toArray(), "skssqq desc");
        for (DynamicObject zcDyo : zcDyoList) {
            Date skssqqFromZc = zcDyo.getDate("skssqq");
            Date skssqzFromZc = zcDyo.getDate("skssqz");
            if (!DateUtils.format(skssqzFromZc, "yyyy-MM-dd").endsWith("12-31")) {
                continue;
            }
            // Both draft dates must equal the zc period dates for the row to count.
            List<DynamicObject> result = draftMainList.stream()
                    .filter(m -> m.getDate("startdate").compareTo(skssqqFromZc) == 0 && m.getDate("enddate").compareTo(skssqzFromZc) == 0)
                    .collect(Collectors.toList());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(result)) {
                filterZcDyos.add(zcDyo);
            }
        }
        return filterZcDyos;
    }

    /**
     * Sums, per sbxm or per cost, capital amounts that projects completed in this period carried
     * from earlier periods. The amounts are returned as strings. Any groupName other than sbxm or
     * cost gives an empty map.
     */
    public static Map<Long, String> getNotFinishCapitalHistroyMap(Long orgId, Date startDate, Date endDate, List<Long> costIds,
        String groupName) {
        Map<Long, String> businessMap = new HashMap<>(12);
        if (!"sbxm".equals(groupName) && !"cost".equals(groupName)) {
            return businessMap;
        }
        QFilter qFilter = new QFilter("org", "=", orgId)
            .and("skssqq", "=", startDate)
            .and("skssqz", "=", endDate);
        DynamicObjectCollection hzEntityList = QueryServiceHelper
                .query("rdesd_fzz_hz_entity", "org,sbxm,wcqk,zclx", qFilter.toArray());
        // Candidates are sbxm ids with a formal hz entity row for this exact period that is both
        // capital and completed.
        List<Long> finishCapitalSbxmIds = hzEntityList.stream()
                .filter(m -> ResManager.loadKDString("资本化", "FzzEditUtils_7", "taxc-rdesd").equalsIgnoreCase(m.getString
                        ("zclx"))
                        &&
                        ResManager.loadKDString("已完成", "FzzEditUtils_9", "taxc-rdesd").equalsIgnoreCase(m.getString("wcqk")))
                .map(m -> m.getLong("sbxm"))
                .distinct()
                .collect(Collectors.toList());
        //获取曾经资本化
        List<DynamicObject> historyZcDyos = getHistoryZcDyos(startDate, orgId, finishCapitalSbxmIds);
        // Each distinct historic start date maps to one end date; if the same start appears twice,
        // the first end is kept.
        Map<String, String> collect = historyZcDyos.stream()
                .collect(Collectors.toMap(k -> DateUtils.format(k.getDate("skssqq"), "yyyy-MM-dd"), v -> DateUtils.format(v.getDate("skssqz"),
                        "yyyy-MM-dd"), (k1, k2) -> k1));
        for (Map.Entry<String, String> entry : collect.entrySet()) {
            Date startDateOfEntry = DateUtils.stringToDate2(entry.getKey(), "yyyy-MM-dd");
            List<Long> sbxms = historyZcDyos.stream().filter(m -> m.getDate("skssqq").compareTo(startDateOfEntry) == 0)
                    .map(m -> m.getLong("sbxm"))
                    .distinct()
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(sbxms)) {
                continue;
            }
            // For each historic period, capital allocation and yft amounts are summed over the
            // given cost ids and the sbxm ids seen in that period.
            QFilter filter = new QFilter("taxorg", "=", orgId)
                .and("cost", "in", costIds)
                .and("paytype", "=", "capital")
                .and("skssqq", "=", DateUtils.stringToDate2(entry.getKey(), "yyyy-MM-dd"))
                .and("skssqz", "=", DateUtils.stringToDate2(entry.getValue(), "yyyy-MM-dd"))
                .and("sbxm", "in", sbxms);
            DataSet dataSet = QueryServiceHelper.queryDataSet("discountsInfo-fthz" + System.currentTimeMillis(),
                    "rdesd_fzz_fthz", "cost,sbxm,ftamount", filter.toArray(), null);
            DataSet fzzs = dataSet.groupBy(new String[]{groupName}).sum("ftamount").finish();
            while (fzzs.hasNext()) {
                Row row = fzzs.next();
                Long key = row.getLong(groupName);
                // Values are kept as strings and re-parsed to add; for example, "100" plus 50
                // becomes "150".
                if (businessMap.containsKey(key)) {
                    BigDecimal newValue = new BigDecimal(businessMap.get(key)).add(row.getBigDecimal("ftamount"));
                    businessMap.put(key, newValue.toString());
                } else {
                    businessMap.put(key, row.getString("ftamount"));
                }
            }
            dataSet.close();
            DataSet yftDaset = QueryServiceHelper.queryDataSet("discountsInfo-yft" + System.currentTimeMillis(),
                    "rdesd_fzzmx_yft", "cost,sbxm,balancelocalcurrency", filter.toArray(), null);
            DataSet yftfzzs = yftDaset.groupBy(new String[]{groupName}).sum("balancelocalcurrency").finish();
            while (yftfzzs.hasNext()) {
                Row row = yftfzzs.next();
                Long key = row.getLong(groupName);
                if (businessMap.containsKey(key)) {
                    BigDecimal newValue = new BigDecimal(businessMap.get(key)).add(row.getBigDecimal("balancelocalcurrency"));
                    businessMap.put(key, newValue.toString());
                } else {
                    businessMap.put(key, row.getString("balancelocalcurrency"));
                }
            }
            yftDaset.close();
        }
        //历史费用表
        QFilter hisYftFilter = new QFilter("taxorg", "=", orgId)
            .and("skssqq", "<", startDate)
            .and("sbxm", "in", finishCapitalSbxmIds)
            .and("datasource", "=", "import");
        // The imported-history part has no cost or capital condition, so all imported earlier rows
        // of these sbxm ids add to the totals.
        DataSet hisYftDaset = QueryServiceHelper.queryDataSet("discountsInfo-inityft" + System.currentTimeMillis(),
                "rdesd_fzzmx_yft", "cost,sbxm,balancelocalcurrency", hisYftFilter.toArray(), null);
        DataSet initYftfzzs = hisYftDaset.groupBy(new String[]{groupName}).sum("balancelocalcurrency").finish();
        while (initYftfzzs.hasNext()) {
            Row row = initYftfzzs.next();
            Long key = row.getLong(groupName);
            if (businessMap.containsKey(key)) {
                BigDecimal newValue = new BigDecimal(businessMap.get(key)).add(row.getBigDecimal("balancelocalcurrency"));
                businessMap.put(key, newValue.toString());
            } else {
                businessMap.put(key, row.getString("balancelocalcurrency"));
            }
        }
        hisYftDaset.close();
        return businessMap;
    }

    /**
     * Clamps amounts above 9999999999999.99 to that value and returns smaller ones, negatives
     * included, unchanged. For example, 10000000000000 becomes 9999999999999.99.
     */
    public static BigDecimal compareBigValue(BigDecimal insertValue) {
        //费用，发票，资产金额上限 栏位为decimal  默认给默认精度 为13位数
        if (insertValue.compareTo(new BigDecimal("9999999999999.99")) > 0) {
            return new BigDecimal("9999999999999.99");
        }
        return insertValue;
    }


}
