/*
 * Checks the rows that the rdesd_fzzmx_rpt report returns for the data in report/ledger.json.
 * Before each test the host is reset, logged in with 1 and 100, and loaded with the fixture.
 * query() opens the report, sets tax org 100, the 2023 date range and version hsqj in its filter
 * fields, and runs it. It then turns each row into a pipe-joined line of the FIELDS values. Some
 * tests edit the first stored rdesd_fzzmx_wft row and save it before querying, so the expected
 * lines show how its ftrule and costcenter decide which lines follow DIRECT.
 */
package kd.taxc.rdesd.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Reports;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class FzzMxDetailRptQueryPluginTest {

    /**
     * FIELDS fixes the column order of every expected line. DIRECT is the one line that every test
     * expects first, whatever the rdesd_fzzmx_wft rows hold.
     */
    private static final String[] FIELDS = {"taxorg", "precost", "cost", "paytype", "voucherdate", "vouchercode", "vouchertype",
            "debitlocalcurrency", "balancelocalcurrency", "yfxmxx", "sbxm", "version"};
    private static final String DIRECT = "100|1479589916592111616|5|cost|2023-03-05|V1|记|100|100|11|7|hsqj";

    @BeforeEach
    void seed() {
        // Reset comes first so each test starts from the fixture alone, because the tests below
        // save changes to stored rows.
        Host.reset();
        Host.login(1L, 100L);
        Host.load("report/ledger.json");
    }

    /** The user fills the filter panel of the ledger report for the tax org and 2023, then queries. */
    private static List<String> query() {
        BaseView report = Host.open("rdesd_fzzmx_rpt", new java.util.HashMap<>());
        report.setValue("taxorgfilter", 100L);
        report.setValue("startdate", DateUtils.stringToDate2("2023-01-01", "yyyy-MM-dd"));
        report.setValue("enddate", DateUtils.stringToDate2("2023-12-31", "yyyy-MM-dd"));
        report.setValue("versionfilter", "hsqj");
        return FzzHzDetailRptQueryPluginTest.lines(Reports.query(report), FIELDS);
    }

    @Test
    void listsTheLedgerRowsThenEachRatioShareOfTheUnallocatedRows() {
        // Both V2 lines share date, code and voucher type. They split the amount as 60.03 and
        // 40.02 over yfxmxx 11 and 12, one line for each share.
        assertEquals(Arrays.asList(DIRECT,
                "100|1479589916592111616|5|cost|2023-03-20|V2|记|60.03|60.03|11|7|hsqj",
                "100|1479589916592111616|5|cost|2023-03-20|V2|记|40.02|40.02|12|7|hsqj"), query());
    }

    @Test
    void doesNotShareRowsOfAnotherAllocationRuleOrGroupValue() {
        // Only the first stored rdesd_fzzmx_wft row is changed, so the fixture must hold at least
        // one. The load reads just id, ftrule and costcenter.
        DynamicObject wft = BusinessDataServiceHelper.load("rdesd_fzzmx_wft", "id,ftrule,costcenter", null)[0];
        // With another rule in ftrule the shares disappear and only DIRECT is returned.
        wft.set("ftrule", "#r2#");
        SaveServiceHelper.save(new DynamicObject[] {wft});
        assertEquals(Arrays.asList(DIRECT), query());
        // Restoring #r1# leaves costcenter 8 as the one change, and that change alone must also
        // drop the shares.
        wft.set("ftrule", "#r1#");
        wft.set("costcenter", 8L);
        SaveServiceHelper.save(new DynamicObject[] {wft});
        assertEquals(Arrays.asList(DIRECT), query());
    }

    @Test
    void aRowWithoutAllocationRuleDoesNotStopTheSharesOfTheNextRows() {
        DynamicObject wft = BusinessDataServiceHelper.load("rdesd_fzzmx_wft", "id,ftrule", null)[0];
        // The row is first saved without a rule. Then, with id set to 0, it is saved again holding
        // #r1#. The test expects three lines (DIRECT and two shares), so the row without a rule
        // must not stop the shares.
        wft.set("ftrule", null);
        SaveServiceHelper.save(new DynamicObject[] {wft});
        wft.set("id", 0L);
        wft.set("ftrule", "#r1#");
        SaveServiceHelper.save(new DynamicObject[] {wft});
        assertEquals(3, query().size());
    }
}
