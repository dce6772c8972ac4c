/*
 * Collects, for each allocation rule entry, the ids of the source rows its condition matches, and
 * works in batches through the Task base class. The constructor reads the organisation and the
 * period from the engine model, and getValue splits the rules into batches. For each rule,
 * executor resolves the source table, then the organisations taking part in accounting for that
 * table and period, then the matching ids. Results go only into ftStrTableIdsMap, keyed by table
 * id and rule id. The other two public maps are declared here but never written by this class.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;

/**
 *  数据归集-分摊规则取数-多线程方式：按分摊规则分录查出其条件命中的源表数据id
 */
public class ExpenseFtTask extends Task<List<DynamicObject>> {

    private static final Log logger = LogFactory.getLog(ExpenseFtTask.class);

    /**
     * Rules per batch: 12 rules become batches of 5, 5 and 2.
     */
    private static final int BATCH_SIZE = 5;

    /**
     * 支持分摊的源表
     */
    private static final List<String> SOURCE_TABLES = Collections.unmodifiableList(Arrays.asList(
            "tdm_recording_voucher_new", "tdm_rd_apportion_pay", "tccit_tax_acce_diff", "tdm_rdesd_expense"));

    private final EngineModel model;//引擎模型

    private final List<DynamicObject> rules;//分摊规则分录

    private final Long orgId;

    private final Date start;

    private final Date end;

    /**
     * 源表id与参与核算的组织的映射，每张源表只查一次
     */
    private final ConcurrentHashMap<Long, List<Long>> tableOrgIdsMap = new ConcurrentHashMap<>(8);

    /**
     * 源表id#分摊规则分录id 与命中的源表数据id的映射，由本任务填充
     */
    public ConcurrentHashMap<String, List<Long>> ftStrTableIdsMap = new ConcurrentHashMap<>(8);

    /**
     * 源表id与分摊规则命中的全部源表数据id的映射，由引擎合并填充
     */
    public ConcurrentHashMap<Long, List<Long>> ftTableIdsMap = new ConcurrentHashMap<>(8);

    /**
     * 源表id#源表数据id 与引用它的分摊规则分录id的映射，由引擎合并填充
     */
    public ConcurrentHashMap<String, Set<Long>> tableFtIdsMap = new ConcurrentHashMap<>(32768);

    public ExpenseFtTask(EngineModel model, List<DynamicObject> rules) {
        this.model = model;
        this.rules = rules;
        // getOrgId must hold a numeric string, or construction fails with NumberFormatException;
        // both dates are parsed in yyyy-MM-dd form.
        this.orgId = Long.parseLong(model.getOrgId());
        this.start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        this.end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
    }

    /**
     * Lists.partition returns consecutive views of rules in their original order; an empty rule
     * list yields no batches.
     */
    @Override
    public List<List<DynamicObject>> getValue() {
        // 按批次拆分分摊规则分录
        return Lists.partition(rules, BATCH_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> batch) {
        for (DynamicObject rule : batch) {
            DynamicObject table = rule.getDynamicObject("table");
            // A rule with no source table contributes nothing, not even an empty entry in the
            // result map.
            if (table == null) {
                continue;
            }
            String entryName = table.getString("name");
            // 其他数据源没有组织、期间条件，不参与分摊取数
            if (!SOURCE_TABLES.contains(entryName)) {
                continue;
            }
            Long tableId = table.getLong("id");
            // A non-null result is stored per table id and reused by later rules in any batch of
            // this instance. A null result is not stored, so the lookup runs again for the next
            // rule on that table.
            List<Long> heSuanOrgIds = tableOrgIdsMap.computeIfAbsent(tableId,
                    k -> FzzQueryUtils.getOrgListByRelation(Collections.singletonList(orgId), start, end, table));
            // 没有参与核算的组织则无数据可取
            if (heSuanOrgIds == null || heSuanOrgIds.isEmpty()) {
                continue;
            }
            // A null condition is passed on as the empty string.
            String conditionJson = rule.getString("conditionjson") == null ? "" : rule.getString("conditionjson");
            List<Long> ids = FzzQueryUtils.queryDataSourceIdList(orgId, heSuanOrgIds, start, end, entryName, conditionJson);
            // 每个键一份独立可变的列表，同一规则内的id不重复
            ftStrTableIdsMap.put(tableId + "#" + rule.getLong("id"), new ArrayList<>(new LinkedHashSet<>(ids)));
        }
        logger.info("组织：{},所属期：{},{}分摊规则取数完成", model.getOrgId(), model.getStartDate(), model.getEndDate());
        // Callers get the ids only from ftStrTableIdsMap; the returned list is always empty.
        return new ArrayList<>(0);
    }
}
