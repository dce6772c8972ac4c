/*
 * Opens the rdesd_mxb_gx_rpt report with open parameters for tax org 100, sbxmId 7, the 2023
 * period and wcqk 已完成. It runs the query and compares each row's voucher fields and category
 * columns for report/gx.json. It also checks that the opened model holds the project in xmbh and
 * keeps the passed wcqk.
 */
package kd.taxc.rdesd.report.higntech;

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

class FzzGxMxRptQueryPluginTest {

    private static final String[] FIELDS = {"voucherdate", "vouchertype", "vouchercode", "voucherremark", "kjpzjz", "ryrgfy", "zjtrfy",
            "zjfyycqdtfy", "wxzctxfy", "sjfy", "zbtsfyysyfy", "qtfy", "wtjnwbyjkffy", "wtjwwbyjkffy"};

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(1L, 100L);
        Host.load("report/gx.json");
    }

    /** Opened as the project grid's "查看详情" link opens it. */
    @Test
    void listsTheProjectsRowsUnderTheirCategoryColumn() {
        // The dates and orgs go in as strings, but sbxmId is passed as a Long; the model then
        // holds it in xmbh as 7.
        Map<String, Object> params = new HashMap<>();
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-12-31");
        params.put("orgid", "100");
        params.put("taxorg", "100");
        params.put("sbxmId", 7L);
        params.put("wcqk", "已完成");
        params.put("OperationStatus", "view");
        BaseView report = Host.open("rdesd_mxb_gx_rpt", params);
        List<String> rows = FzzGxMxDetailRptQueryPluginTest.lines(Reports.query(report), FIELDS);

        // G1's 10 falls in kjpzjz and ryrgfy, while G2's 250.00 falls in kjpzjz and qtfy. The two
        // rows therefore land under different category columns.
        assertEquals(Arrays.asList("2023-04-01|记|G1|g|10|10|0|0|0|0|0|0|0|0",
                "2023-04-15|记|G2|a|250.00|0|0|0|0|0|0|250.00|0|0"), rows);
        assertEquals(7L, report.getModel().getDataEntity().getLong("xmbh"));
        assertEquals("已完成", report.getModel().getValue("wcqk"));
    }
}
