/*
 * Checks the rows of the rdesd_fzzmx_gx_rpt report for the data in report/gx.json. It also holds
 * the lines helper that FzzGxMxRptQueryPluginTest reuses. Each test starts from a reset host, a
 * login and the fixture. The test sets tax org 100 and the 2023 date range in the filter fields,
 * runs the query and compares the pipe-joined field values.
 */
package kd.taxc.rdesd.report.higntech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Reports;
import kd.bos.algo.Row;
import kd.bos.mvc.base.BaseView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class FzzGxMxDetailRptQueryPluginTest {

    private static final String[] FIELDS = {"taxorg", "cost", "voucherdate", "vouchercode", "voucherremark", "balance",
            "debitlocalcurrency", "balancelocalcurrency", "yfxmxx", "sbxm"};

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(1L, 100L);
        Host.load("report/gx.json");
    }

    /**
     * Joins each row's values in the given field order with "|". String.valueOf turns a missing
     * value into the text "null", as the balance of the second expected line shows.
     */
    static List<String> lines(List<Row> rows, String... fields) {
        return rows.stream().map(r -> Arrays.stream(fields).map(f -> String.valueOf(r.get(f))).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    @Test
    void listsTheLedgerRowsThenTheRatioShareOfTheSameRuleAndPersonsRows() {
        BaseView report = Host.open("rdesd_fzzmx_gx_rpt", new HashMap<>());
        report.setValue("taxorgfilter", 100L);
        report.setValue("startdate", DateUtils.stringToDate2("2023-01-01", "yyyy-MM-dd"));
        report.setValue("enddate", DateUtils.stringToDate2("2023-12-31", "yyyy-MM-dd"));

        // The G2 line has another cost value and a null balance. Its amounts print with two
        // decimals as 250.00, while G1's print as 10.
        assertEquals(Arrays.asList("100|1480296071733739520|2023-04-01|G1|g|B|10|10|11|7",
                "100|1480297257979382784|2023-04-15|G2|a|null|250.00|250.00|11|7"), lines(Reports.query(report), FIELDS));
    }
}
