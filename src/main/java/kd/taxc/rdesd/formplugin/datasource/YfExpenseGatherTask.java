/*
 * Gathers R&D expense detail records for the auxiliary ledger of one tax organization over one tax
 * period. getValue must run first: it loads the rule entries' collect types, the organizations
 * that take part in accounting, and lookup maps from cost centers, base projects and cost types to
 * R&D projects and parent cost types, then splits the rules into batches. executor reads those
 * maps for each batch and queries one of four source tables per rule. When needSaveWftDyo is set,
 * each source row becomes a detail record that is passed to an extension service, marked against
 * allocation rules and submitted to the thread pool in chunks; otherwise only source ids are
 * collected per table in gatherTableIdsMap.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.taxc.rdesd.extpoint.IWftMxExtService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;
import kd.taxc.rdesd.common.util.RdesdPartitionSaveTask;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  数据归集-辅助账-研发费用归集-多线程方式
 */

public class YfExpenseGatherTask extends GatherTask {




    /**
     * Number of rules per batch returned by getValue; for example 12 rules give batches of 5, 5
     * and 2.
     */
    private static final int BATCH_SIZE = 5;
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Rule entries to gather; each is read for its table, conditionjson, costtype, paytype and
     * amount-basis flags.
     */
    private List<DynamicObject> rules;
    private EngineModel model;//引擎模型


    private List<DynamicObject> yfxmList;//研发项目列表
    /**
     * Filled in getValue; the voucher path allows cost-center matching only when the rule entry
     * has a non-empty collect type here.
     */
    private Map<Long, String> ruleEntryIdToCollectTypeMap = new HashMap<>(8);//规则分录id与归集类型的映射
    /**
     * When two R&D projects share one base project, the one later in yfxmList wins, because put
     * overwrites.
     */
    private Map<Long, Long> baseProjectToYfxmIdMap = new HashMap<>(8);//基础项目id与研发项目id的映射
    private Map<Long, Long> costIdMap = new HashMap<>(8);//成本费用类型id与上级成本费用类型id的映射
    /**
     * Each cost center keeps every R&D project that lists it, so the voucher path can tell whether
     * a cost center maps to exactly one project.
     */
    private Map<Long, List<Long>> costCenterToYfxmIdsMap = new HashMap<>(8);//成本中心与研发项目集合的映射
    private Map<Long, DynamicObject> yfxmMap = new HashMap<>(8);//研发项目id与研发项目的映射

    /**
     * Concurrent so that batches can merge their id lists per source table id; filled only when
     * needSaveWftDyo is false.
     */
    public ConcurrentHashMap<Long, List<Long>> gatherTableIdsMap = new ConcurrentHashMap<>(8);//按表维度归集明细id

    private Map<Long, Long> yfxmIdSbxmIdMap = new HashMap<>(8);//研发项目与申报项目的映射

    private static final String VOUCHER_FILED = "id,project,costcenter,org,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark," +
            "debitlocalcurrency,creditlocalcurrency,balance";
    private static final String APPORTION_PAY_FILED = "id,taxorg,startdate,enddate,project,project.id,costtype,costtype.id,costtype.name,amount";
    private static final String TAX_DIFF_FILED = "id,org,postingdate,accountingperiod,swjsdqzjtxe,kjdqzjtxw,assetsname,assetsnumber,assetdata,assetdata.assetcode";
    private static final String TDM_RDESD_EXPENSE_FILED = "id,number,taxorg,type,startdate,enddate,baseproject,taxamount,accountingamount";
    /**
     * Stays empty when getValue finds no source table, and then executor returns an empty list for
     * every batch.
     */
    private List<Long> heSuanOrgIds = new ArrayList<>(8);//所有参与核算的组织id
    /**
     * True builds and saves full detail records; false only collects source ids, and the queries
     * then select just the id field.
     */
    public boolean needSaveWftDyo;
    /**
     * Passed together with duplicateFtIdsMap to FzzEditUtils.setWftStatus for every record built;
     * this class reads these maps but never fills them.
     */
    public HashMap<Long, List<Long>> duplicateGatherIdsMap = new HashMap<>(32768);
    public HashMap<Long, List<Long>> duplicateFtIdsMap = new HashMap<>(32768);
    /**
     * Keyed by source table id and source row id joined with '#', holding the allocation rule ids
     * that reference that row; addAndSave reads it to mark records as within allocation.
     */
    public ConcurrentHashMap<String, Set<Long>> tableFtIdsMap = new ConcurrentHashMap<>(32768);


    public YfExpenseGatherTask(EngineModel model, List<DynamicObject> rules, List<DynamicObject> yfxmList, boolean needSaveWftDyo){
        this.model = model;
        this.rules = rules;
        this.yfxmList = yfxmList;
        this.needSaveWftDyo = needSaveWftDyo;
    }



    /**
     * Loads the shared lookup state that executor depends on, and returns the rules split into
     * batches of BATCH_SIZE.
     */
    public List<List<DynamicObject>> getValue(){
        /*** 预加载数据, 按批次拆分规则 ***/
        // 1.加载规则分录对应的归集类型
        Set<Long> ruleIds = rules.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        // The rules passed in are rule entries, so they are matched against the entry ids of
        // rdesd_rule_fygjlx rather than the header ids.
        QFilter filter = new QFilter("entryentity.id","in",ruleIds);
        DynamicObject[] ruleList = BusinessDataServiceHelper.load("rdesd_rule_fygjlx", "id,collecttype,entryentity.id,entryentity.table", new QFilter[]{filter});
        DynamicObject sourceTable = null;
        for (DynamicObject dyo : ruleList) {
            for (DynamicObject ruleEntry : dyo.getDynamicObjectCollection(ENTRY_ENTITY)) {
                // Only the first entry's table is kept, and that single table decides the
                // organization relation for all rules.
                if(sourceTable==null) {
                    sourceTable = ruleEntry.getDynamicObject("table");
                }
                // Every entry inherits the collect type of its parent header.
                ruleEntryIdToCollectTypeMap.put(ruleEntry.getLong("id"),dyo.getString("collecttype"));
            }
        }

        // 2.查询参与核算的组织
        Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
        List<Long> orgIds = new ArrayList<>(8);
        // The declaring organization is the seed; the related organizations for the period come
        // back from FzzQueryUtils.
        orgIds.add(Long.parseLong(model.getOrgId()));
        if (sourceTable!=null) {
            heSuanOrgIds = FzzQueryUtils.getOrgListByRelation(orgIds, start, end, sourceTable);
        }

        // Builds three lookups from the R&D project list: cost center to project ids, base project
        // to project id, and project id to project.
        for(DynamicObject yfxm: yfxmList){
            //映射:成本中心-研发项目id
            Long yfxmId = yfxm.getLong("id");
            MulBasedataDynamicObjectCollection ysxmz = (MulBasedataDynamicObjectCollection) yfxm.get("ysxmz");
            List<Long> yfxmCostCenterIds = CollectionUtils.isEmpty(ysxmz)? new ArrayList<>() :
                     ysxmz.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList());
            for(Long costCenterId: yfxmCostCenterIds){
                // Null or zero cost center ids are skipped so that they never join the lookup.
                if(costCenterId==null || costCenterId==0L) continue;
                if(CollectionUtils.isEmpty(costCenterToYfxmIdsMap.get(costCenterId))){
                    List<Long> ids = new ArrayList<>();
                    ids.add(yfxmId);
                    costCenterToYfxmIdsMap.put(costCenterId,ids);
                }else {
                    List<Long> ids = costCenterToYfxmIdsMap.get(costCenterId);
                    ids.add(yfxmId);
                    costCenterToYfxmIdsMap.put(costCenterId,ids);
                }
            }

            //映射:基础项目id-研发项目id
            Long baseProjectId = yfxm.get("baseproject")!=null?yfxm.getDynamicObject("baseproject").getLong("id"):null;
            if(baseProjectId!=null && baseProjectId!=0L)
                baseProjectToYfxmIdMap.put(baseProjectId,yfxmId);

            //映射:研发项目id-研发项目对象
            yfxmMap.put(yfxmId,yfxm);
        }

        // Loads every cost type with no filter, so each rule's cost type can be mapped to its
        // parent.
        DynamicObject[] rdesdCostTypes = BusinessDataServiceHelper.load("rdesd_cost_type","id,name,isleaf,parent,paytype", new QFilter[]{});
        costIdMap = Arrays.stream(rdesdCostTypes).collect(Collectors.toMap(a -> a.getLong("id"),b -> b.getLong("parent.id"),(m, n) -> null));

        Map<Long,Long> yfxmSbxmMap = FzzEditUtils.setYfxmSbxmMap(yfxmList, "jjkc", Long.parseLong(model.getOrgId()));
        if(MapUtils.isNotEmpty(yfxmSbxmMap))
            yfxmIdSbxmIdMap.putAll(yfxmSbxmMap);

        // Lists.partition returns consecutive sublists of rules; each one is handed to executor.
        return Lists.partition(rules, BATCH_SIZE);
    }

    /**
     * Processes one batch of rules. For each rule it picks the source table by name, queries rows
     * for the accounting organizations within the period, and either builds records or collects
     * ids. Rules whose table matches none of the four names are skipped before any query runs.
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> rules) {
        // Without R&D projects or accounting organizations, no rule can produce records, so the
        // batch ends early.
        if(yfxmList.isEmpty() || CollectionUtils.isEmpty(heSuanOrgIds))
            return new ArrayList<>();


        Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
        // An end date ending in 12-31 gives version hsqj; any other end date gives dsyj.
        String version = model.getEndDate().endsWith("12-31") ? "hsqj" : "dsyj";
        List<DynamicObject> fzzMxList = new ArrayList<>(16384);

        PluginProxy<IWftMxExtService> wftMxSaveServiceProxy = this.getWftMxSaveServiceProxy();

        for(DynamicObject rule: rules) {
            // Per-rule buffer; addAndSave submits it every 2000 records, and any remainder is
            // submitted after the rule's rows are read.
            List<DynamicObject> fzzMxListBySingleRule = new ArrayList<>(32768);
            DynamicObject table = rule.getDynamicObject("table");
            String entryName = table.getString("name");
            Long tableId = table.getLong("id");
            String conditionJson = rule.getString("conditionjson");
            DataSet dyoListFromDataSource;

            if ("tdm_recording_voucher_new".equalsIgnoreCase(entryName)) {
                String filed = needSaveWftDyo ? VOUCHER_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                if (needSaveWftDyo) {
                    // The voucher path reserves ids in blocks of 10100 but uses only the first
                    // 9999 of each block before fetching a new one. For example, 20000 rows fetch
                    // three blocks: at the start, after 9999 rows and after 19998 rows. An id is
                    // used up even when the row yields no record.
                    long[] longIds = DBUtils.getLongIds("rdesd_fzzmx_wft", 10100);
                    int i = 0;
                    for (Row row : dyoListFromDataSource) {
                        if (i >= 9999) {
                            longIds = DBUtils.getLongIds("rdesd_fzzmx_wft", 10100);
                            i = 0;
                        }
                        long id = longIds[i];
                        i++;

                        // Returns null when the net amount is zero; addAndSave ignores null, so
                        // such rows are neither saved nor counted.
                        DynamicObject fzzWftDyo = this.getFzzWftMxByVoucher(row, id, start, end, rule, version, table);
                        if (fzzWftDyo != null) {
                            // The extension service sees each non-null record before allocation
                            // marking and buffering.
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        this.addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }

            } else if ("tdm_rd_apportion_pay".equalsIgnoreCase(entryName)) {
                String filed = needSaveWftDyo ? APPORTION_PAY_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                if (needSaveWftDyo) {
                    for (Row row : dyoListFromDataSource) {
                        DynamicObject fzzWftDyo = this.getFzzWftMxByApportionPay(row, start, end, rule, version, table);
                        if (fzzWftDyo != null) {
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        this.addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }

            } else if ("tccit_tax_acce_diff".equalsIgnoreCase(entryName)) {
                String filed = needSaveWftDyo ? TAX_DIFF_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                if (needSaveWftDyo) {
                    for (Row row : dyoListFromDataSource) {
                        DynamicObject fzzWftDyo = this.getFzzWftMxByTaxDiff(row, start, end, rule, version, table);
                        if (fzzWftDyo != null) {
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        this.addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }

            } else if("tdm_rdesd_expense".equalsIgnoreCase(entryName)){

                String filed = needSaveWftDyo ? TDM_RDESD_EXPENSE_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                if (needSaveWftDyo) {
                    for (Row row : dyoListFromDataSource) {
                        DynamicObject fzzWftDyo = this.getFzzWftMxByTdmRdesdExpense(row, start, end, rule, version, table);
                        if (fzzWftDyo != null) {
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        this.addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }
            } else {
                continue;
            }

            // In id-only mode the dataset has not yet been iterated, so every row id is read here
            // and appended to the table's existing list.
            if(!needSaveWftDyo){
                List<Long> ids = new ArrayList<>(8192);
                if (dyoListFromDataSource != null) {
                    for (Row row : dyoListFromDataSource) {
                        ids.add(row.getLong("id"));
                    }
                    gatherTableIdsMap.merge(tableId, ids, (gathered, added) -> {
                        gathered.addAll(added);
                        return gathered;
                    });
                }
            } else if (CollectionUtils.isNotEmpty(fzzMxListBySingleRule))
                ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(fzzMxListBySingleRule));

            if (dyoListFromDataSource!=null) {
                // Each rule's DataSet is closed once its rows are consumed; skipped rules never
                // open one.
                dyoListFromDataSource.close();
            }

        }

        return fzzMxList;
    }


    /**
     * @param dyo  数据行
     * @param start 税款所属期起
     * @param end  税款所属期止
     * @param setting 规则
     * @param version 是否汇算期间,dsyj 年内预缴,hsqj 汇算期间
     * @param table  数据源  tdm_rdesd_expense
     */
    private DynamicObject getFzzWftMxByTdmRdesdExpense(Row dyo, Date start, Date end, DynamicObject setting, String version, DynamicObject table) {
        // Each record takes its own id from DBUtils, unlike the voucher path, which uses a
        // reserved block.
        DynamicObject fzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
        fzzMx.set("id",DBUtils.getLongId("rdesd_fzzmx_wft"));
        fzzMx.set("number", dyo.get("number"));

        fzzMx.set("org", dyo.get("taxorg"));
        fzzMx.set("taxorg", Long.parseLong(model.getOrgId()));

        long costId = setting.getLong("costtype.id");
        // The parent cost type is set only when the cost type lookup was loaded.
        if(MapUtils.isNotEmpty(costIdMap)) {
            fzzMx.set("precost", costIdMap.get(costId));
        }
        fzzMx.set("cost",costId);

        // The rule flag picks accountingamount when true, and taxamount when false or absent.
        boolean baseonaccounting = setting.get("baseonaccounting")!=null && setting.getBoolean("baseonaccounting");

        fzzMx.set("version", version);
        fzzMx.set("skssqq", start);
        fzzMx.set("skssqz", end);
        fzzMx.set("table", table.get("id"));
        fzzMx.set("sourceid", dyo.get("id"));

        // The row's base project is looked up among the R&D projects; when there is no match,
        // yfxmxx and sbxm stay null.
        Long wftProjectId = dyo.getLong("baseproject");

        fzzMx.set("baseproject", wftProjectId);

        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        fzzMx.set("yfxmxx", yfxmDyo);
        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        fzzMx.set("sbxm",sbxmId);

        String yfxmPayType = yfxmDyo==null? null : yfxmDyo.getString("paytype");
        // A rule paytype of none defers to the R&D project's paytype, which may be null; byyfxm is
        // true when the result is empty.
        String paytype = "none".equalsIgnoreCase(setting.getString("paytype")) ? yfxmPayType : setting.getString("paytype");
        fzzMx.set("paytype",paytype);
        fzzMx.set("byyfxm", StringUtils.isEmpty(paytype));

        BigDecimal amount = baseonaccounting? dyo.getBigDecimal("accountingamount"):dyo.getBigDecimal("taxamount");
        // Rows with a null or zero amount yield no record.
        if ((amount == null) || BigDecimal.ZERO.compareTo(amount) == 0)
            return null;
        fzzMx.set("balancelocalcurrency",amount);
        fzzMx.set("voucherdate", DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(dyo.getDate("startdate"))));
        // The month is the row start date formatted by the YYYYMM pattern and parsed as an int.
        int dateParse = Integer.parseInt(DateUtils.format(dyo.getDate("startdate"), DateUtils.YYYYMM));
        fzzMx.set("month", dateParse);

        // These are the defaults; addAndSave changes withinallocate to 1 when allocation rules
        // reference the source row.
        fzzMx.set("bkjjkc", false);
        fzzMx.set("withinallocate", "0");
        fzzMx.set("expensetype", dyo.getLong("type"));

        return fzzMx;
    }

    /**
     * @param dyo  数据行
     * @param start 税款所属期起
     * @param end  税款所属期止
     * @param setting 规则
     * @param version 是否汇算期间,dsyj 年内预缴,hsqj 汇算期间
     * @param table  数据源 归集表:  tccit_tax_acce_diff
     */
    private DynamicObject getFzzWftMxByTaxDiff(Row dyo, Date start, Date end, DynamicObject setting, String version, DynamicObject table) {
        // Tax difference rows have no project, so no R&D project, base project or declared project
        // is set on the record.
        DynamicObject fzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
        fzzMx.set("id",DBUtils.getLongId("rdesd_fzzmx_wft"));
        fzzMx.set("org", dyo.get("org"));
        fzzMx.set("taxorg", Long.parseLong(model.getOrgId()));

        long costId = setting.getLong("costtype.id");
        if(MapUtils.isNotEmpty(costIdMap)) {
            fzzMx.set("precost", costIdMap.get(costId));
        }
        fzzMx.set("cost",costId);

        // The rule flag picks kjdqzjtxw when true, and swjsdqzjtxe otherwise.
        boolean baseondepr = setting.get("baseondepr")!=null && setting.getBoolean("baseondepr");
        // A rule paytype of none gives a null paytype here, because there is no project to fall
        // back on, so byyfxm becomes true.
        String paytype = "none".equalsIgnoreCase(setting.getString("paytype")) ? null : setting.getString("paytype");
        fzzMx.set("paytype",paytype);
        fzzMx.set("byyfxm", StringUtils.isEmpty(paytype));

        fzzMx.set("version", version);
        fzzMx.set("skssqq", start);
        fzzMx.set("skssqz", end);
        fzzMx.set("table", table.get("id"));
        fzzMx.set("sourceid", dyo.get("id"));

        BigDecimal amount = baseondepr? dyo.getBigDecimal("kjdqzjtxw") : dyo.getBigDecimal("swjsdqzjtxe");
        // A null or zero amount yields no record, and the id already taken from DBUtils goes
        // unused.
        if ((amount == null) || BigDecimal.ZERO.compareTo(amount) == 0)
            return null;
        fzzMx.set("balancelocalcurrency",amount);
        fzzMx.set("vouchercode",dyo.get("assetsnumber"));
        fzzMx.set("voucherdate", DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(dyo.getDate("accountingperiod"))));
        // Unlike the expense path, the month comes from the derived voucher date rather than
        // straight from the source date.
        int dateParse = Integer.parseInt(DateUtils.format(fzzMx.getDate("voucherdate"), DateUtils.YYYYMM));
        fzzMx.set("month", dateParse);
        fzzMx.set("voucherremark",dyo.getString("assetsname"));
        fzzMx.set("bkjjkc", false);
        fzzMx.set("withinallocate", "0");

        return fzzMx;
    }

    /**
     * @param dyo  数据行
     * @param start 税款所属期起
     * @param end  税款所属期止
     * @param setting 规则
     * @param version 是否汇算期间,dsyj 年内预缴,hsqj 汇算期间
     * @param table  数据源  归集表:  tdm_rd_apportion_pay
     */
    private DynamicObject getFzzWftMxByApportionPay(Row dyo, Date start, Date end, DynamicObject setting, String version, DynamicObject table) {
        DynamicObject fzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
        fzzMx.set("id",DBUtils.getLongId("rdesd_fzzmx_wft"));
        fzzMx.set("taxorg", Long.parseLong(model.getOrgId()));

        long costId = setting.getLong("costtype.id");

        // The project is matched on its id field, while the whole project value is stored as
        // baseproject.
        Long wftProjectId = dyo.getLong("project.id");

        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);

        fzzMx.set("baseproject", dyo.get("project"));

        fzzMx.set("yfxmxx", yfxmDyo);

        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        fzzMx.set("sbxm",sbxmId);

        if(MapUtils.isNotEmpty(costIdMap)) {
            fzzMx.set("precost", costIdMap.get(costId));
        }
        fzzMx.set("cost",costId);

        String yfxmPayType = yfxmDyo==null? null : yfxmDyo.getString("paytype");
        // A rule paytype of none defers to the matched R&D project's paytype; with no match,
        // paytype is null and byyfxm is true.
        String paytype = "none".equalsIgnoreCase(setting.getString("paytype")) ? yfxmPayType : setting.getString("paytype");
        fzzMx.set("paytype",paytype);
        fzzMx.set("byyfxm", StringUtils.isEmpty(paytype));

        fzzMx.set("version", version);
        fzzMx.set("skssqq", start);
        fzzMx.set("skssqz", end);
        fzzMx.set("table", table.get("id"));
        fzzMx.set("sourceid", dyo.get("id"));

        Date voucherDate = dyo.getDate("enddate");
        // Rows without an end date keep a null voucher date and get no month.
        Date date = voucherDate == null ? null : DateUtils.getDayFirst(voucherDate);
        fzzMx.set("voucherdate", date);
        // The amount is checked only after the shared fields are set; a null or zero amount yields
        // no record.
        if(!(dyo.getBigDecimal("amount") == null || BigDecimal.ZERO.compareTo(dyo.getBigDecimal("amount")) == 0)){
            if (date != null) {
                int dateParse = Integer.parseInt(DateUtils.format(fzzMx.getDate("voucherdate"), DateUtils.YYYYMM));
                fzzMx.set("month", dateParse);
            }
            fzzMx.set("balancelocalcurrency",dyo.getBigDecimal("amount"));
            fzzMx.set("voucherremark",dyo.getString("costtype.name"));
            fzzMx.set("bkjjkc", false);
            fzzMx.set("withinallocate", "0");

            return fzzMx;
        }
        return null;
    }

    /**
     * @param voucher  凭证行
     * @param start 税款所属期起
     * @param end  税款所属期止
     * @param setting 规则
     * @param version 是否汇算期间,dsyj 年内预缴,hsqj 汇算期间
     * @param table  数据源  凭证
     * @return 辅助账明细对象
     */
    private DynamicObject getFzzWftMxByVoucher(Row voucher,Long id, Date start, Date end, DynamicObject setting, String version, DynamicObject table) {
        /*** 一行凭证生成一条辅助账明细 ***/
        DynamicObject fzzMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_wft_tp"));
        // Resolves the project in a fixed order: the voucher's own project, then the only R&D
        // project when exactly one exists, then a cost center that maps to exactly one R&D
        // project. The last step applies only when the rule entry has a collect type.
        Long voucherProjectId = voucher.get("project")!=null ? voucher.getLong("project") : null;
        Long voucherCostCenterId = voucher.get("costcenter")!=null ? voucher.getLong("costcenter") : null;
        String collectType = ruleEntryIdToCollectTypeMap.get(setting.getLong("id"));
        String gjyslx = null;
        Long gjysz = null;
        Long wftProjectId = null;

        if(voucherProjectId != null && voucherProjectId!=0L){
            gjyslx = "bd_project";
            gjysz = voucherProjectId;
            wftProjectId = voucherProjectId;
        }else if(yfxmMap.size()==1) {
            DynamicObject baseProject = new ArrayList<>(yfxmMap.values()).get(0).getDynamicObject("baseproject");
            wftProjectId = baseProject!=null ? baseProject.getLong("id") : null;
        } else if(StringUtils.isNotEmpty(collectType) && voucherCostCenterId != null && voucherCostCenterId!=0L){
            gjyslx = "bos_costcenter";
            gjysz = voucherCostCenterId;
            // A cost center linked to two or more projects still sets gjyslx and gjysz, but leaves
            // baseproject null.
            List<Long> yfxmIds = costCenterToYfxmIdsMap.get(voucherCostCenterId);
            if(CollectionUtils.isNotEmpty(yfxmIds) && yfxmIds.size()==1){
                // The id came from yfxmList, so yfxmMap holds the project.
                DynamicObject baseProject = yfxmMap.get(yfxmIds.get(0)).getDynamicObject("baseproject");
                wftProjectId = baseProject!=null ? baseProject.getLong("id") : null;
            }
        }
        fzzMx.set("id",id);
        fzzMx.set("gjyslx", gjyslx);
        fzzMx.set("gjysz", gjysz);

        fzzMx.set("baseproject", wftProjectId);

        // A null or unknown base project id gives a null R&D project and a null declared project.
        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        fzzMx.set("yfxmxx", yfxmDyo);
        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        fzzMx.set("sbxm",sbxmId);

        long costId = setting.getLong("costtype.id");
        if(MapUtils.isNotEmpty(costIdMap)) {
            fzzMx.set("precost", costIdMap.get(costId));
        }
        fzzMx.set("cost",costId);

        String yfxmPayType = yfxmDyo==null? null : yfxmDyo.getString("paytype");

        String paytype = "none".equalsIgnoreCase(setting.getString("paytype")) ? yfxmPayType : setting.getString("paytype");
        fzzMx.set("paytype",paytype);
        fzzMx.set("byyfxm", StringUtils.isEmpty(paytype));

        fzzMx.set("org", voucher.get("org"));
        fzzMx.set("taxorg", Long.parseLong(model.getOrgId()));

        Date voucherDate = voucher.getDate("voucherdate");
        Date date = voucherDate == null ? null : DateUtils.getDayFirst(voucherDate);
        fzzMx.set("voucherdate", date);
        if (date != null) {
            int dateParse = Integer.parseInt(DateUtils.format(fzzMx.getDate("voucherdate"), DateUtils.YYYYMM));
            fzzMx.set("month", dateParse);
        }
        fzzMx.set("vouchercode", voucher.get("vouchercode"));
        fzzMx.set("voucherrow", voucher.get("voucherrow"));
        fzzMx.set("vouchertype", voucher.get("vouchertype"));
        fzzMx.set("voucherremark", voucher.get("voucherremark"));


        // The rule ratio scales both sides and defaults to 1 when absent.
        BigDecimal jsbl = BigDecimal.ONE;
        if(setting.get("jsbl")!=null){
            jsbl = setting.getBigDecimal("jsbl");
        }

        // Scaled values are rounded to 2 places, half up; for example, a debit of 200 with a ratio
        // of 0.35 gives 70.00, and 100.005 with ratio 1 gives 100.01.
        BigDecimal debitlocalcurrency = voucher.getBigDecimal("debitlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        fzzMx.set("debitlocalcurrency", FzzEditUtils.compareBigValue(debitlocalcurrency));

        BigDecimal creditlocalcurrency = voucher.getBigDecimal("creditlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        fzzMx.set("creditlocalcurrency", FzzEditUtils.compareBigValue(creditlocalcurrency));

        // The net amount uses the values stored by compareBigValue; a net of zero, such as equal
        // debit and credit, yields no record.
        BigDecimal amount = fzzMx.getBigDecimal("debitlocalcurrency").subtract(fzzMx.getBigDecimal("creditlocalcurrency"));
        if (BigDecimal.ZERO.compareTo(amount) == 0)
            return null;
        fzzMx.set("balancelocalcurrency",amount);
        // The voucher's own balance is copied as is, separate from the computed net in
        // balancelocalcurrency.
        fzzMx.set("balance",voucher.get("balance"));
        fzzMx.set("version", version);
        fzzMx.set("skssqq", start);
        fzzMx.set("skssqz", end);
        fzzMx.set("table", table.get("id"));
        fzzMx.set("sourceid", voucher.get("id"));
        fzzMx.set("costcenter", voucher.get("costcenter"));
        fzzMx.set("withinallocate", "0");
        fzzMx.set("bkjjkc", false);

        return fzzMx;
    }


    /**
     * Marks allocation membership, sets status through FzzEditUtils, buffers the record and may
     * flush; a null record is ignored.
     */
    private void addAndSave(List<DynamicObject> fzzMxListBySingleRule, DynamicObject fzzWftMx) {
        if (fzzWftMx != null) {
            // The key joins the source table id and the source row id with '#', matching the keys
            // of tableFtIdsMap.
            String key = fzzWftMx.getString("table") + "#" + fzzWftMx.getString("sourceid");
            Set<Long> ftRuleIds = tableFtIdsMap.get(key);
            // 已被分摊规则引用的数据标记为分摊内并记录分摊规则
            if (CollectionUtils.isNotEmpty(ftRuleIds)) {
                fzzWftMx.set("withinallocate", "1");
                // Rule ids are sorted ascending before joining, so the same set always gives the
                // same text; for example, ids 30 and 7 give "#7#30#".
                List<String> sortedRuleIds = ftRuleIds.stream().sorted().map(String::valueOf).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(sortedRuleIds)) {
                    String ftrule ="#" + String.join("#", sortedRuleIds) + "#";
                    fzzWftMx.set("ftrule", ftrule);
                }
            }
            // Status is set one record at a time against the shared duplicate maps, before the
            // record is buffered.
            FzzEditUtils.setWftStatus(Collections.singletonList(fzzWftMx), duplicateGatherIdsMap, duplicateFtIdsMap);
            fzzMxListBySingleRule.add(fzzWftMx);
            flushSave(fzzMxListBySingleRule);
        }
    }


    /**
     * Submits the buffer to the thread pool once it holds 2000 or more records, then clears it so
     * gathering can continue.
     */
    public void flushSave(List<DynamicObject> fzzMxListBySingleRule) {
        if (fzzMxListBySingleRule.size() >= 2000) {
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(fzzMxListBySingleRule));
            fzzMxListBySingleRule.clear();
        }
    }


}
