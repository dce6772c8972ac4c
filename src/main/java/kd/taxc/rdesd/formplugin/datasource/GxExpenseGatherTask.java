/*
 * Turns the direct-expense gathering rules into "wft" detail records, or into lists of matched
 * source IDs, for one organisation and one period. getValue must run first: it loads the rule
 * headers to map each rule entry to its collect type, finds the accounting organisations related
 * to the first source table, and builds the project and cost-center lookup maps. It then splits
 * the rules into batches of five. executor takes one batch and queries each rule's source table.
 * Without needSaveWftDyo it only records the matched IDs per table in gatherTableIdsMap. With it,
 * it builds one record per row, marks rows that also fall under allocation rules, and saves them
 * in chunks through background tasks.
 */
package kd.taxc.rdesd.formplugin.datasource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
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
 * @Description 直接费用-归集任务
 */
public class GxExpenseGatherTask extends GatherTask {

    /**
     * Lists.partition cuts the rules into consecutive views of this size, so 12 rules become
     * batches of 5, 5 and 2.
     */
    private static final int BATCH_SIZE = 5; //规则集的批大小，单次处理的规则同时处理的数量
    private static final String ENTRY_ENTITY = "entryentity";
    private List<DynamicObject> rules;
    private EngineModel model;
    private List<DynamicObject> yfxmList;

    /**
     * Keyed by rule entry ID and read in getFzzWftMxByVoucher through setting.getLong("id"), so
     * each rule passed to executor must be an entry row and not a header.
     */
    private Map<Long, String> ruleEntryIdToCollectTypeMap = new HashMap<>(8);
    /**
     * When two research projects share a base project, the one processed later in yfxmList wins.
     */
    private Map<Long, Long> baseProjectToYfxmIdMap = new HashMap<>(8);
    /**
     * One cost center can map to several research projects; getFzzWftMxByVoucher links a voucher
     * through it only when the list has exactly one entry.
     */
    private Map<Long, List<Long>> costCenterToYfxmIdsMap = new HashMap<>(8);
    private Map<Long, DynamicObject> yfxmMap = new HashMap<>(8);
    /**
     * Filled from FzzEditUtils.setYfxmSbxmMap; a research project with no entry yields a null sbxm
     * on the record.
     */
    private Map<Long, Long> yfxmIdSbxmIdMap = new HashMap<>(8);
    //key为数据源表id，value为该表处理过的值集合
    public ConcurrentHashMap<Long, List<Long>> gatherTableIdsMap = new ConcurrentHashMap<>(8);
    /**
     * These four field lists are queried only when needSaveWftDyo is true; otherwise only "id" is
     * fetched, because only the IDs are collected.
     */
    private static final String VOUCHER_FILED = "id,project,costcenter,org,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balance";
    private static final String APPORTION_PAY_FILED = "id,taxorg,startdate,enddate,project,project.id,costtype,costtype.id,costtype.name,amount";
    private static final String TAX_DIFF_FILED = "id,org,postingdate,accountingperiod,swjsdqzjtxe,kjdqzjtxw,assetsname,assetsnumber,assetdata,assetdata.assetcode";
    private static final String TDM_RDESD_EXPENSE_FILED = "id,number,taxorg,type,startdate,enddate,baseproject,taxamount,accountingamount";
    /**
     * Stays empty when getValue finds no rule entry; executor then returns at once without
     * querying anything.
     */
    private List<Long> heSuanOrgIds = new ArrayList<>(8);
    public boolean needSaveWftDyo; //是否需要分解为直接费用归集未提交明细
    /*费用化的归集任务对应的重复行数据关联的ID,存期归集表ID+费用化的归集任务ID*/
    public HashMap<Long, List<Long>> duplicateGatherIdsMap = new HashMap<>(1024 * 32);
    /**
     * Passed with duplicateGatherIdsMap into FzzEditUtils.setWftStatus for every record built;
     * this class itself never writes either map.
     */
    public HashMap<Long, List<Long>> duplicateFtIdsMap = new HashMap<>(1024 * 32); //数据来源的单据+来源ID,重复行的费用化的归集任务ID集合
    /**
     * Keys are "tableId#sourceId", the same format addAndSave builds; this class only reads this
     * map.
     */
    public ConcurrentHashMap<String, Set<Long>> tableFtIdsMap = new ConcurrentHashMap<>(1024 * 32); //映射关系,数据来源的单据+来源ID,费用化的归集任务ID集合


    /**
     * Only stores the arguments; the lookup maps and the organisation list stay empty until
     * getValue runs.
     */
    public GxExpenseGatherTask(EngineModel model, List<DynamicObject> rules, List<DynamicObject> yfxmList, boolean needSaveWftDyo) {
        this.model = model;
        this.rules = rules;
        this.yfxmList = yfxmList;
        this.needSaveWftDyo = needSaveWftDyo;

    }

    public List<List<DynamicObject>> getValue() {
        //先获取所有的数据表关联的贴源表，再获取贴源表的组织关联的核算组织
        //先获取所有的规则的表，方便将收集方式跟规则关联上
        Set<Long> ruleIds = rules.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        // The rules are matched on entryentity.id, so the loaded headers are the ones owning the
        // given entry rows.
        QFilter filter = new QFilter("entryentity.id", "in", ruleIds);
        //加载出规则并生成收集方式
        DynamicObject[] ruleList = BusinessDataServiceHelper.load("rdesd_rule_gxfygj", "id,collecttype,entryentity.id,entryentity.table", new QFilter[]{filter});
        DynamicObject sourceTable = null;
        for (DynamicObject dyo : ruleList) {
            for (DynamicObject ruleEntry : dyo.getDynamicObjectCollection(ENTRY_ENTITY)) {
                // Only the table of the first entry met is used to resolve related organisations,
                // whatever tables the later entries name.
                if (sourceTable == null) {
                    sourceTable = ruleEntry.getDynamicObject("table");
                }
                ruleEntryIdToCollectTypeMap.put(ruleEntry.getLong("id"), dyo.getString("collecttype"));
            }
        }
        // Both period ends are parsed in yyyy-MM-dd form; executor parses them again in the same
        // way.
        Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
        List<Long> orgIds = new ArrayList<>(8);
        orgIds.add(Long.parseLong(model.getOrgId())); //当前组织
        if (sourceTable != null) {
            heSuanOrgIds = FzzQueryUtils.getOrgListByRelation(orgIds, start, end, sourceTable);
        }
        for (DynamicObject yfxm : yfxmList) {
            Long yfxmId = yfxm.getLong("id");
            MulBasedataDynamicObjectCollection ysxmz = (MulBasedataDynamicObjectCollection) yfxm.get("ysxmz");
            // A research project with no cost centers contributes nothing to
            // costCenterToYfxmIdsMap.
            List<Long> yfxmCostCenterIds = CollectionUtils.isEmpty(ysxmz) ? new ArrayList<>() : ysxmz.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList());
            //yfxm:costCenterIds[]
            for (Long costCenterId : yfxmCostCenterIds) {
                // Blank cost center references are skipped so that a null or zero key cannot link
                // vouchers to a project.
                if (costCenterId == null || costCenterId == 0) {
                    continue;
                }
                // Creates the list on first sight and appends after that, so a cost center listed
                // by research projects A and B maps to [A, B].
                if (CollectionUtils.isEmpty(costCenterToYfxmIdsMap.get(costCenterId))) {
                    List<Long> ids = new ArrayList<>();
                    ids.add(yfxmId);
                    costCenterToYfxmIdsMap.put(costCenterId, ids);
                } else {
                    List<Long> ids = costCenterToYfxmIdsMap.get(costCenterId);
                    ids.add(yfxmId);
                    costCenterToYfxmIdsMap.put(costCenterId, ids);
                }
            }
            // Projects without a base project can still be found in yfxmMap, but no project ID
            // leads to them.
            Long baseProjectId = yfxm.get("baseproject") == null ? null : yfxm.getDynamicObject("baseproject").getLong("id");
            if (baseProjectId != null && baseProjectId != 0) {
                baseProjectToYfxmIdMap.put(baseProjectId, yfxmId);
            }
            yfxmMap.put(yfxmId, yfxm);
        }
        Map<Long, Long> yfxmSbxmMap = FzzEditUtils.setYfxmSbxmMap(yfxmList, "gqrd", Long.parseLong(model.getOrgId()));
        if (MapUtils.isNotEmpty(yfxmSbxmMap)) {
            yfxmIdSbxmIdMap.putAll(yfxmSbxmMap);
        }
        // The batches are views over the rules list passed to the constructor, so that list must
        // not change while the batches are used.
        return Lists.partition(rules, BATCH_SIZE);
    }


    @Override
    public List<DynamicObject> executor(List<DynamicObject> rules) {
        // With no research projects or no related accounting organisations there is nothing to
        // link, so the batch yields nothing.
        if (yfxmList.isEmpty() || CollectionUtils.isEmpty(heSuanOrgIds)) {
            return new ArrayList<>();
        }
        Date start = DateUtils.stringToDate2(model.getStartDate(), "yyyy-MM-dd");
        Date end = DateUtils.stringToDate2(model.getEndDate(), "yyyy-MM-dd");
        List<DynamicObject> fzzMxList = new ArrayList<>(128);
        PluginProxy<IWftMxExtService> wftMxSaveServiceProxy = getWftMxSaveServiceProxy();
        for (DynamicObject rule : rules) {
            // Records are collected per rule so that each rule's remainder is submitted for saving
            // on its own after its rows are processed.
            List<DynamicObject> fzzMxListBySingleRule = new ArrayList<>(1024 * 128);
            DynamicObject table = rule.getDynamicObject("table");
            String entryName = table.getString("name");
            Long tableId = table.getLong("id");
            String conditionJson = rule.getString("conditionjson");
            DataSet dyoListFromDataSource;
            // The table name picks both the fields queried and the builder used; a rule on any
            // other table is skipped before any cursor is opened.
            if ("tdm_recording_voucher_new".equalsIgnoreCase(entryName)) {
                String filed = needSaveWftDyo ? VOUCHER_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                //处理数据生成直接费用归集未提交明细
                if (needSaveWftDyo) {
                    // IDs are taken in blocks of 10100 but only indices 0 to 9998 are used before
                    // a new block is fetched, so 20000 rows need three fetches.
                    long[] longIds = DBUtils.getLongIds("rdesd_fzzmx_gx_wft", 10100);
                    int i = 0;
                    for (Row row : dyoListFromDataSource) {
                        if (i >= 9999) {
                            longIds = DBUtils.getLongIds("rdesd_fzzmx_gx_wft", 10100);
                            i = 0;
                        }
                        long id = longIds[i];
                        i = i + 1;
                        // The extension service only sees records that were built; a zero-amount
                        // row returns null, which addAndSave ignores.
                        DynamicObject fzzWftDyo = getFzzWftMxByVoucher(row, id, start, end, rule, table);
                        if (fzzWftDyo != null) {
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }
            } else if ("tdm_rd_apportion_pay".equalsIgnoreCase(entryName)) {
                String filed = needSaveWftDyo ? APPORTION_PAY_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                //处理数据生成直接费用归集未提交明细
                if (needSaveWftDyo) {
                    for (Row row : dyoListFromDataSource) {
                        DynamicObject fzzWftDyo = getFzzWftMxByApportionPay(row, start, end, rule, table);
                        if (fzzWftDyo != null) {
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }
            } else if ("tccit_tax_acce_diff".equalsIgnoreCase(entryName)) {
                String filed = needSaveWftDyo ? TAX_DIFF_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                //处理数据生成直接费用归集未提交明细
                if (needSaveWftDyo) {
                    for (Row row : dyoListFromDataSource) {
                        DynamicObject fzzWftDyo = getFzzWftMxByTaxDiff(row, start, end, rule, table);
                        if (fzzWftDyo != null) {
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }
            } else if ("tdm_rdesd_expense".equalsIgnoreCase(entryName)) {
                String filed = needSaveWftDyo ? TDM_RDESD_EXPENSE_FILED : "id";
                dyoListFromDataSource = FzzQueryUtils.queryDataSourceDyoList(Long.parseLong(model.getOrgId()), heSuanOrgIds, start, end, entryName, filed, conditionJson);
                //处理数据生成直接费用归集未提交明细
                if (needSaveWftDyo) {
                    for (Row row : dyoListFromDataSource) {
                        DynamicObject fzzWftDyo = getFzzWftMxByTdmRdesdExpense(row, start, end, rule, table);
                        if (fzzWftDyo != null) {
                            runWftMxSaveServiceProxy(wftMxSaveServiceProxy, entryName, row, fzzWftDyo);
                        }
                        addAndSave(fzzMxListBySingleRule, fzzWftDyo);
                    }
                }
            } else {
                continue;
            }
            // When records are not built, the cursor has not been read yet, so it is walked here
            // to collect the IDs; with records built it was already consumed above.
            if (!needSaveWftDyo) {
                List<Long> ids = new ArrayList<>(8 * 1024);
                if (dyoListFromDataSource != null) {
                    for (Row row : dyoListFromDataSource) {
                        ids.add(row.getLong("id"));
                    }
                    // The first rule on a table stores its list, and later rules on the same table
                    // append to it.
                    gatherTableIdsMap.merge(tableId, ids, (gathered, added) -> {
                        gathered.addAll(added);
                        return gathered;
                    });
                }
            } else {
                // Submits whatever flushSave left below its 5000-record threshold for this rule.
                if (CollectionUtils.isNotEmpty(fzzMxListBySingleRule)) {
                    ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(fzzMxListBySingleRule));
                }
            }
            // 关闭游标列表, 释放内存
            if (dyoListFromDataSource != null) {
                // Closed after every handled rule, whichever branch ran, so each source cursor is
                // released before the next rule's query.
                dyoListFromDataSource.close();
            }
        }
        return fzzMxList;
    }


    /**
     * Builds a record from an R&D expense row. The amount comes from accountingamount when the
     * rule's baseonaccounting flag is set, and from taxamount otherwise. A null or zero amount
     * returns null. The research project is found through the row's baseproject, and the expense
     * type is copied.
     */
    private DynamicObject getFzzWftMxByTdmRdesdExpense(Row dyo, Date start, Date end, DynamicObject setting, DynamicObject table) {
        DynamicObject wftMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_wft_tp"));
        wftMx.set("id", DBUtils.getLongId("rdesd_fzzmx_gx_wft"));
        wftMx.set("number", dyo.get("number"));
        wftMx.set("org", dyo.get("taxorg"));
        wftMx.set("taxorg", Long.parseLong(model.getOrgId()));
        long costId = setting.getLong("costtype.id");
        // A rule without the flag counts as false, so taxamount is used.
        boolean baseonaccounting = setting.get("baseonaccounting") != null && setting.getBoolean("baseonaccounting");
        wftMx.set("cost", costId);
        wftMx.set("skssqq", start);
        wftMx.set("skssqz", end);
        wftMx.set("table", table.get("id"));
        wftMx.set("sourceid", dyo.get("id"));
        Long wftProjectId = dyo.getLong("baseproject");
        wftMx.set("baseproject", wftProjectId);
        // A base project with no research project gives a null key; HashMap accepts it, so yfxmxx
        // and sbxm end up null.
        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        wftMx.set("yfxmxx", yfxmDyo);
        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        wftMx.set("sbxm", sbxmId);
        BigDecimal amount = baseonaccounting ? dyo.getBigDecimal("accountingamount") : dyo.getBigDecimal("taxamount");
        if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
            return null;
        }
        wftMx.set("balancelocalcurrency", amount);
        // voucherdate is derived from the month-end of startdate, so month holds startdate's
        // six-digit year and month.
        wftMx.set("voucherdate", DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(dyo.getDate("startdate"))));
        int dateParse = Integer.parseInt(DateUtils.format(wftMx.getDate("voucherdate"), DateUtils.YYYYMM));
        wftMx.set("month", dateParse);
        wftMx.set("bkjjkc", false);//不可加计扣除，默认否
        wftMx.set("withinallocate", "0");//是否在分摊规则内，默认否

        wftMx.set("expensetype",dyo.getLong("type"));
        return wftMx;
    }

    /**
     * Builds a record from a tax-versus-accounting difference row. The amount is kjdqzjtxw when
     * the rule's baseondepr flag is set, and swjsdqzjtxe otherwise. A null or zero amount returns
     * null. No project or research project is set, and the asset number and name fill vouchercode
     * and voucherremark.
     */
    private DynamicObject getFzzWftMxByTaxDiff(Row dyo, Date start, Date end, DynamicObject setting, DynamicObject table) {
        DynamicObject wftMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_wft_tp"));
        wftMx.set("id", DBUtils.getLongId("rdesd_fzzmx_gx_wft"));
        wftMx.set("org", dyo.get("org"));
        wftMx.set("taxorg", Long.parseLong(model.getOrgId()));
        long costId = setting.getLong("costtype.id");
        boolean baseondepr = setting.get("baseondepr") != null && setting.getBoolean("baseondepr");
        wftMx.set("cost", costId);
        wftMx.set("skssqq", start);
        wftMx.set("skssqz", end);
        wftMx.set("table", table.get("id"));
        wftMx.set("sourceid", dyo.get("id"));
        BigDecimal amount = baseondepr ? dyo.getBigDecimal("kjdqzjtxw") : dyo.getBigDecimal("swjsdqzjtxe");
        if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
            return null;
        }
        wftMx.set("balancelocalcurrency", amount);
        wftMx.set("vouchercode", dyo.get("assetsnumber"));
        //按税法折旧计提摊销，凭证日期取的会计期间
        wftMx.set("voucherdate", DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(dyo.getDate("accountingperiod"))));
        int dateParse = Integer.parseInt(DateUtils.format(wftMx.getDate("voucherdate"), DateUtils.YYYYMM));
        wftMx.set("month", dateParse);
        wftMx.set("voucherremark", dyo.getString("assetsname"));
        wftMx.set("bkjjkc", false);//不可加计扣除，默认否
        wftMx.set("withinallocate", "0");//是否在分摊规则内，默认否
        return wftMx;
    }

    /**
     * Builds a record from an apportioned-payment row. The research project is found through
     * project.id, the amount comes from amount, and the cost type name goes to voucherremark. A
     * null or zero amount returns null. voucherdate is based on the row's end date.
     */
    private DynamicObject getFzzWftMxByApportionPay(Row dyo, Date start, Date end, DynamicObject setting, DynamicObject table) {
        DynamicObject wftMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_wft_tp"));
        wftMx.set("id", DBUtils.getLongId("rdesd_fzzmx_gx_wft"));
        wftMx.set("taxorg", Long.parseLong(model.getOrgId()));
        long costId = setting.getLong("costtype.id");
        Long wftProjectId = dyo.getLong("project.id");
        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        wftMx.set("baseproject", dyo.get("project"));
        wftMx.set("yfxmxx", yfxmDyo);
        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        wftMx.set("sbxm", sbxmId);
        wftMx.set("cost", costId);
        wftMx.set("skssqq", start);
        wftMx.set("skssqz", end);
        wftMx.set("table", table.get("id"));
        wftMx.set("sourceid", dyo.get("id"));
        //直接使用结束日期
        Date voucherDate = dyo.getDate("enddate");
        // A missing end date leaves voucherdate null and month unset.
        Date date = voucherDate == null ? null : DateUtils.getDayFirst(voucherDate);
        wftMx.set("voucherdate", date);
        // Checked after voucherdate is set, so a zero-amount row still returns null whatever its
        // date.
        if (dyo.getBigDecimal("amount") == null || BigDecimal.ZERO.compareTo(dyo.getBigDecimal("amount")) == 0) {
            return null;
        }
        if (date != null) {
            int dateParse = Integer.parseInt(DateUtils.format(wftMx.getDate("voucherdate"), DateUtils.YYYYMM));
            wftMx.set("month", dateParse);
        }
        wftMx.set("balancelocalcurrency", dyo.getBigDecimal("amount"));

        wftMx.set("voucherremark", dyo.getString("costtype.name"));

        wftMx.set("bkjjkc", false);//不可加计扣除，默认否
        wftMx.set("withinallocate", "0");//是否在分摊规则内，默认否
        return wftMx;

    }

    /**
     * Builds a record from a voucher row in three steps. First it chooses the project: the
     * voucher's own project if set, else the only research project's base project, else a
     * cost-center match. Then it scales debit and credit by the rule's ratio and takes their
     * difference as the balance. A zero balance returns null.
     */
    private DynamicObject getFzzWftMxByVoucher(Row voucher, Long id, Date start, Date end, DynamicObject setting, DynamicObject table) {
        DynamicObject wftMx = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_fzzmx_gx_wft_tp"));
        Long voucherProjectId = voucher.get("project") == null ? null : voucher.getLong("project");
        Long voucherCostCenterId = voucher.get("costcenter") == null ? null : voucher.getLong("costcenter");
        String collectType = ruleEntryIdToCollectTypeMap.get(setting.getLong("id"));
        String gjyslx = null;
        Long gjysz = null;
        Long wftProjectId = null;
        // A voucher project of null or zero counts as no project, so the fallbacks below decide
        // the link.
        if (voucherProjectId == null || voucherProjectId == 0) {
            // 01.只有1个研发项目的，直接挂接
            if (yfxmMap.size() == 1) {
                // The only map value is taken by copying the values into a list, so the link does
                // not depend on yfxmList order.
                DynamicObject baseProject = new ArrayList<>(yfxmMap.values()).get(0).getDynamicObject("baseproject");
                wftProjectId = baseProject == null ? null : baseProject.getLong("id");
            } else {
                //配置了收集方式且凭证有成本中心时，按成本中心归集
                if (StringUtils.isNotEmpty(collectType) && voucherCostCenterId != null && voucherCostCenterId != 0) {
                    //04.指定成本中心的,取对应成本中心字段
                    gjyslx = "bos_costcenter";
                    gjysz = voucherCostCenterId;
                    List<Long> yfxmIds = costCenterToYfxmIdsMap.get(voucherCostCenterId);
                    //只有一个研发项目配置了该成本中心时才挂接
                    if (CollectionUtils.isNotEmpty(yfxmIds) && yfxmIds.size() == 1) {
                        DynamicObject baseProject = yfxmMap.get(yfxmIds.get(0)).getDynamicObject("baseproject");
                        wftProjectId = baseProject == null ? null : baseProject.getLong("id");
                    }
                }
            }
        } else {
            // A voucher that names its own project is always linked to it directly, even when that
            // project has no research project.
            gjyslx = "bd_project";
            gjysz = voucherProjectId;
            wftProjectId = voucherProjectId;
        }
        wftMx.set("id", id);
        wftMx.set("gjyslx", gjyslx);
        wftMx.set("gjysz", gjysz);
        wftMx.set("baseproject", wftProjectId);
        Long yfxmId = baseProjectToYfxmIdMap.get(wftProjectId);
        DynamicObject yfxmDyo = yfxmMap.get(yfxmId);
        wftMx.set("yfxmxx", yfxmDyo);
        Long sbxmId = yfxmIdSbxmIdMap.get(yfxmId);
        wftMx.set("sbxm", sbxmId);
        long costId = setting.getLong("costtype.id");
        wftMx.set("cost", costId);
        wftMx.set("org", voucher.get("org"));
        wftMx.set("taxorg", Long.parseLong(model.getOrgId()));
        Date voucherDate = voucher.getDate("voucherdate");
        Date date = voucherDate == null ? null : DateUtils.getDayFirst(voucherDate);
        wftMx.set("voucherdate", date);
        if (date != null) {
            int dateParse = Integer.parseInt(DateUtils.format(wftMx.getDate("voucherdate"), DateUtils.YYYYMM));
            wftMx.set("month", dateParse);
        }
        wftMx.set("vouchercode", voucher.get("vouchercode"));
        wftMx.set("voucherrow", voucher.get("voucherrow"));
        wftMx.set("vouchertype", voucher.get("vouchertype"));
        wftMx.set("voucherremark", voucher.get("voucherremark"));
        //按会计科目归集,需要获取规则配置的“计算比例”
        BigDecimal jsbl = BigDecimal.ONE;
        if (setting.get("jsbl") != null) {
            jsbl = setting.getBigDecimal("jsbl");
        }
        // The amount is scaled and rounded half-up to two places, so a debit of 1000 at ratio 0.35
        // becomes 350.00.
        BigDecimal debitlocalcurrency = voucher.getBigDecimal("debitlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        wftMx.set("debitlocalcurrency", FzzEditUtils.compareBigValue(debitlocalcurrency));
        BigDecimal creditlocalcurrency = voucher.getBigDecimal("creditlocalcurrency").multiply(jsbl).setScale(2, BigDecimal.ROUND_HALF_UP);
        wftMx.set("creditlocalcurrency", FzzEditUtils.compareBigValue(creditlocalcurrency));
        // The balance is taken from the stored values after compareBigValue, so debit 350.00 and
        // credit 0.00 give 350.00.
        BigDecimal amount = wftMx.getBigDecimal("debitlocalcurrency").subtract(wftMx.getBigDecimal("creditlocalcurrency"));
        if (BigDecimal.ZERO.compareTo(amount) == 0) {
            //跳过
            return null;
        }
        wftMx.set("balancelocalcurrency", amount);
        // The source balance is copied as is, apart from the computed balancelocalcurrency.
        wftMx.set("balance", voucher.get("balance"));
        wftMx.set("skssqq", start);
        wftMx.set("skssqz", end);
        wftMx.set("table", table.get("id"));
        wftMx.set("sourceid", voucher.get("id"));
        wftMx.set("costcenter", voucher.get("costcenter"));
        wftMx.set("bkjjkc", false);//不可加计扣除，默认否
        wftMx.set("withinallocate", "0");//是否在分摊规则内，默认否
        return wftMx;
    }

    // 判断当前记录是否同时归集到多条规则上
    private void addAndSave(List<DynamicObject> fzzMxListBySingleRule, DynamicObject fzzWftMx) {
        if (fzzWftMx != null) {
            // Builds the same key format as tableFtIdsMap, so table 12 and source 345 give
            // "12#345".
            String key = fzzWftMx.getString("table") + '#' + fzzWftMx.getString("sourceid");
            Set<Long> ftRuleIds = tableFtIdsMap.get(key);
            if (CollectionUtils.isNotEmpty(ftRuleIds)) {
                // A record whose source row also appears under allocation rules is flagged as
                // inside them, which changes the "0" default set by the builders.
                fzzWftMx.set("withinallocate", "1");
                //记录当前序号对应的所有费用化归集任务Id
                List<String> sortedRuleIds = ftRuleIds.stream().sorted().map(String::valueOf).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(sortedRuleIds)) {
                    String ftrule = "#" + String.join("#", sortedRuleIds) + "#";
                    fzzWftMx.set("ftrule", ftrule);
                }
            }
            // Each record's status is set against the duplicate maps before it joins the save
            // list.
            FzzEditUtils.setWftStatus(Collections.singletonList(fzzWftMx), duplicateGatherIdsMap, duplicateFtIdsMap);
            fzzMxListBySingleRule.add(fzzWftMx);
            //分批次存储
            flushSave(fzzMxListBySingleRule);
        }
    }

    /**
     * 分批次存储
     *
     * @param fzzMxListBySingleRule
     */
    public void flushSave(List<DynamicObject> fzzMxListBySingleRule) {
        // At 5000 records the list is handed to a background save task and then emptied, so
        // gathering for the same rule goes on into the same list object.
        if (fzzMxListBySingleRule.size() >= 5000) {  //大于5000直接存入,避免内存溢出
            ThreadPoolsService.getInstance().submit(new RdesdPartitionSaveTask(fzzMxListBySingleRule));
            fzzMxListBySingleRule.clear();
        }
    }
}
