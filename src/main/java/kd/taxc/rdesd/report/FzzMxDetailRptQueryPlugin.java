/*
 * Builds the rows of a research-and-development auxiliary ledger detail report from three sources
 * and hands them to the report framework as one in-memory data set. query calls queryData, which
 * appends rows in a fixed order. First come imported opening rows from the input ledger, then
 * non-imported ledger rows for each fiscal segment. Last come rows computed by spreading
 * unallocated amounts over matching allocation ledger lines by their share ratio. All three
 * sources read the same filter fields from the report parameters, and the two segmented sources
 * walk the periods produced by splitByYear. Every row is a 16-element array laid out in the order
 * of FIELDS and TYPES.
 */
package kd.taxc.rdesd.report;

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
import java.util.Objects;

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

/**
 * 辅助账明细-列表查询
 *
 */
public class FzzMxDetailRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(FzzMxDetailRptQueryPlugin.class);
    // 字段名称数组
    private static final String[] FIELDS = {"taxorg", "precost", "cost", "paytype", "voucherdate", "vouchercode", "voucherrow", "vouchertype", "voucherremark", "balance", "debitlocalcurrency", "creditlocalcurrency", "balancelocalcurrency", "yfxmxx", "sbxm", "version"};
    // 字段类型数组
    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType, DataType.LongType, DataType.StringType};
    // 数据行元数据
    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) {
        // Each Object[] from queryData must match ROW_META position by position, so getRowFromYft
        // and the array built in queryByFt have to change together with FIELDS and TYPES.
        CollectionInput inputs = new CollectionInput(ROW_META, queryData(reportQueryParam));
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }


    /**
     * 查询明细数据
     */
    private Collection<Object[]> queryData(ReportQueryParam reportQueryParam) {
        long time = System.currentTimeMillis();
        List<Object[]> result = new ArrayList<>(4096);
        // The call order fixes the row order: imported opening rows first, then ledger rows, then
        // allocated rows; queryData does not sort or merge them.
        queryInitYft(reportQueryParam, result);
        queryByWxFt(reportQueryParam, result);
        queryByFt(reportQueryParam, result);

        logger.info("执行明细查询计算，耗时：{}", System.currentTimeMillis() - time);
        return result;
    }

    /**
     * 查询初始研发投入
     */
    private void queryInitYft(ReportQueryParam reportQueryParam, List<Object[]> result) {
        FilterInfo filter = reportQueryParam.getFilter();
        long taxorgfilter = filter.getLong("taxorgfilter");//纳税主体
        long yfxmxxfilter = filter.getLong("yfxmxxfilter");//研发项目
        long sbxmfilter = filter.getLong("sbxmfilter");//申报项目
        Date startDate = filter.getDate("startdate");//参数中的开始日期
        Date endDate = filter.getDate("enddate");//参数中的结束日期
        long costtypefilter = filter.getLong("costtypefilter");//费用化
        String paytypefilter = filter.getString("paytypefilter");//资本化
        // Opening imports are only loaded when the pay type filter is not exactly "cost"; an empty
        // filter or any other value continues.
        if ("cost".equals(paytypefilter)) {
            return;
        }
        // The capitalization record must match the report span exactly, since its start and end
        // are compared with startdate and enddate by equality; for any other span it is not found
        // and no opening rows are added. The two status values go through ResManager, so the
        // stored text must equal what loadKDString returns.
        QFilter zcFilter = new QFilter("org", "=", taxorgfilter).and("skssqq", "=", startDate).and("skssqz", "=", endDate).and("sbxm", "=", sbxmfilter)
                .and("zclx", "=", ResManager.loadKDString("资本化", "FzzMxDetailRptQueryPlugin_0", "taxc-rdesd"))
                .and("wcqk", "=", ResManager.loadKDString("已完成", "FzzMxDetailRptQueryPlugin_1", "taxc-rdesd"));
        boolean exists = QueryServiceHelper.exists("rdesd_fzz_zc", zcFilter.toArray());
        if (!exists) {
            return;
        }
        // Only imported rows whose period starts before the report start date are read, with no
        // upper bound on voucher date, so every earlier import for the organization is included;
        // sbxm is compared here even when sbxmfilter is 0, unlike the optional filters below.
        QFilter hisYftFilter = new QFilter("taxorg", "=", taxorgfilter).and("skssqq", "<", startDate).and("datasource", "=", "import").and("sbxm", "=", sbxmfilter);
        long precosttypefilter = filter.getLong("precosttypefilter");
        // Each optional id filter is applied only when non-zero, so a value of 0 means no
        // restriction.
        if (precosttypefilter != 0) {
            hisYftFilter.and(new QFilter("precost", "=", precosttypefilter));
        }
        if (costtypefilter != 0) {
            hisYftFilter.and(new QFilter("cost", "=", costtypefilter));
        }
        if (yfxmxxfilter != 0) {
            hisYftFilter.and(new QFilter("yfxmxx", "=", yfxmxxfilter));
        }
        if (sbxmfilter != 0) {
            hisYftFilter.and(new QFilter("sbxm", "=", sbxmfilter));
        }
        if (StringUtils.isNotEmpty(paytypefilter)) {
            QFilter payTypeFilter = new QFilter("paytype", "=", paytypefilter);
            hisYftFilter.and(payTypeFilter);
        }
        hisYftFilter.and("datasource", "=", "import");
        DynamicObjectCollection initYftList = QueryServiceHelper.query("rdesd_fzzmx_yft", "id,taxorg,precost,cost,paytype,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,version", hisYftFilter.toArray(), null);
        for (DynamicObject initYft : initYftList) {
            result.add(getRowFromYft(initYft));
        }
    }

    /**
     * Loads ledger rows that did not come from import, one query per segment from splitByYear.
     * Each segment is matched to the ledger period that begins on the first day of its year and
     * ends on the last day of that year for version hsqj, or on September 30 otherwise. Voucher
     * dates are bounded by the segment itself.
     */
    private void queryByWxFt(ReportQueryParam reportQueryParam, List<Object[]> result) {
        FilterInfo filter = reportQueryParam.getFilter();
        long taxorgfilter = filter.getLong("taxorgfilter");//纳税主体
        long yfxmxxfilter = filter.getLong("yfxmxxfilter");//研发项目
        long sbxmfilter = filter.getLong("sbxmfilter");//申报项目
        Date startDate = filter.getDate("startdate");//参数中的开始日期
        Date endDate = filter.getDate("enddate");//参数中的结束日期
        long costtypefilter = filter.getLong("costtypefilter");//费用化
        String versionfilter = filter.getString("versionfilter");//会税
        //本期有新增研发项目的使用已存系统的未分摊的研发,跨越多个的统计日期,每次都要去查询相应的未分摊后研发并计算
        LinkedHashMap<Date, Date> linkDateMap = splitByYear(startDate, endDate, versionfilter);
        for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
            Date startDatePerYear = entry.getKey();
            Date endDatePerYear = entry.getValue();
            Date skssqq = DateUtils.getFirstDateOfYear(startDatePerYear);
            Date skssqz = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(skssqq) : getLastDateOfSpect(startDatePerYear);
            QFilter wxftFilter = new QFilter("taxorg", "=", taxorgfilter).and(new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz));
            QFilter voucherdateFilter = new QFilter("voucherdate", ">=", startDatePerYear).and("voucherdate", "<=", endDatePerYear);
            wxftFilter.and(voucherdateFilter);
            long precosttypefilter = filter.getLong("precosttypefilter");
            if (precosttypefilter != 0) {
                wxftFilter.and(new QFilter("precost", "=", precosttypefilter));
            }
            if (costtypefilter != 0) {
                wxftFilter.and(new QFilter("cost", "=", costtypefilter));
            }
            if (yfxmxxfilter != 0) {
                wxftFilter.and(new QFilter("yfxmxx", "=", yfxmxxfilter));
            }
            if (sbxmfilter != 0) {
                wxftFilter.and(new QFilter("sbxm", "=", sbxmfilter));
            }
            String paytypefilter = filter.getString("paytypefilter");
            if (StringUtils.isNotEmpty(paytypefilter)) {
                QFilter payTypeFilter = new QFilter("paytype", "=", paytypefilter);
                wxftFilter.and(payTypeFilter);
            }
            // queryInitYft loads only rows whose datasource is import, and this query excludes
            // them, so no row is listed by both sources.
            wxftFilter.and("datasource", "!=", "import");
            DynamicObjectCollection wxftDyos = QueryServiceHelper.query("rdesd_fzzmx_yft", "id,taxorg,precost,cost,paytype,yfxmxx,sbxm,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,version", wxftFilter.toArray());
            for (DynamicObject wxftDyo : wxftDyos) {
                result.add(getRowFromYft(wxftDyo));
            }
        }
    }

    /**
     * 从研发投入台账提取并返回输出行数据
     */
    private Object[] getRowFromYft(DynamicObject yftDyo) {
        long taxorg = yftDyo.getLong("taxorg");
        long precost = yftDyo.getLong("precost");
        long cost = yftDyo.getLong("cost");
        // The voucher date is emitted as yyyy-MM-dd text because ROW_META declares voucherdate as
        // a string column.
        String voucherdate = DateUtils.format(yftDyo.getDate("voucherdate"), "yyyy-MM-dd");
        String vouchercode = yftDyo.getString("vouchercode");
        String voucherrow = yftDyo.getString("voucherrow");
        String vouchertype = yftDyo.getString("vouchertype");
        String voucherremark = yftDyo.getString("voucherremark");
        // Amounts are copied as stored, unlike queryByFt, which scales them by a share ratio.
        BigDecimal debitlocalcurrency = yftDyo.getBigDecimal("debitlocalcurrency");
        BigDecimal creditlocalcurrency = yftDyo.getBigDecimal("creditlocalcurrency");
        BigDecimal balancelocalcurrency = yftDyo.getBigDecimal("balancelocalcurrency");
        String version = yftDyo.getString("version");
        String balance = yftDyo.getString("balance");
        String paytype = yftDyo.getString("paytype");
        long devproject = yftDyo.getLong("yfxmxx");
        long sbxm = yftDyo.getLong("sbxm");
        return new Object[]{//
                taxorg, precost, cost, paytype, voucherdate, vouchercode, voucherrow, vouchertype, voucherremark, balance, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency, devproject, sbxm, version
        };
    }


    /**
     * 未分摊的研发投入 以及 分摊台账
     *
     * @param reportQueryParam 参数
     */
    private void queryByFt(ReportQueryParam reportQueryParam, List<Object[]> result) {
        // Any failure in this source is logged and thrown on, so the report never shows part of
        // the rows as the whole.
        try {
            FilterInfo filter = reportQueryParam.getFilter();
            long taxorgfilter = filter.getLong("taxorgfilter");//纳税主体
            long yfxmxxfilter = filter.getLong("yfxmxxfilter");//研发项目
            long sbxmfilter = filter.getLong("sbxmfilter");//申报项目
            Date startDate = filter.getDate("startdate");//参数中的开始日期
            Date endDate = filter.getDate("enddate");//参数中的结束日期
            long costtypefilter = filter.getLong("costtypefilter");//费用化
            String versionfilter = filter.getString("versionfilter");//会税
            long precosttypefilter = filter.getLong("precosttypefilter");//资本化费用化
            String paytypefilter = filter.getString("paytypefilter");

            //本期有新增研发项目的使用已存系统的未分摊的研发,跨越多个的统计日期,每次都要去查询相应的未分摊后研发并计算
            LinkedHashMap<Date, Date> linkDateMap = splitByYear(startDate, endDate, versionfilter);
            for (Map.Entry<Date, Date> entry : linkDateMap.entrySet()) {
                Date startDatePerYear = entry.getKey();
                Date endDatePerYear = entry.getValue();
                //已存系统的分摊台账,以年为单位
                DynamicObjectCollection ftblDyos = queryFtbl(taxorgfilter, yfxmxxfilter, sbxmfilter, startDatePerYear, endDatePerYear, versionfilter);
                if (CollectionUtils.isEmpty(ftblDyos)) {
                    continue;
                }
                //未分摊的研发投入
                DynamicObjectCollection dftDyos = queryDfy(taxorgfilter, startDatePerYear, endDatePerYear, versionfilter, precosttypefilter, costtypefilter, paytypefilter);
                if (CollectionUtils.isEmpty(dftDyos)) {
                    continue;
                }
                // Each unallocated row is compared with every ledger line of the segment, so one
                // row can yield several output rows, one per ledger line that passes all checks
                // below, or none.
                for (DynamicObject dftDyo : dftDyos) {
                    String monthByWft = dftDyo.getString("month");
                    String dftFtRuleId = dftDyo.getString("ftrule");
                    // ftrule holds rule ids separated by '#'; when it is empty the check below
                    // skips every ledger line for this row.
                    HashSet<String> dftFtRuleIdSet = StringUtils.isEmpty(dftFtRuleId) ? new HashSet<>()
                            : new HashSet<>(Arrays.asList(dftFtRuleId.split("#")));
                    for (DynamicObject ftBlDyo : ftblDyos) {
                        String monthByFtbl = ftBlDyo.getString("month");
                        //相同月份
                        if (!StringUtils.equalsIgnoreCase(monthByWft, monthByFtbl)) {
                            continue;
                        }
                        String ftRuleId = ftBlDyo.getString("ftrule");
                        if (StringUtils.isEmpty(dftFtRuleId) || StringUtils.isEmpty(ftRuleId)) {
                            continue;
                        }
                        HashSet<String> ftblRuleIdSet = new HashSet<>(Arrays.asList(ftRuleId.split("#")));
                        // Dropping the empty token keeps separators such as a trailing '#' from
                        // making two rows appear to share a rule.
                        ftblRuleIdSet.remove("");
                        boolean disjoint = Collections.disjoint(dftFtRuleIdSet, ftblRuleIdSet);
                        //判断规则id是否从集合中取到相同的值
                        if (disjoint) {
                            continue;
                        }
                        // Pay type comes from the unallocated row when set, otherwise from the
                        // ledger line's research project; queryDfy only excludes the opposite
                        // type, so rows with an empty pay type are filtered exactly here.
                        String payType = StringUtils.isEmpty(dftDyo.getString("paytype")) ? ftBlDyo.getString("devproject.paytype") : dftDyo.getString("paytype");
                        //资本化费用化过滤
                        if (StringUtils.isNotEmpty(paytypefilter) && !paytypefilter.equalsIgnoreCase(payType)) {
                            continue;
                        }
                        // 取分组维度对应的字段
                        String groupKey = GroupdimeMapEnum.getEnumByGroupDime(ftBlDyo.getString("groupdime"));
                        if (StringUtil.isBlank(groupKey)) {
                            continue;
                        }
                        //根据分类维度取正确的值
                        String groupValue = ftBlDyo.getString(groupKey);
                        if (!StringUtil.equalsIgnoreCase(groupValue, dftDyo.getString(groupKey))) {
                            continue;
                        }
                        BigDecimal shareratio = ftBlDyo.getBigDecimal("shareratio");
                        long taxorg = dftDyo.getLong("taxorg");
                        long precost = dftDyo.getLong("precost");
                        long cost = dftDyo.getLong("cost");
                        String voucherdate = DateUtils.format(dftDyo.getDate("voucherdate"), "yyyy-MM-dd");
                        String vouchercode = dftDyo.getString("vouchercode");
                        String voucherrow = dftDyo.getString("voucherrow");
                        String vouchertype = dftDyo.getString("vouchertype");
                        String voucherremark = dftDyo.getString("voucherremark");
                        // Each amount is the share ratio times the source amount, rounded half up
                        // to two decimals; for example, ratio 0.5 and a debit of 10.05 give 5.025,
                        // stored as 5.03. A null amount stays null rather than becoming zero.
                        BigDecimal debitlocalcurrency = Objects.isNull(dftDyo.getBigDecimal("debitlocalcurrency")) ? null : shareratio.multiply(dftDyo.getBigDecimal("debitlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal creditlocalcurrency = Objects.isNull(dftDyo.getBigDecimal("creditlocalcurrency")) ? null : shareratio.multiply(dftDyo.getBigDecimal("creditlocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal balancelocalcurrency = Objects.isNull(dftDyo.getBigDecimal("balancelocalcurrency")) ? null : shareratio.multiply(dftDyo.getBigDecimal("balancelocalcurrency")).setScale(2, RoundingMode.HALF_UP);
                        String version = dftDyo.getString("version");
                        String balance = dftDyo.getString("balance");
                        // Research project and declared project come from the ledger line, not the
                        // unallocated row, so each output row is attributed to the project it was
                        // allocated to.
                        long devproject = ftBlDyo.getLong("devproject");
                        long sbxm = ftBlDyo.getLong("sbxm");
                        Object[] objects = new Object[]{//
                                taxorg, precost, cost, payType, voucherdate, vouchercode, voucherrow, vouchertype, voucherremark, balance, debitlocalcurrency, creditlocalcurrency, balancelocalcurrency, devproject, sbxm, version
                        };
                        result.add(objects);
                    }
                }
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("加载辅助账数据出现异常:" + exceptionStackTraceMessage);
            throw e;
        }
    }

    /**
     * 计算跨年的分割期间
     */
    private LinkedHashMap<Date, Date> splitByYear(Date startDate, Date endDate, String versionfilter) {
        // Splits the range into per-year segments keyed by start date, with LinkedHashMap keeping
        // them in chronological order. For version hsqj a segment ends on the last day of its
        // year, otherwise on September 30. Example with hsqj: a start in March of year Y and an
        // end in May of year Y+2 give three segments: March Y to year end, all of Y+1, and January
        // 1 of Y+2 to the end in May.
        LinkedHashMap<Date, Date> linkDateMap = new LinkedHashMap<>();
        while (true) {
            Date lastDate = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(startDate) : getLastDateOfSpect(startDate);
            // Stops without adding a segment once the segment's closing day lies in a later year
            // than endDate; if endDate is in an earlier year than startDate, the map stays empty
            // and callers add no rows.
            if (DateUtils.getYearOfDate(endDate) < DateUtils.getYearOfDate(lastDate)) {
                break;
            }

            if (endDate.compareTo(lastDate) > 0) {
                linkDateMap.put(startDate, lastDate);
                startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startDate, 1));
                continue;
            } else {
                linkDateMap.put(startDate, endDate);
                break;
            }
        }
        return linkDateMap;
    }


    /**
     * 已存系统的分摊台账,以年为单位
     */
    private DynamicObjectCollection queryFtbl(Long taxorgfilter, Long yfxmxxfilter, Long sbxmfilter, Date startDatefilter, Date endDatefilter, String versionfilter) {
        //查询研发分摊台账的月份数据
        Date startDate = DateUtils.getFirstDateOfMonth(startDatefilter);
        // Widens the segment to whole months, from the first day of the start month to the last
        // day of the end month (passed through getDayFirst). It keeps ledger lines whose own
        // startdate and enddate fall inside that span.
        Date endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(endDatefilter));
        Date skssqq = DateUtils.getFirstDateOfYear(startDate);
        Date skssqz = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(skssqq) : getLastDateOfSpect(startDate);
        // The ledger period is derived the same way as in queryByWxFt and queryDfy, so all sources
        // agree on which tax period a segment belongs to.
        QFilter filter1 = new QFilter("taxorg", "=", taxorgfilter).and("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
        QFilter periodFilter = new QFilter("startdate", ">=", startDate).and("enddate", "<=", endDate);
        filter1.and(periodFilter);
        if (yfxmxxfilter != 0) {
            filter1.and("devproject", "=", yfxmxxfilter);
        }
        if (sbxmfilter != 0) {
            filter1.and("sbxm", "=", sbxmfilter);
        }

        return QueryServiceHelper.query("rdesd_fzz_ftbl",
                "groupdime,taxorg,costcenter,personno,personname,devproject,devproject.paytype,sbxm,shareratio,month,ftrule",
                filter1.toArray());
    }

    /**
     * 得到当前日期所在年度的会计年度的最后一天
     *
     * @param date 指定的日期
     * @return 指定日期所在年份的9月30日
     */
    public static Date getLastDateOfSpect(Date date) {
        if (date == null) {
            return null;
        }

        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        // Only the year of the input is kept; the time of day is always midnight because the text
        // is built with 00:00:00.
        String sept30Text = new SimpleDateFormat("yyyy").format(cd.getTime()) + "-09-30 00:00:00";

        return DateUtils.stringToDate2(sept30Text, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 未分摊的研发投入
     */
    private DynamicObjectCollection queryDfy(long taxorgfilter, Date startDate, Date endDate, String versionfilter, long precosttypefilter, long costtypefilter, String paytypefilter) {
        //未分摊的研发投入
        Date skssqq = DateUtils.getFirstDateOfYear(startDate);
        Date skssqz = "hsqj".equalsIgnoreCase(versionfilter) ? DateUtils.getLastDateOfYear(skssqq) : getLastDateOfSpect(startDate);
        // Unlike the other sources, unallocated rows are also matched on version equal to
        // versionfilter.
        QFilter dftFilter = new QFilter("taxorg", "=", taxorgfilter).and(new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz)).and(new QFilter("version", "=", versionfilter));
        QFilter voucherdateFilter = new QFilter("voucherdate", ">=", startDate).and("voucherdate", "<=", endDate);
        dftFilter.and(voucherdateFilter);
        if (precosttypefilter != 0) {
            dftFilter.and(new QFilter("precost", "=", precosttypefilter));
        }
        if (costtypefilter != 0) {
            dftFilter.and(new QFilter("cost", "=", costtypefilter));
        }
        if (StringUtils.isNotEmpty(paytypefilter)) {
            // The test is negative: a filter of cost excludes capital rows and any other non-empty
            // filter excludes cost rows, so rows with an empty pay type are kept.
            QFilter payTypeFilter = new QFilter("paytype", "!=", "cost".equalsIgnoreCase(paytypefilter) ? "capital" : "cost");
            dftFilter.and(payTypeFilter);
        }
        // Only rows flagged for allocation, with bkjjkc false and baseproject 0, are candidates;
        // month and ftrule are selected because queryByFt matches on them.
        dftFilter.and("withinallocate", "=", "1");
        dftFilter.and("bkjjkc", "=", false);
        dftFilter.and("baseproject", "=", 0L);
        return QueryServiceHelper.query("rdesd_fzzmx_wft", "id,taxorg,precost,cost,paytype,costcenter,personno,voucherdate,vouchercode,voucherrow,vouchertype,voucherremark,debitlocalcurrency,creditlocalcurrency,balancelocalcurrency,balance,version,month,ftrule", dftFilter.toArray());
    }


}
