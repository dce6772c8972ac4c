/*
 * Gathers expense detail data for one organization and period. deleteData clears that period's
 * rdesd_fzzmx_wft_tp rows inside a transaction, and runEngine times calFzzMxList and returns an
 * empty list. calFzzMxList loads gathering rules (private first, then shared rules whose cost/pay
 * key is not already covered) and allocation rules. It then submits three thread-pool tasks in a
 * fixed order: a first gathering pass, an allocation pass, and a saving gathering pass. Between
 * them it merges the first two tasks' maps and derives the duplicate-id maps that the last pass
 * receives, so the order cannot change.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Engine registered under template type HZB001; the shared futures helper getFutureList comes from
 * AbstractDataGatherEngine.
 */
public class YfDataGatherEngine extends AbstractDataGatherEngine {

    private static final Log logger = LogFactory.getLog(YfDataGatherEngine.class);

    /**
     * Field list for loading rdesd_rule_fygjlx headers with their entry rows; getRuleEntry keys
     * those entries on costtype name and paytype.
     */
    private static final String FYGJ_FILED = "id,ruletype,entryentity.id, entryentity.costtype, entryentity.paytype, "
            + "entryentity.table, entryentity.filtercondition,entryentity.conditionjson,"
            + "entryentity.baseondepr,entryentity.jsbl,entryentity.baseonaccounting";

    @Override
    public String getTemplateType() {
        return "HZB001";
    }

    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate2(model.getStartDate());
        Date endDate = DateUtils.stringToDate2(model.getEndDate());

        // A non-numeric org id throws NumberFormatException here, before any transaction is
        // opened.
        QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong(orgId));
        // Exact equality on both bounds, so only rows stored for precisely this start and end date
        // are removed, not rows of overlapping periods.
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        // 删除该组织本所属期的已有数据，失败时回滚
        try (TXHandle h = TX.required()) {
            try {
                DeleteServiceHelper
                        .delete("rdesd_fzzmx_wft_tp", new QFilter[] {orgFilter, skssqqzFilter});
            } catch (Throwable t) {
                // Rollback is marked before rethrowing so that closing the handle undoes the
                // delete, and the caller still sees the original error.
                h.markRollback();
                throw t;
            }
        }
    }

    @Override
    public List<DynamicObject> runEngine(EngineModel engineModel) {
        try {
            long start = System.currentTimeMillis();
            // All gathering work happens inside this call; nothing from it is returned.
            calFzzMxList(engineModel);
            long costTime = System.currentTimeMillis()-start;
            logger.info("组织：{},所属期：{},{}结束执行取数引擎，耗时：{}", engineModel.getOrgId(), engineModel.getStartDate(),engineModel.getEndDate(), costTime);

            // Every successful run returns this empty list, so callers get no rows back from the
            // engine.
            return new ArrayList<>(8);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("取数出现异常:" + exceptionStackTraceMessage);
            // Business exceptions pass through unchanged to keep their user message; anything
            // else, including checked exceptions from calFzzMxList, is wrapped with its cause
            // kept.
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            } else {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    private void calFzzMxList(EngineModel engineModel) throws Exception {
        long time = System.currentTimeMillis();
        List<DynamicObject> ruleList = queryFygjRules(Long.parseLong(engineModel.getOrgId()));
        List<DynamicObject> fyftgzList = FzzEditUtils.queryAllocateRules(Long.parseLong(engineModel.getOrgId()),"jjkc");
        logger.info("步骤1：获取所有相关取数配置结束,获得取数规则条数：{},获得分摊规则条数：{},耗时{}",ruleList.size(),fyftgzList.size(),System.currentTimeMillis()-time);
        // With no gathering rules, no task runs and nothing is saved, although allocation rules
        // were already loaded and logged.
        if(CollectionUtils.isEmpty(ruleList)) {
            return;
        }

        time = System.currentTimeMillis();
        Date start = DateUtils.stringToDate2(engineModel.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(engineModel.getEndDate(), "yyyy-MM-dd");
        // The detail list is loaded once and shared by both gathering tasks.
        List<DynamicObject>  yfmxList = FzzEditUtils.queryValidYfmxList(Long.valueOf(engineModel.getOrgId()), start, end, true, true,"jjkc");
        // This first pass is built with the flag false; the later save pass reuses the same rules
        // and details with true, and only this pass's gatherTableIdsMap is read below.
        YfExpenseGatherTask gatherIdTask = new YfExpenseGatherTask(engineModel, ruleList, yfmxList,false);
        List<Future<Object>> submitReturnFuture = ThreadPoolsService.getInstance().submitReturnFuture(gatherIdTask);
        getFutureList(submitReturnFuture);
        // The allocation task exposes ftStrTableIdsMap, ftTableIdsMap and tableFtIdsMap, which are
        // merged and read after its futures are handled.
        ExpenseFtTask ftTask = new ExpenseFtTask(engineModel, fyftgzList);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ftTask);
        getFutureList(futures);
        // 合并分摊规则与取数规则关联结果集
        for(Map.Entry<String,List<Long>> entry:ftTask.ftStrTableIdsMap.entrySet()) {
            // Keys have the form tableId#ftRuleId; a key without '#' fails here with an index
            // error. Example: key 101#7 with sources [5,6] adds 5 and 6 under table 101, and adds
            // rule 7 to tableFtIdsMap keys 101#5 and 101#6.
            String[] split = entry.getKey().split("#");
            Long tableId=Long.parseLong(split[0]);
            Long ftRuleId=Long.parseLong(split[1]);
            List<Long> sourceTableIds=entry.getValue();
            if(ftTask.ftTableIdsMap.containsKey(tableId)){
                ftTask.ftTableIdsMap.get(tableId).addAll(sourceTableIds);
            }else{
                // The list object itself is stored, so a later key with the same tableId appends
                // into it.
                ftTask.ftTableIdsMap.put(tableId,sourceTableIds);
            }
            for(Long sourceId:sourceTableIds){
                String key=tableId+"#"+sourceId;
                if(ftTask.tableFtIdsMap.containsKey(key)){
                    ftTask.tableFtIdsMap.get(key).add(ftRuleId);
                }else{
                    Set<Long> ftRuleIds = new HashSet<>(2);
                    ftRuleIds.add(ftRuleId);
                    ftTask.tableFtIdsMap.put(key,ftRuleIds);
                }
            }
        }
        // 获取被重复引用的取数规则ID
        HashMap<Long, List<Long>> duplicateGatherIdsMap = new HashMap<>(8);
        // Ids that occur more than once per table are kept. Example: [3,3,4,5,5] gives {3,5}.
        // Tables with no repeats get no entry.
        gatherIdTask.gatherTableIdsMap.forEach((tableId,ids)->{
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            Set<Long> duplicateIds = HashMultiset.create(ids).entrySet().stream()
                    .filter(w->w.getCount()>1)
                    .map(Multiset.Entry::getElement)
                    .collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(duplicateIds)){
                return;
            }
            duplicateGatherIdsMap.put(tableId,new ArrayList<>(duplicateIds));
        });
        // 获取被重复引用的分摊规则ID
        HashMap<Long, List<Long>> duplicateFtIdsMap = new HashMap<>(8);
        // Runs on the merged map, so a source id reached through two allocation rules for the same
        // table counts as duplicated.
        ftTask.ftTableIdsMap.forEach((tableId,ids)->{
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            Set<Long> duplicateIds = HashMultiset.create(ids).entrySet().stream()
                    .filter(w->w.getCount()>1)
                    .map(Multiset.Entry::getElement)
                    .collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(duplicateIds)){
                return;
            }
            duplicateFtIdsMap.put(tableId,new ArrayList<>(duplicateIds));
        });

        // 限制超过600w多以上的不允许取
        for(List<Long> ids:gatherIdTask.gatherTableIdsMap.values()) {
            if (ids.size() > 6000000) {
                throw new KDBizException(ResManager.loadKDString("请细化归集、分摊规则后再重试。", "YfDataGatherEngine_0", "taxc-rdesd"));
            }
        }
        YfExpenseGatherTask gatherSaveTask = new YfExpenseGatherTask(engineModel, ruleList, yfmxList,true);
        // These maps must be assigned before submission, because the task is handed to the pool
        // immediately after.
        gatherSaveTask.duplicateGatherIdsMap = duplicateGatherIdsMap;
        gatherSaveTask.duplicateFtIdsMap=duplicateFtIdsMap;
        gatherSaveTask.tableFtIdsMap=ftTask.tableFtIdsMap;
        List<Future<Object>> gatherSaveTaskFuture = ThreadPoolsService.getInstance().submitReturnFuture(gatherSaveTask);
        getFutureList(gatherSaveTaskFuture);


        // The time measured here covers the span from the detail query through all three passes.
        logger.info("步骤2：获取辅助账明细记录，耗时：{}",System.currentTimeMillis()-time);

    }

    /**
     * 获取费用归集类型参数配置,私有配置优先
     */
    private List<DynamicObject> queryFygjRules(Long orgId) {
        List<DynamicObject> privateEntites=new ArrayList<>(12);
        List<DynamicObject> publicEntites=new ArrayList<>(12);
        //组织私有则优先取私有规则
        // 费用归集参数配置
        QFilter filter = new QFilter("org.id", "=", orgId)
                .and(new QFilter("enable", "=", true))
                .and(new QFilter("ruletype", "=", "private"));
        // Loads only this organization's enabled private headers and flattens their entry rows
        // into one list.
        DynamicObject[] privateRules = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", FYGJ_FILED,
                new QFilter[] { filter });
        for (DynamicObject dynamicObject : privateRules) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            privateEntites.addAll(entryentity);
        }
        // 从规则共享中查找共享给该组织的费用归集参数配置
        QFilter shareFilter = new QFilter("planentity.orgentity.orgid", "=", orgId);
        shareFilter.and("planentity.ruleentity.type", "=", "fygjlx");
        DynamicObjectCollection ruleSharing = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.ruleentity.ruleid as ruleid", new QFilter[] { shareFilter });
        Set<Long> shareIds = ruleSharing.stream().map(m -> m.getLong("ruleid")).collect(Collectors.toSet());
        // With no shared rules, the private entries are returned directly, duplicates included.
        if (shareIds.isEmpty()) {
            return privateEntites;
        }
        // Shared headers are loaded by id and filtered to enabled ones; their entries are merged
        // by getRuleEntry.
        QFilter publicFilter = new QFilter("id", "in", shareIds).and(new QFilter("enable", "=", true));
        DynamicObject[] publicRules = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", FYGJ_FILED,
                new QFilter[] { publicFilter });
        for (DynamicObject dynamicObject : publicRules) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            publicEntites.addAll(entryentity);
        }
        return getRuleEntry(privateEntites,publicEntites);
    }
    
    /**
     * Every private entry is kept. A public entry is added only if its costtype name, a dash and
     * its paytype form a key absent from the private keys. Public keys are not added to the set,
     * so two public entries with the same key both survive. A null name or paytype becomes the
     * text "null" in the key.
     */
    private List<DynamicObject> getRuleEntry( List<DynamicObject> privateEntites,List<DynamicObject> publicEntites) {
        List<DynamicObject> result = new ArrayList<>(12);
        if(!CollectionUtils.isEmpty(privateEntites)) {
            result.addAll(privateEntites);
        }
        HashSet<String> ruleKeySet = new HashSet<>(12);
        result.forEach(ruleEntry->{
            String costtype = ruleEntry.getString("costtype.name");
            String paytype = ruleEntry.getString("paytype");
            String ruleKey = costtype+"-"+paytype;
            ruleKeySet.add(ruleKey);
        });
        publicEntites.forEach(ruleEntry->{
            String costtype = ruleEntry.getString("costtype.name");
            String paytype = ruleEntry.getString("paytype");
            String ruleKey = costtype+"-"+paytype;
            if(!ruleKeySet.contains(ruleKey)) {
                result.add(ruleEntry);
            }
        });
        return result;
    }
    
    /**
     * Drops every entry whose key occurs more than once and keeps none of the copies. Example:
     * keys [X-1, X-1, Y-2] leave only Y-2. Null or empty input gives a new empty list.
     */
    private List<DynamicObject> removeDuplicateEntry(List<DynamicObject> ruleEntities){

        if(ruleEntities==null||ruleEntities.isEmpty()){
            return new ArrayList<>();
        }
        HashSet<String> dulicateRuleKeySet = new HashSet<>(12);
        HashSet<String> ruleKeySet = new HashSet<>(12);
        ruleEntities.forEach(ruleEntry->{
            // Here costtype is read as a referenced object, unlike getRuleEntry, which reads the
            // costtype.name property path.
            String costtype = ruleEntry.getDynamicObject("costtype").getString("name");
            String paytype = ruleEntry.getString("paytype");
            String ruleKey = costtype+"-"+paytype;
            if(!ruleKeySet.contains(ruleKey)) {
                ruleKeySet.add(ruleKey);
            }else {
                dulicateRuleKeySet.add(ruleKey);
            }
        });
        // The second pass is needed because a key is known to be duplicated only after all entries
        // have been seen.
        return ruleEntities.stream().filter(ruleEntry->{
            String costtype = ruleEntry.getDynamicObject("costtype").getString("name");
            String paytype = ruleEntry.getString("paytype");
            String ruleKey = costtype+"-"+paytype;
            return !dulicateRuleKeySet.contains(ruleKey);
        }).collect(Collectors.toList());

    }



}
