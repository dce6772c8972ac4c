/*
 * Gathers expense detail rows for one tax organization and period and saves them through
 * background tasks. deleteData removes the rows already gathered for the same organization and
 * exact period bounds. calFzzMxList then loads gathering rule entries and allocation rules, and
 * runs a collect-only gather task followed by an allocation task. It merges their source ids into
 * per-table maps and finds the ids that repeat within a table. Last, it runs a save-mode gather
 * task that receives those maps. The tasks run in that order because each later step reads maps
 * filled by the earlier ones.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;

public class GxDataGatherEngine extends AbstractDataGatherEngine {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(GxDataGatherEngine.class);
    /**
     * Columns loaded for each gathering rule: header id and rule type plus the entry fields;
     * getRuleEntry later reads costtype.id from the entries.
     */
    private static final String FYGJ_FILED = "id,ruletype,entryentity.id, entryentity.costtype, entryentity.table, entryentity.filtercondition,entryentity.conditionjson,entryentity.baseondepr,entryentity.jsbl,entryentity.baseonaccounting";


    @Override
    public String getTemplateType() {
        return "hnte_fzzhz";
    }

    /**
     * 删除取数记录明细
     */
    @Override
    public void deleteData(EngineModel model) {
        // Long.parseLong throws NumberFormatException for a non-numeric org id. The dates are
        // matched by equality, so only rows whose period start and end equal these exactly are
        // deleted.
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate2(model.getStartDate());
        Date endDate = DateUtils.stringToDate2(model.getEndDate());

        QFilter orgFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, startDate).and(new QFilter("skssqz", QCP.equals, endDate));

        // TX.required joins the caller's transaction or opens one, and the try-with-resources
        // closes the handle.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除 分支机构归集分配（高新）匹配页签
                DeleteServiceHelper.delete("rdesd_fzzmx_gx_wft_tp", new QFilter[]{orgFilter, skssqqzFilter});
            } catch (Throwable t) {
                // On failure the transaction is marked for rollback and the throwable is
                // rethrown, so no new rows are gathered on top of the old ones.
                txHandle.markRollback();
                throw t;
            }
        }

    }

    @Override
    public List<DynamicObject> runEngine(EngineModel engineModel) {
        // A KDBizException, such as the size limit from calFzzMxList, is rethrown unchanged so its
        // message stays as is. Any other exception is logged with its stack trace and wrapped in a
        // RuntimeException.
        try {
            long start = System.currentTimeMillis();
            calFzzMxList(engineModel);
            long costTime = System.currentTimeMillis() - start;
            logger.info("组织：{},所属期：{},{}结束执行取数引擎，耗时：{}", engineModel.getOrgId(),
                    engineModel.getStartDate(), engineModel.getEndDate(), costTime);
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("取数出现异常:" + exceptionStackTraceMessage);
            throw new RuntimeException(e.getMessage(), e);
        }
        // Always returns an empty list, because the gathered rows are written by the save task
        // rather than returned.
        return new ArrayList<>(8);
    }

    /**
     * 1、根据费用归集规则取数，得到需要归集的费用数据。
     * 2、根据分摊规则取数，得到参与分摊的数据。
     * 3、统计重复的源表id，将归集数据和分摊数据一次保存。
     */
    public void calFzzMxList(EngineModel engineModel) throws Exception {
        long time = System.currentTimeMillis();


        //1、查询费用归集规则
        List<DynamicObject> ruleList = queryFygjRules(Long.parseLong(engineModel.getOrgId()));
        //2、查询分摊规则
        List<DynamicObject> fyftgzList = FzzEditUtils.queryAllocateRules(Long.parseLong(engineModel.getOrgId()), "gqrd");
        logger.info("步骤1：获取所有相关取数配置结束,获得取数规则条数：{},获得分摊规则条数：{},耗时{}", ruleList.size(), fyftgzList.size(), System.currentTimeMillis() - time);
        // With no gathering rule entries the method returns before any task runs, so allocation
        // rules alone produce nothing.
        if (CollectionUtils.isEmpty(ruleList)) {
            return;
        }
        time = System.currentTimeMillis();

        //查询所属期内的有效明细
        Date start = DateUtils.stringToDate2(engineModel.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(engineModel.getEndDate(), "yyyy-MM-dd");
        List<DynamicObject> yfmxList = FzzEditUtils.queryValidYfmxList(Long.parseLong(engineModel.getOrgId()), start, end, true, true, "gqrd");

        //3.1 归集取数任务：得到需要归集的源表id gatherTableIdsMap
        GxExpenseGatherTask gatherIdTask = new GxExpenseGatherTask(engineModel, ruleList, yfmxList, false);
        List<Future<Object>> submitReturnFuture = ThreadPoolsService.getInstance().submitReturnFuture(gatherIdTask);
        // The maps filled by the task are read only after getFutureList returns for its futures.
        getFutureList(submitReturnFuture);

        //3.2 分摊取数任务：得到 ftStrTableIdsMap，并合并到 ftTableIdsMap、tableFtIdsMap
        ExpenseFtTask ftTask = new ExpenseFtTask(engineModel, fyftgzList);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ftTask);
        getFutureList(futures);
        // Each key has the form tableId#ftRuleId. For example, key "101#7" with ids [5, 6] appends
        // 5 and 6 to ftTableIdsMap[101], and adds rule 7 to tableFtIdsMap["101#5"] and
        // tableFtIdsMap["101#6"]. A key part that is not numeric throws NumberFormatException.
        for (Map.Entry<String, List<Long>> entry : ftTask.ftStrTableIdsMap.entrySet()) {
            String[] split = entry.getKey().split("#");
            Long tableId = Long.parseLong(split[0]);
            Long ftRuleId = Long.parseLong(split[1]);

            List<Long> sourceTableIds = entry.getValue();

            if (ftTask.ftTableIdsMap.containsKey(tableId)) {
                ftTask.ftTableIdsMap.get(tableId).addAll(sourceTableIds);
            } else {
                // The value list itself is stored, so a later entry for the same table appends
                // into the list that ftStrTableIdsMap also holds.
                ftTask.ftTableIdsMap.put(tableId, sourceTableIds);
            }

            // A source row matched by several allocation rules of one table ends up with all of
            // their rule ids in its set.
            for (Long sourceId : sourceTableIds) {
                String key = tableId + "#" + sourceId;
                if (ftTask.tableFtIdsMap.containsKey(key)) {
                    ftTask.tableFtIdsMap.get(key).add(ftRuleId);
                } else {
                    Set<Long> ftRuleIds = new HashSet<>(2);
                    ftRuleIds.add(ftRuleId);
                    ftTask.tableFtIdsMap.put(key, ftRuleIds);
                }
            }
        }

        //明细重复id源表
        HashMap<Long, List<Long>> duplicateGatherIdsMap = new HashMap<>(8);
        gatherIdTask.gatherTableIdsMap.forEach((gatherTableId, gatherIds) -> {
            if (CollectionUtils.isEmpty(gatherIds)) {
                return;
            }
            // HashMultiset counts each id, and only ids seen more than once are kept; [3, 4, 3, 5,
            // 3] yields {3}. Tables with no repeats get no entry in the map.
            Set<Long> duplicateIds = HashMultiset.create(gatherIds).entrySet().stream().filter(w -> w.getCount() > 1)
                    .map(Multiset.Entry::getElement).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(duplicateIds)) {
                return;
            }
            duplicateGatherIdsMap.put(gatherTableId, new ArrayList<>(duplicateIds));
        });

        HashMap<Long, List<Long>> duplicateFtIdsMap = new HashMap<>(8);
        // Same repeat detection as above, applied to the merged allocation ids of each table.
        ftTask.ftTableIdsMap.forEach((ftTableId, ftIds) -> {
            if (CollectionUtils.isEmpty(ftIds)) {
                return;
            }
            Set<Long> duplicateIds = HashMultiset.create(ftIds).entrySet().stream().filter(w -> w.getCount() > 1)
                    .map(Multiset.Entry::getElement).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(duplicateIds)) {
                return;
            }
            duplicateFtIdsMap.put(ftTableId, new ArrayList<>(duplicateIds));
        });

        //限制每个源表对应的id数量最多600万条，避免保存时占用过多内存
        for (List<Long> ids : gatherIdTask.gatherTableIdsMap.values()) {
            if (ids.size() > 6000000) {
                throw new KDBizException(ResManager.loadKDString("请细化归集、分摊规则后再重试。", "GxDataGatherEngine_0", "taxc-rdesd"));
            }
        }
        for (List<Long> ids : ftTask.ftTableIdsMap.values()) {
            if (ids.size() > 6000000) {
                throw new KDBizException(ResManager.loadKDString("请细化归集、分摊规则后再重试。", "GxDataGatherEngine_0", "taxc-rdesd"));
            }
        }

        //分摊数据和费用归集数据，一次保存
        GxExpenseGatherTask gatherSaveTask = new GxExpenseGatherTask(engineModel, ruleList, yfmxList, true);
        gatherSaveTask.duplicateGatherIdsMap = duplicateGatherIdsMap;
        gatherSaveTask.duplicateFtIdsMap = duplicateFtIdsMap;
        gatherSaveTask.tableFtIdsMap = ftTask.tableFtIdsMap;
        List<Future<Object>> gatherSaveTaskFuture = ThreadPoolsService.getInstance().submitReturnFuture(gatherSaveTask);
        getFutureList(gatherSaveTaskFuture);
        logger.info("步骤2：获取辅助账明细记录，耗时：{}", System.currentTimeMillis() - time);
    }

    /**
     * Private entries come from enabled rules of this organization whose ruletype is private.
     * Shared entries come from rules listed in the sharing plans that include the organization and
     * have type gxgjlx. The shared rules are filtered only by id and enable, not by organization
     * or rule type.
     */
    private List<DynamicObject> queryFygjRules(Long orgId) {
        List<DynamicObject> privateEntites = new ArrayList<>(12);
        List<DynamicObject> publicEntites = new ArrayList<>(12);

        QFilter filter = new QFilter("org.id", "=", orgId).and(new QFilter("enable", "=", true)).and(new QFilter("ruletype", QCP.equals, "private"));
        DynamicObject[] privateRules = BusinessDataServiceHelper.load("rdesd_rule_gxfygj", FYGJ_FILED, new QFilter[]{filter});
        for (DynamicObject dynamicObject : privateRules) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            privateEntites.addAll(entryentity);
        }
        QFilter shareFilter = new QFilter("planentity.orgentity.orgid", QCP.equals, orgId);
        shareFilter.and("planentity.ruleentity.type", QCP.equals, "gxgjlx");
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid", new QFilter[]{shareFilter});
        Set<Long> shareIds = ruleSharing.stream().map(m -> m.getLong("ruleid")).collect(Collectors.toSet());
        // With no shared rules the private entries are returned as they are, without the merge
        // step.
        if (shareIds.isEmpty()) {
            return privateEntites;
        }
        QFilter publicFilter = new QFilter("id", "in", shareIds).and(new QFilter("enable", QCP.equals, "1"));
        DynamicObject[] publicRules = BusinessDataServiceHelper.load("rdesd_rule_gxfygj", FYGJ_FILED, new QFilter[]{publicFilter});
        for (DynamicObject dynamicObject : publicRules) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            publicEntites.addAll(entryentity);
        }

        // Private entries take precedence over shared entries that have the same cost type.
        return getRuleEntry(privateEntites, publicEntites);
    }

    /**
     * Private entries are added first, and their cost type ids are collected into ruleKeySet. A
     * shared entry is added only when its cost type id is not in that set. With private [A] and
     * shared [A, B] the result is A (private), then B. Shared entries that share a cost type with
     * each other are all kept. A null cost type id counts as a key like any other.
     */
    private List<DynamicObject> getRuleEntry(List<DynamicObject> privateEntites, List<DynamicObject> publicEntites) {
        List<DynamicObject> result = new ArrayList<>(12);
        // 判空 私有费用规则
        if (!CollectionUtils.isEmpty(privateEntites)) {
            result.addAll(privateEntites);
        }
        // 去重费用科目
        HashSet<String> ruleKeySet = new HashSet<>(12);
        result.forEach(ruleEntry -> {
            String costId = ruleEntry.getString("costtype.id");
            ruleKeySet.add(costId);
        });
        // 共用去已存在 私用费用科目
        publicEntites.forEach(ruleEntry -> {
            String costId = ruleEntry.getString("costtype.id");
            if (!ruleKeySet.contains(costId)) {
                result.add(ruleEntry);
            }
        });
        return result;

    }

    /**
     * 去除费用科目重复的规则分录
     */
    private List<DynamicObject> removeDuplicateEntry(List<DynamicObject> ruleEntities) {
        if (ruleEntities == null || ruleEntities.isEmpty()) {
            return new ArrayList<>();
        }
        HashSet<String> dulicateRuleKeySet = new HashSet<>(12);
        HashSet<String> ruleKeySet = new HashSet<>(12);
        // The first pass records each cost type id, and moves an id into dulicateRuleKeySet when
        // it is seen again. The second pass keeps only the entries whose id is not in that set.
        ruleEntities.forEach(ruleEntry -> {
            String costId = ruleEntry.getDynamicObject("costtype").getString("id");
            if (!ruleKeySet.contains(costId)) {
                ruleKeySet.add(costId);
            } else {
                dulicateRuleKeySet.add(costId);
            }
        });
        return ruleEntities.stream().filter(ruleEntry -> {
            String costId = ruleEntry.getDynamicObject("costtype").getString("id");
            return !dulicateRuleKeySet.contains(costId);
        }).collect(Collectors.toList());

    }
}
