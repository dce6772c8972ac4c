/*
 * Opens the rdesd_mxb_rpt report with its inputs passed as open parameters, not typed into filter
 * fields. It runs the query and compares each row's voucher fields and amount columns. The open
 * helper fixes tax org 100, sbxm 7 and the 2023 period, and takes zclx and wcqk from the test. The
 * two tests therefore show which rows of report/ledger.json each zclx and wcqk pair selects.
 */
package kd.taxc.rdesd.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Reports;
import kd.bos.mvc.base.BaseView;

class FzzMxRptQueryPluginTest {

    /**
     * The four voucher fields come first, then the amount columns. In every expected line the
     * amount fills kjpzjz, sfgd and ryrg, and every other column is 0.
     */
    private static final String[] FIELDS = {"voucherdate", "vouchertype", "vouchercode", "voucherremark", "kjpzjz", "sfgd", "ryrg",
            "zjtr", "zjfy", "wxzctx", "xcpsjf", "qt", "jnjg", "wtjwjg"};

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(1L, 100L);
        Host.load("report/ledger.json");
    }

    /**
     * Builds the open parameters, all as strings; only zclx and wcqk differ between the tests.
     */
    private static BaseView open(String zclx, String wcqk) {
        Map<String, Object> params = new HashMap<>();
        params.put("taxorg", "100");
        params.put("sbxm", "7");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-12-31");
        params.put("zclx", zclx);
        params.put("wcqk", wcqk);
        params.put("OperationStatus", "view");
        return Host.open("rdesd_mxb_rpt", params);
    }

    @Test
    void listsTheProjectsRowsUnderTheirCategoryColumn() {
        BaseView report = open("cost", "未完成");
        List<String> rows = FzzHzDetailRptQueryPluginTest.lines(Reports.query(report), FIELDS);

        // V2 shows 60.03, the same amount as its yfxmxx 11 share in FzzMxDetailRptQueryPluginTest,
        // and no line appears for the 40.02 share.
        assertEquals(Arrays.asList("2023-03-05|记|V1|r|100|100|100|0|0|0|0|0|0|0",
                "2023-03-20|记|V2|w|60.03|60.03|60.03|0|0|0|0|0|0|0"), rows);
        // Opening also fills the model: sbxm, passed as the text "7", reads back from xmmc as the
        // long 7, and zclx keeps the passed value.
        assertEquals(7L, report.getModel().getDataEntity().getLong("xmmc"));
        assertEquals("cost", report.getModel().getValue("zclx"));
    }

    @Test
    void completedCapitalProjectAddsOpeningRowsAndUnfinishedHistoryYears() {
        List<String> rows = FzzHzDetailRptQueryPluginTest.lines(Reports.query(open("capital", "已完成")), FIELDS);

        // Although the period is 2023, both lines come from earlier years: an INIT line dated
        // 2021-01-01 and a V0 line from 2022. No 2023 voucher appears.
        assertEquals(Arrays.asList("2021-01-01|记|INIT|期初|10|10|10|0|0|0|0|0|0|0",
                "2022-06-01|记|V0|h|30|30|30|0|0|0|0|0|0|0"), rows);
    }
}
