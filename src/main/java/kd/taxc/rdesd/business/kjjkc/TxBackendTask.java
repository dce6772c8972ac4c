/*
 * A scheduled task that rebuilds one year of deduction records for a list of tax organizations. It
 * maps each tax organization to its accounting organizations and loads that year's actual
 * depreciation rows for them. For each row it takes the latest rdesd_kjjkc_asset deduction cost at
 * or before the row's period. Rows with a nonzero cost are saved to rdesd_kjjkc_taxctx, after the
 * year's existing records for the same tax organizations and data source are deleted in the same
 * transaction. Progress is reported as 0, 1, 99 and then 100.
 */
package kd.taxc.rdesd.business.kjjkc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.rdesd.common.entity.KjjkcTaxctxData;

import org.apache.commons.collections4.CollectionUtils;

public class TxBackendTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TxBackendTask.class);

    /**
     * Changed only through setProgress, so the reported value never goes backwards.
     */
    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    /**
     * 设置进度，只增不减，并限制在0~100之间
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // For example, when progress is 50, setProgress(30) keeps 50, while setProgress(120) first
        // stores 120 and is then clamped to 100.
        if (this.progress < progress) {
            this.progress = progress;
        }
        if (this.progress > 100) {
            this.progress = 100;
        } else if (this.progress < 0) {
            this.progress = 0;
        }
    }

    /**
     * Returns the value after clamping, so feedbackProgress always receives a number from 0 to
     * 100.
     */
    private int getAndSetProgress(int progress) {
        setProgress(progress);
        return getProgress();
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "TxBackendTask_1", "taxc-rdesd"), null);
        //此处可以获取传参
        List<Object> orgids = (List<Object>) params.get("org");
        Date dateyear =  DateUtils.stringToDate2((String) params.get("dateyear"));
        Long userid = Long.parseLong(params.get("userId").toString());
        feedbackProgress(getAndSetProgress(1));
        // The data source is fixed to "system", and that also scopes which existing records get
        // deleted.
        synchrodata(dateyear,"system",orgids,userid);

        feedbackProgress(getAndSetProgress(99));
        // 处理结束

        // 设置自定义数据
        Map<String, Object> result = new HashMap<>(1);
        // Reached only when synchrodata returns normally, because its exceptions propagate out of
        // execute.
        result.put("success", "true");
        feedbackProgress(getAndSetProgress(100));
        feedbackCustomdata(result);
    }

    public void synchrodata(Date dateyear,String datasource,List<Object> orgids,Long userid){
        List<KjjkcTaxctxData> kjjlist = new ArrayList<>();

        Map<Long,List<Long>> orgmap = new HashMap<>(); //税务组织==核算组织
        for(Object orgId : orgids){
            Long orglong = Long.parseLong(orgId.toString());
            TaxResult<List<Long>> accountingOrgIdRes = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(orglong);
            // A tax organization whose lookup fails or returns nothing is only logged. None of its
            // depreciation rows are loaded, yet it stays in orgids, so deleteAndSave still deletes
            // its records for the year.
            if(!accountingOrgIdRes.isSuccess() || CollectionUtils.isEmpty(accountingOrgIdRes.getData())){
                logger.info(orgId + "税务组织未查询到委托核算组织");
            }else{
                orgmap.put(orglong,accountingOrgIdRes.getData());
            }
        }
        synchrodataSingle(orgmap, dateyear, datasource, kjjlist);
        // When no depreciation rows are found, nothing is deleted or saved.
        if(CollectionUtils.isNotEmpty(kjjlist)){
            Map<String, List<DynamicObject>> kjjkcamountLMap = getkjjkcAmountMap(kjjlist);
            DynamicObjectCollection kjjkclist = new DynamicObjectCollection();
            for(KjjkcTaxctxData kjjkcTaxctxData : kjjlist) {
                BigDecimal kjjkcAmount = getkjjkcAmount(kjjkcTaxctxData,kjjkcamountLMap);
                // Zero is tested with compareTo, so a value such as 0.00 is also skipped. This
                // includes rows with no matching asset record. If every row is skipped,
                // deleteAndSave still runs with an empty list and clears the year's records.
                if (kjjkcAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }else{
                    kjjkcTaxctxData.setKjjk(kjjkcAmount);
                }

                DynamicObject tjsjbRecord = BusinessDataServiceHelper.newDynamicObject("rdesd_kjjkc_taxctx");
                tjsjbRecord.set("org", kjjkcTaxctxData.getOrg());
                tjsjbRecord.set("taxcorg", kjjkcTaxctxData.getTaxcorg());
                tjsjbRecord.set("accountingperiod", kjjkcTaxctxData.getAccountingperiod());
                tjsjbRecord.set("assetcode", kjjkcTaxctxData.getAssetcode());
                tjsjbRecord.set("assetname", kjjkcTaxctxData.getAssetname());
                tjsjbRecord.set("calctaxbase", kjjkcTaxctxData.getCalctaxbase());
                tjsjbRecord.set("kjjkccost", kjjkcTaxctxData.getKjjkccost());
                tjsjbRecord.set("kjjkcper", kjjkcTaxctxData.getKjjkcper());
                tjsjbRecord.set("taxcurrentamount", kjjkcTaxctxData.getTaxcurrentamount());
                tjsjbRecord.set("taxcurrentkjjamount", kjjkcTaxctxData.getTaxcurrentkjjamount());
                tjsjbRecord.set("taxyearamount", kjjkcTaxctxData.getTaxyearamount());
                tjsjbRecord.set("taxyearkjjamount", kjjkcTaxctxData.getTaxyearkjjamount());
                tjsjbRecord.set("taxcumulativeamount", kjjkcTaxctxData.getTaxcumulativeamount());
                tjsjbRecord.set("taxcumulativekjjamount", kjjkcTaxctxData.getTaxcumulativekjjamount());
                tjsjbRecord.set("datasource", datasource);
                // Both creator and modifier are the user who started the task.
                tjsjbRecord.set("creator", userid);
                tjsjbRecord.set("modifier", userid);
                kjjkclist.add(tjsjbRecord);
            }
            deleteAndSave(kjjkclist, dateyear, datasource, orgids);
        }
    }

    private void deleteAndSave(DynamicObjectCollection kjjkclist, Date dateyear, String datasource, List<Object> orgids) {
        // Matches every record of the given tax organizations and data source whose period falls
        // in dateyear's calendar year, bounds included.
        QFilter qFilter = new QFilter("taxcorg", "in", orgids)
                .and(new QFilter("datasource", "=", datasource))
                .and(new QFilter("accountingperiod", "<=", DateUtils.getLastDateOfYear(dateyear))).and(new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfYear(dateyear)));
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("updateModifyDate", "false");
        // The delete and the save share one transaction: a failure of either rolls back both and
        // is rethrown.
        try (TXHandle h = TX.required()) {
            try {
                // The delete runs before the save; saving first would let this year filter remove
                // the newly saved records.
                DeleteServiceHelper.delete("rdesd_kjjkc_taxctx", new QFilter[]{qFilter});
                OperationServiceHelper.executeOperate("save", "rdesd_kjjkc_taxctx", kjjkclist.toArray(new DynamicObject[0]), operateOption);
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
    }

    private BigDecimal getkjjkcAmount(KjjkcTaxctxData kjjkcTaxctxData, Map<String, List<DynamicObject>> kjjkcamountLMap) {
        // The key must match the one built in getkjjkcAmountMap. For example, org 10, tax
        // organization 20 and asset A1 give the key "10_20_A1".
        String key =kjjkcTaxctxData.getOrg()+"_"+kjjkcTaxctxData.getTaxcorg()+"_"+kjjkcTaxctxData.getAssetcode();
        if(kjjkcamountLMap.containsKey(key)){
            List<DynamicObject> list = kjjkcamountLMap.get(key);
            Date date = kjjkcTaxctxData.getAccountingperiod();
            // Keeps the records dated on or before the row's period, in ascending order. For
            // records of Jan (cost 100), Mar (150) and Jun (200), a row for Apr returns 150. A row
            // earlier than all of them gets zero.
            list = list.stream().filter(v -> v.getDate("accountingperiod").before(date) || v.getDate("accountingperiod").equals(date)).sorted(Comparator.comparing(v -> v.getDate("accountingperiod"))).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(list)){
                return list.get(list.size() - 1).getBigDecimal("kjjkccost");
            }else{
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    private Map<String, List<DynamicObject>> getkjjkcAmountMap(List<KjjkcTaxctxData> kjjlist) {
        // The three id sets are filtered independently, so the load can return combinations that
        // no row uses. These only produce keys that are never looked up.
        Set<Long> orgids = kjjlist.stream().map(v -> v.getOrg()).collect(Collectors.toSet());
        Set<Long> taxcorgids = kjjlist.stream().map(v -> v.getTaxcorg()).collect(Collectors.toSet());
        Set<String> assetcdeids = kjjlist.stream().map(v -> v.getAssetcode()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("accountorg", "in", orgids).and(new QFilter("taxcorg", "in", taxcorgids))
                .and(new QFilter("assetcode.assetcode", "in", assetcdeids));
        DynamicObject[] list = BusinessDataServiceHelper.load("rdesd_kjjkc_asset", MetadataUtil.getAllSubFieldString("rdesd_kjjkc_asset"),
                new QFilter[]{qFilter});
        if(list!=null && list.length>0){
            Map<String,List<DynamicObject>> map = new HashMap<>();
            for(DynamicObject dynamicObject : list){
                // Groups records per organization, tax organization and asset. Lists stay unsorted
                // here and are ordered on each lookup in getkjjkcAmount.
                String key = dynamicObject.get("accountorg.id")+"_"+dynamicObject.get("taxcorg.id")+"_"+dynamicObject.get("assetcode.assetcode");
                if(map.containsKey(key)){
                    map.get(key).add(dynamicObject);
                }else{
                    List<DynamicObject> newlist = new ArrayList<>(1);
                    newlist.add(dynamicObject);
                    map.put(key, newlist);
                }
            }
            return map;
        }else{
            // With no asset records at all, every row's amount becomes zero and no row is saved.
            return new HashMap<>();
        }
    }

    public void synchrodataSingle(Map<Long,List<Long>> orgmap, Date dateyear, String datasource, List<KjjkcTaxctxData> kjjlist) {
        // Flattens the accounting organizations of all tax organizations into one filter list.
        List<Long> orgids = new ArrayList<>();
        for(Map.Entry<Long, List<Long>> entry : orgmap.entrySet()){
            orgids.addAll(entry.getValue());
        }
        QFilter qFilter = new QFilter("org", "in", orgids).and(new QFilter("accountingperiod", "<=", DateUtils.getLastDateOfYear(dateyear))).and(new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfYear(dateyear)));
        DynamicObject[] list = BusinessDataServiceHelper.load("tdm_actual_depreciation", MetadataUtil.getAllSubFieldString("tdm_actual_depreciation"),
                new QFilter[]{qFilter});
        for(DynamicObject dynamicObject : list){
            // Maps the row's accounting organization back to the tax organization it was found
            // under.
            Long org = getTaxcOrg(dynamicObject.getLong("org.id"),orgmap);
            KjjkcTaxctxData data = new KjjkcTaxctxData(dynamicObject.getDate("accountingperiod"),dynamicObject.getString("assetcode"), dynamicObject.getString("assetname"), dynamicObject.getLong("org.id"),
                    org, dynamicObject.getBigDecimal("calctaxbase"), dynamicObject.getBigDecimal("taxcurrentamount"),
                    BigDecimal.ZERO, dynamicObject.getBigDecimal("taxyearamount"), BigDecimal.ZERO, dynamicObject.getBigDecimal("taxcumulativeamount"),
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, datasource);
            kjjlist.add(data);
        }
    }

    /**
     * Returns the first tax organization, in HashMap iteration order, whose list contains the
     * accounting organization. When an accounting organization belongs to several tax
     * organizations, which one is chosen depends on that order. Rows loaded in synchrodataSingle
     * are filtered to organizations from orgmap, so they never fall through to 0L.
     */
    private Long getTaxcOrg(Long org, Map<Long, List<Long>> orgmap) {
        for(Map.Entry<Long, List<Long>> entry : orgmap.entrySet()){
            if(entry.getValue().contains(org)){
                return entry.getKey();
            }
        }
        return 0L;
    }
}
