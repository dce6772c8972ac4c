/*
 * Produces the detail rows of a report as a DataSet built from the report's custom parameters.
 * query passes the parameters to queryData and wraps the returned Object[] rows in an Algo DataSet
 * shaped by ROW_META. queryData first checks, when a specific project is requested with
 * showActual, that the project belongs to the org and period, and returns no rows otherwise. It
 * then optionally collects initial rows plus extra history periods for completed capital requests.
 * Finally it calls FzzQueryUtils.queryYfDetail once per period, passing two lambdas that turn
 * records into rows in the FIELDS column order.
 */
package kd.taxc.rdesd.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.rdesd.common.util.FzzEditUtils;
import kd.taxc.rdesd.common.util.FzzQueryUtils;
import kd.taxc.rdesd.common.util.RdesdFtMapInterface;
import kd.taxc.rdesd.common.util.RdesdWxFtMapInterface;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FzzHzDetailRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * FIELDS and TYPES are parallel arrays: the type at index i belongs to the field at index i.
     * Every row array built below must list its 12 values in this same order.
     */
    private static final String[] FIELDS = {"precost", "cost", "paytype", "voucherdate", "vouchercode", "voucherrow","voucherremark","debitlocalcurrency", "creditlocalcurrency", "balancelocalcurrency", "sbxm", "yfxmxx"};
    private static final DataType[] TYPES = new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType,DataType.StringType, DataType.StringType,  DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType, DataType.LongType};
    /**
     * Built once in the static initializer from FIELDS and TYPES and shared by every query.
     */
    private static final RowMeta ROW_META;

    public FzzHzDetailRptQueryPlugin() {
    }

    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        Collection<Object[]> result = this.queryData(customParam);
        CollectionInput inputs = new CollectionInput(ROW_META, result);
        // The Algo context is named after this class, and the whole collection is passed as the
        // only input.
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    private Collection<Object[]> queryData(Map<String, Object> customParams) {
        String skssqq = (String)customParams.get("skssqq");
        // wcqk is true only when the parameter equals the localized "已完成" text exactly.
        boolean wcqk = ResManager.loadKDString("已完成", "FzzHzDetailRptQueryPlugin_0", "taxc-rdesd").equals(customParams.get("wcqk"));
        String skssqz = (String)customParams.get("skssqz");
        String operationStatus = (String)customParams.get("OperationStatus");
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
        String orgId = (String)customParams.get("orgId");
        // The value is parsed from its string form, so numeric and string parameters both work; an
        // absent key gives null.
        Long sbxmId = customParams.get("sbxmId") == null ? null : Long.parseLong(String.valueOf(customParams.get("sbxmId")));
        Long yfxmId = customParams.get("yfxmId") == null ? null : Long.parseLong(String.valueOf(customParams.get("yfxmId")));
        String zclx = (String)customParams.get("zclx");
        // Unlike sbxmId and yfxmId, these are cast directly, so callers must already supply a Long
        // and a List<Long>.
        Long preCostId = (Long)customParams.get("preCostId");
        List<Long> childCostIds = (List<Long>) customParams.get("child_cost_ids");
        String cellid = (String)customParams.get("cellid");
        Boolean showActual = customParams.get("showActual") == null ? Boolean.FALSE : (Boolean)customParams.get("showActual");
        String type = null;
        // The type is the third '#'-separated segment of cellid; for example, "a#b#c" yields "c".
        if (StringUtils.isNotEmpty(cellid)) {
            String[] split = cellid.split("#");
            type = split[2];
        }

        // Maps a record to a row with its stored amounts unchanged. The paytype column takes the
        // request's zclx value rather than a field of the record.
        RdesdWxFtMapInterface rdesdWxFtMapInterface = wxftDyo -> {
            long precost = wxftDyo.getLong("precost");
            long cost = wxftDyo.getLong("cost");
            String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = wxftDyo.getString("vouchercode");
            String voucherrow = wxftDyo.getString("voucherrow");
            String voucherremark = wxftDyo.getString("voucherremark");
            BigDecimal debitlocalcurrency = wxftDyo.getBigDecimal("debitlocalcurrency");
            BigDecimal creditlocalcurrency = wxftDyo.getBigDecimal("creditlocalcurrency");
            BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
            long devproject = wxftDyo.getLong("yfxmxx");
            long sbxm = wxftDyo.getLong("sbxm");
            return new Object[]{precost, cost, zclx, voucherdate, vouchercode, voucherrow, voucherremark, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency, sbxm, devproject};
        };
        // Maps one source record and one share-ratio record to a row. When the ratio has no other
        // ratios listed, each amount is ratio times source amount, rounded to 2 places HALF_UP;
        // for example, 0.3333 × 100.00 gives 33.33.
        RdesdFtMapInterface rdesdFtMapInterface = (dftDyo, ftBlDyo, yfxmIdPayTypeMap, yfxmIdSbxmIdMap, otherFtblForAdjust) -> {
            BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
            long precost = dftDyo.getLong("precost");
            long cost = dftDyo.getLong("cost");
            String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
            String vouchercode = dftDyo.getString("vouchercode");
            String voucherrow = dftDyo.getString("voucherrow");
            String voucherremark = dftDyo.getString("voucherremark");
            BigDecimal debitlocalcurrency;
            BigDecimal creditlocalcurrency;
            BigDecimal balancelocalcurrency;
            List<BigDecimal> otherRatios = otherFtblForAdjust.get(ftBlDyo.getLong("id"));
            if (CollectionUtils.isEmpty(otherRatios)) {
                debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
            } else {
                // 末笔分摊：总额减去其他分摊比例的金额之和，避免尾差
                BigDecimal debitlocalcurrencyotherFtSum = otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal creditlocalcurrencyotherFtSum = otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal balancelocalcurrencyotherFtSum = otherRatios.stream().map(ratio -> ratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // In the last-share case, with 100.00 split three ways at 1/3, the other shares
                // round to 33.33 + 33.33 = 66.66, so this share becomes 33.34 and the shares add
                // up to the total.
                debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency").subtract(debitlocalcurrencyotherFtSum);
                creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency").subtract(creditlocalcurrencyotherFtSum);
                balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency").subtract(balancelocalcurrencyotherFtSum);
            }

            long devproject = ftBlDyo.getLong("devproject");
            // The yfxmxx/sbxm pair comes from the map passed in; a project missing from it makes
            // this lambda return null instead of a row.
            Long sbxm = yfxmIdSbxmIdMap.get(devproject);
            if (sbxm == null) {
                return null;
            } else {
                return new Object[]{precost, cost, zclx, voucherdate, vouchercode, voucherrow, voucherremark, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency, sbxm, devproject};
            }
        };
        boolean needWxft = (Boolean)customParams.get("needWxft");
        // The membership gate applies only when a non-zero project id is given and showActual is
        // true; in every other case querying continues.
        if (yfxmId != null && showActual && yfxmId != 0L) {
            // In edit mode, the project must be among the valid "jjkc" projects for the org and
            // period. In any other mode, an rdesd_fzz_xm record with exactly these period bounds
            // must exist.
            if ("edit".equalsIgnoreCase(operationStatus)) {
                List<DynamicObject> yfxmList = FzzEditUtils.queryValidYfmxList(Long.parseLong(orgId), startDate, endDate, "jjkc");
                Set<Long> yfxmIds = yfxmList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
                if (!yfxmIds.contains(yfxmId)) {
                    return new ArrayList<>();
                }
            } else {
                QFilter expenseFilter = (new QFilter("taxorg", "=", Long.parseLong(orgId))).and(new QFilter("skssqq", "=", startDate)).and(new QFilter("yfxmxx", "=", yfxmId)).and(new QFilter("skssqz", "=", endDate));
                if (!QueryServiceHelper.exists("rdesd_fzz_xm", new QFilter[]{expenseFilter})) {
                    return new ArrayList<>();
                }
            }
        }

        // Keys are period start dates mapped to end dates, and insertion order is kept, so the
        // requested period is queried first. A history period with the same start date replaces
        // that entry's end date.
        Map<Date, Date> ftAndWxftDateMap = new LinkedHashMap<>(8);
        ftAndWxftDateMap.put(startDate, endDate);
        // Both lists are preallocated to 524288 entries to avoid repeated growth on large results.
        List<Object[]> initRows = new ArrayList<>(524288);
        // Extra periods and initial rows are added only for a completed request with zclx
        // "capital".
        if (wcqk && "capital".equalsIgnoreCase(zclx)) {
            List<DynamicObject> filterZcDyos = FzzEditUtils.getHistoryZcDyos(startDate, Long.parseLong(orgId), sbxmId);
            if (CollectionUtils.isNotEmpty(filterZcDyos)) {
                for (DynamicObject zcDyo : filterZcDyos) {
                    ftAndWxftDateMap.put(zcDyo.getDate("skssqq"), zcDyo.getDate("skssqz"));
                }
            }

            DynamicObjectCollection initYftList = FzzQueryUtils.queryInitYft(orgId, startDate, sbxmId, yfxmId, preCostId, childCostIds, type);
            if (CollectionUtils.isNotEmpty(initYftList)) {
                for (DynamicObject intYft : initYftList) {
                    long precost = intYft.getLong("precost");
                    long cost = intYft.getLong("cost");
                    String voucherdate = DateUtils.format(intYft.getDate("skssqq"), "yyyy-MM-dd");
                    BigDecimal debitlocalcurrency = intYft.getBigDecimal("debitlocalcurrency");
                    BigDecimal creditlocalcurrency = intYft.getBigDecimal("creditlocalcurrency");
                    BigDecimal balancelocalcurrency = intYft.getBigDecimal("balancelocalcurrency");
                    long sbxm = intYft.getLong("sbxm");
                    long yfxmxx = intYft.getLong("yfxmxx");
                    // Initial rows take the period start as voucher date and leave the voucher
                    // code, row and remark null.
                    Object[] initRow = new Object[]{precost, cost, zclx, voucherdate, null, null, null, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency, sbxm, yfxmxx};
                    initRows.add(initRow);
                }
            }
        }

        List<Object[]> resultList = new ArrayList<>(524288);
        // Initial rows come first, followed by each period's detail rows in the map's order.
        resultList.addAll(initRows);
        for (Map.Entry<Date, Date> entry : ftAndWxftDateMap.entrySet()) {
            Collection<Object[]> objects = FzzQueryUtils.queryYfDetail(needWxft, showActual, orgId, entry.getKey(), entry.getValue(), operationStatus, sbxmId, yfxmId, zclx, preCostId, childCostIds, type, rdesdWxFtMapInterface, rdesdFtMapInterface);
            if (CollectionUtils.isNotEmpty(objects)) {
                resultList.addAll(objects);
            }
        }

        return resultList;
    }

    static {
        ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);
    }
}
