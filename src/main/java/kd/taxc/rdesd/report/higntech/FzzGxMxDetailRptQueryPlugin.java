/*
 * Produces detail rows for a report over a filtered date range, cut into calendar-year slices. For
 * each slice it first copies direct rows from rdesd_fzzmx_gx_yft. It then allocates rows from
 * rdesd_fzzmx_gx_wft by multiplying their amounts by shareratio from each rdesd_fzz_gx_ftbl row
 * that has the same month, shares at least one rule id and has the same value in the
 * group-dimension field. Both passes read the same FilterInfo values, use splitByYear, and write
 * into one shared list, so all direct rows come before all allocated rows. Every row has thirteen
 * columns in FIELDS order.
 */
package kd.taxc.rdesd.report.higntech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.rdesd.common.enums.GroupdimeMapEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FzzGxMxDetailRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(FzzGxMxDetailRptQueryPlugin.class);

    /**
     * The row arrays built in queryByWxFt and queryByFt list their values in this order. taxorg,
     * cost, yfxmxx and sbxm are longs, and balance is text.
     */
    private static final String FIELDS[] = new String[]{
            "taxorg",
            "cost",
            "voucherdate",
            "vouchercode",
            "voucherrow",
            "vouchertype",
            "voucherremark",
            "balance",
            "debitlocalcurrency",
            "creditlocalcurrency",
            "balancelocalcurrency",
            "yfxmxx",
            "sbxm"
    };

    private static final DataType TYPES[] = new DataType[]{
            DataType.LongType,
            DataType.LongType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.LongType,
            DataType.LongType
    };

    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        CollectionInput input = new CollectionInput(ROW_META, queryData(reportQueryParam));
        return Algo.create(getClass().getName()).createDataSet(new Input[]{input});
    }

    private Collection<Object[]> queryData(ReportQueryParam reportQueryParam) {
        long time = System.currentTimeMillis();
        // Filled in place by both passes; the order of the two calls sets the order of the rows in
        // the report.
        List<Object[]> result = new ArrayList<>(4096);
        queryByWxFt(reportQueryParam, result);
        queryByFt(reportQueryParam, result);
        logger.info("执行明细查询计算，耗时：{}", System.currentTimeMillis() - time);
        return result;
    }

    private void queryByWxFt(ReportQueryParam reportQueryParam, List<Object[]> result) {
        FilterInfo filter = reportQueryParam.getFilter();
        // A zero value for the cost, yfxmxx or sbxm filter means that column is not restricted
        // below. taxorgfilter is always applied.
        long taxorgfilter = filter.getLong("taxorgfilter");
        long yfxmxxfilter = filter.getLong("yfxmxxfilter");
        long sbxmfilter = filter.getLong("sbxmfilter");
        Date startDate = filter.getDate("startdate");
        Date endDate = filter.getDate("enddate");
        long costtypefilter = filter.getLong("costtypefilter");
        // Each entry maps a slice start to a slice end within one calendar year.
        LinkedHashMap<Date, Date> linkDateMap = splitByYear(startDate, endDate);
        for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
            Date startDatePerYear = entry.getKey();
            Date endDatePerYear = entry.getValue();
            // Records are stored under their annual period. For a slice from 2023-03-01 to
            // 2023-12-31 the match is skssqq 2023-01-01 and skssqz 2023-12-31.
            Date skssqq = DateUtils.getFirstDateOfYear(startDatePerYear);
            Date skssqz = DateUtils.getLastDateOfYear(skssqq);
            QFilter wxftFilter = new QFilter("taxorg", "=", taxorgfilter)
                    .and(new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));
            // Both slice bounds are inclusive, so a voucher dated on a slice edge is included.
            QFilter voucherdateFilter = new QFilter("voucherdate", ">=", startDatePerYear).and("voucherdate", "<=", endDatePerYear);
            wxftFilter.and(voucherdateFilter);
            if (costtypefilter != 0) {
                wxftFilter.and(new QFilter("cost", "=", costtypefilter));
            }
            if (yfxmxxfilter != 0) {
                wxftFilter.and(new QFilter("yfxmxx", "=", yfxmxxfilter));
            }
            if (sbxmfilter != 0) {
                wxftFilter.and(new QFilter("sbxm", "=", sbxmfilter));
            }
            DynamicObjectCollection wxftDyos = QueryServiceHelper.query(
                    "rdesd_fzzmx_gx_yft",
                    "id,taxorg,cost,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark," +
                            "debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance",
                    wxftFilter.toArray());
            for (DynamicObject wxftDyo : wxftDyos) {
                long taxorg = wxftDyo.getLong("taxorg");
                long cost = wxftDyo.getLong("cost");
                String voucherdate = DateUtils.format(wxftDyo.getDate("voucherdate"), "yyyy-MM-dd");
                String vouchercode = wxftDyo.getString("vouchercode");
                String voucherrow = wxftDyo.getString("voucherrow");
                String vouchertype = wxftDyo.getString("vouchertype");
                String voucherremark = wxftDyo.getString("voucherremark");
                BigDecimal debitlocalcurrency = wxftDyo.getBigDecimal("debitlocalcurrency");
                BigDecimal creditlocalcurrency = wxftDyo.getBigDecimal("creditlocalcurrency");
                BigDecimal balancelocalcurrency = wxftDyo.getBigDecimal("balancelocalcurrency");
                String balance = wxftDyo.getString("balance");
                // The yfxmxx value is placed in the yfxmxx output column, at the same position
                // that allocated rows fill from devproject.
                long devproject = wxftDyo.getLong("yfxmxx");
                long sbxm = wxftDyo.getLong("sbxm");
                Object[] objects = {
                        taxorg, cost, voucherdate, vouchercode, voucherrow, vouchertype,
                        voucherremark, balance, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency,
                        devproject,
                        sbxm
                };
                result.add(objects);
            }
        }
    }

    /**
     * 加载辅助账数据
     *
     * @param reportQueryParam
     * @param result
     */
    private void queryByFt(ReportQueryParam reportQueryParam, List<Object[]> result) {
        // Any exception here is logged and thrown on, so the report never shows part of the rows
        // as the whole.
        try {
            FilterInfo filter = reportQueryParam.getFilter();
            long taxorgfilter = filter.getLong("taxorgfilter");
            long yfxmxxfilter = filter.getLong("yfxmxxfilter");
            long sbxmfilter = filter.getLong("sbxmfilter");
            long costtypefilter = filter.getLong("costtypefilter");
            Date startDate = filter.getDate("startdate");
            Date endDate = filter.getDate("enddate");
            //按年分割的区间Map
            LinkedHashMap<Date, Date> linkDateMap = splitByYear(startDate, endDate);
            for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
                Date startDatePerYear = entry.getKey();
                Date endDatePerYear = entry.getValue();
                // Ratio rows are loaded first, so a year with no ratio rows skips the
                // rdesd_fzzmx_gx_wft query altogether.
                DynamicObjectCollection ftblDyos = queryFtbl(taxorgfilter, yfxmxxfilter, sbxmfilter, startDatePerYear, endDatePerYear);
                if (CollectionUtils.isEmpty(ftblDyos)) continue;
                DynamicObjectCollection dftDyos = queryDfy(taxorgfilter, startDatePerYear, endDatePerYear, costtypefilter);
                if (CollectionUtils.isEmpty(dftDyos)) continue;
                // Every wft row is checked against every ratio row of the year, so the work grows
                // with the product of the two counts. One wft row can produce several output rows.
                for (DynamicObject dftDyo : dftDyos) {
                    String monthByWft = dftDyo.getString("month");
                    String dftFtRuleId = dftDyo.getString("ftrule");
                    // ftrule holds rule ids separated by '#'; a row without one shares with no ratio row.
                    HashSet<String> dftFtRuleIdSet = StringUtils.isEmpty(dftFtRuleId) ? new HashSet<>()
                            : new HashSet<>(Arrays.asList(dftFtRuleId.split("#")));
                    for (DynamicObject ftBlDyo : ftblDyos) {
                        String monthByFtbl = ftBlDyo.getString("month");
                        // Months are compared as text, ignoring case.
                        if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                            continue;
                        }
                        String ftRuleId = ftBlDyo.getString("ftrule");
                        if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
                            //为空的不分摊
                            continue;
                        }
                        HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
                        // Leading separators leave empty tokens: "#12#".split("#") gives "" and
                        // "12", and removing "" keeps an empty string from counting as a shared
                        // rule id.
                        ftblRuleIdSet.remove("");
                        // At least one rule id must appear in both sets before the row is
                        // allocated.
                        if (Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet))
                            continue;
                        // The group dimension maps to a field name that is read from both the
                        // ratio row and the wft row. An unmapped dimension skips the ratio row.
                        String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
                        if (StringUtil.isBlank(groupKey)) continue;
                        String groupValue = ftBlDyo.getString(groupKey);
                        // The wft row must carry the same value as the ratio row in that field,
                        // ignoring case.
                        if (!StringUtil.equalsIgnoreCase(groupValue, dftDyo.getString(groupKey))) continue;
                        BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
                        long taxorg = dftDyo.getLong("taxorg");
                        long cost = dftDyo.getLong("cost");
                        String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
                        String vouchercode = dftDyo.getString("vouchercode");
                        String voucherrow = dftDyo.getString("voucherrow");
                        String vouchertype = dftDyo.getString("vouchertype");
                        String voucherremark = dftDyo.getString("voucherremark");
                        // Each amount is scaled by the ratio and rounded half-up to two places:
                        // 10.05 × 0.5 = 5.025 becomes 5.03. A null amount stays null and is not
                        // treated as zero.
                        BigDecimal debitlocalcurrency = dftDyo.getBigDecimal("debitlocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal creditlocalcurrency = dftDyo.getBigDecimal("creditlocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal balancelocalcurrency = dftDyo.getBigDecimal("balancelocalcurrency") == null ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        String balance = dftDyo.getString("balance");
                        // The project and sbxm come from the ratio row, while the voucher fields
                        // and taxorg come from the wft row.
                        long devproject = ftBlDyo.getLong("devproject");
                        long sbxm = ftBlDyo.getLong("sbxm");
                        Object[] objects = {
                                taxorg, cost, voucherdate, vouchercode, voucherrow, vouchertype,
                                voucherremark, balance, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency,
                                devproject,
                                sbxm
                        };
                        result.add(objects);
                    }
                }
            }
        } catch (Exception e) {
            // The full stack trace text is logged before the exception is rethrown.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("加载辅助账数据出现异常:" + exceptionStackTraceMessage);
            throw e;
        }
    }

    /**
     * 辅助账分摊比例表
     *
     * @param taxorgfilter
     * @param yfxmxxfilter
     * @param sbxmfilter
     * @return
     */
    private DynamicObjectCollection queryFtbl(long taxorgfilter, long yfxmxxfilter, long sbxmfilter, Date startDateFilter, Date endDateFilter) {
        // Widens the slice to whole months, so ratio rows are kept when their startdate is on or
        // after the first day of the start month and their enddate is on or before the
        // DateUtils.getDayFirst value of the last day of the end month.
        Date startDate = DateUtils.getFirstDateOfMonth(startDateFilter);
        Date endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDateFilter));
        // The annual period comes from the slice start, as in the other two queries, so a slice
        // must not cross a year boundary; splitByYear ensures this.
        Date skssqq = DateUtils.getFirstDateOfYear(startDate);
        Date skssqz = DateUtils.getLastDateOfYear(skssqq);
        QFilter filter1 = new QFilter("taxorg", "=", taxorgfilter).and("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
        QFilter periodFilter = new QFilter("startdate", ">=", startDate).and("enddate", "<=", endDate);
        filter1.and(periodFilter);
        // The ratio table stores the project in devproject, so yfxmxxfilter is applied to that
        // column.
        if (yfxmxxfilter != 0) {
            filter1.and("devproject", "=", yfxmxxfilter);
        }
        if (sbxmfilter != 0) {
            filter1.and("sbxm", "=", sbxmfilter);
        }

        // costcenter, personno and personname are read so that any of them can serve as the
        // group-dimension field.
        return QueryServiceHelper.query(
                "rdesd_fzz_gx_ftbl",
                "groupdime,taxorg,costcenter,personno,personname,devproject,devproject.paytype,sbxm,shareratio,month,ftrule",
                filter1.toArray());
    }

    /**
     * 取指定日期所在年份的9月30日
     *
     * @param initialDate
     * @return
     */
    public static Date getLastDateOfSpect(Date initialDate) {
        if (initialDate == null) {
            return null;
        }

        Calendar cd = Calendar.getInstance();
        cd.setTime(initialDate);

        // The year is taken with SimpleDateFormat in the default time zone and then parsed back.
        // For example, 2024-05-10 gives 2024-09-30 00:00:00.
        String sept30Text = new SimpleDateFormat("yyyy").format(cd.getTime()) + "-09-30 00:00:00";
        return DateUtils.stringToDate2(sept30Text, "yyyy-MM-dd HH:mm:ss");

    }

    /**
     * Only wft rows of the annual period with voucherdate inside the slice, withinallocate "1",
     * bkjjkc false and baseproject 0 are returned, plus the cost filter when it is nonzero. These
     * are the only rows that queryByFt allocates.
     */
    public DynamicObjectCollection queryDfy(long taxorgfilter, Date startDate, Date endDate, long costtypefilter) {
        Date skssqq = DateUtils.getFirstDateOfYear(startDate);
        Date skssqz = DateUtils.getLastDateOfYear(skssqq);
        QFilter dftFilter = new QFilter("taxorg", "=", taxorgfilter)
                .and(new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));
        QFilter voucherdateFilter = new QFilter("voucherdate", ">=", startDate).and("voucherdate", "<=", endDate);
        dftFilter.and(voucherdateFilter);
        if (costtypefilter != 0) {
            dftFilter.and(new QFilter("cost", "=", costtypefilter));
        }
        dftFilter.and("withinallocate", "=", "1");
        dftFilter.and("bkjjkc", "=", false);
        dftFilter.and("baseproject", "=", 0L);

        return QueryServiceHelper.query(
                "rdesd_fzzmx_gx_wft",
                "id,taxorg,cost,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark," +
                        "debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,month,ftrule",
                dftFilter.toArray());
    }

    /**
     * Cuts the range at year ends. For example, 2022-05-01 to 2024-03-31 gives
     * 2022-05-01→2022-12-31, 2023-01-01→2023-12-31 and 2024-01-01→2024-03-31, and a range inside
     * one year gives a single entry.
     */
    private LinkedHashMap<Date, Date> splitByYear(Date startDate, Date endDate) {
        LinkedHashMap<Date, Date> linkDateMap = new LinkedHashMap<>();
        while (true) {
            Date lastDate = DateUtils.getLastDateOfYear(startDate);
            // If endDate's year is earlier than the current slice's year, the map built so far is
            // returned without a closing entry; when endDate's year is before startDate's year the
            // map is empty.
            if (DateUtils.getYearOfDate(endDate) < DateUtils.getYearOfDate(lastDate)) return linkDateMap;
            if (endDate.compareTo(lastDate) <= 0) {
                break;
            } else {
                linkDateMap.put(startDate, lastDate);
                // Each later slice starts on the first day of the next year.
                startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startDate, 1));
            }
        }
        linkDateMap.put(startDate, endDate);
        return linkDateMap;
    }

}
