/*
 * Checks the ledger report for one declared project and period. It lists the project's direct
 * ledger rows and then its share of the unallocated rows, with a tail adjustment on the split
 * amounts. run builds the same parameters each time and changes only the status. View reads the
 * final tables, EDIT reads the draft ones. lines turns each report row into one string in FIELDS
 * order, so a whole result can be compared with a short list. Some tests edit the fixture through
 * the save helpers before run, so the report reads those changed records.
 */
package kd.taxc.rdesd.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Reports;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FzzHzDetailRptQueryPluginTest {

    /**
     * Column order of every expected line. Changing it changes every literal below.
     */
    private static final String[] FIELDS = {"precost", "cost", "paytype", "voucherdate", "vouchercode", "voucherrow", "voucherremark",
            "debitlocalcurrency", "creditlocalcurrency", "balancelocalcurrency", "sbxm", "yfxmxx"};
    /**
     * The direct row V1 for project 7, printed in FIELDS order. It leads every view result.
     */
    private static final String DIRECT = "1479589916592111616|5|cost|2023-03-05|V1|1|r|100|0|100|7|11";

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(1L, 100L);
        Host.load("report/ledger.json");
    }

    private static List<String> run(String operationStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", "100");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-12-31");
        params.put("OperationStatus", operationStatus);
        params.put("sbxmId", 7L);
        params.put("zclx", "cost");
        params.put("wcqk", "未完成");
        params.put("needWxft", true);
        return lines(Reports.run("rdesd_hzmx_rpt", params), FIELDS);
    }

    /**
     * String.valueOf prints a missing value as null, so an empty column still takes up its place
     * in the line.
     */
    static List<String> lines(List<Row> rows, String... fields) {
        return rows.stream().map(r -> Arrays.stream(fields).map(f -> String.valueOf(r.get(f))).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    @Test
    void listsTheDirectRowsThenTheShareOfTheUnallocatedRowsWithTheTailAdjustment() {
        // After the direct row comes V2's share, 60.03, taken from the unallocated table.
        assertEquals(Arrays.asList(DIRECT, "1479589916592111616|5|cost|2023-03-20|V2|2|w|60.03|0.00|60.03|7|11"), run("view"));
    }

    @Test
    void listsARowWithoutParentCostTypeAndGivesTheRemainderOfEqualSharesToTheLowerProject() {
        DynamicObject jnjg = BusinessDataServiceHelper.loadSingle("rdesd_fzzmx_yft", "id", new QFilter[] {new QFilter("vouchercode", "=", "V1")});
        // id 0 makes the save insert a copy of V1 as V9, under a different cost type and with no
        // parent cost type.
        jnjg.set("id", 0L);
        jnjg.set("precost", null);
        jnjg.set("cost", 1479593847993459712L);
        jnjg.set("vouchercode", "V9");
        SaveServiceHelper.save(new DynamicObject[] {jnjg});
        // Every sharing row gets ratio 0.5. Row 1 is moved to project 12 and the rest to project
        // 11, so the unallocated amount is split between two projects.
        for (DynamicObject ftbl : BusinessDataServiceHelper.load("rdesd_fzz_ftbl", "id", null)) {
            ftbl.set("shareratio", new BigDecimal("0.5"));
            ftbl.set("devproject", ftbl.getLong("id") == 1L ? 12L : 11L);
            SaveServiceHelper.save(new DynamicObject[] {ftbl});
        }
        DynamicObject wft = BusinessDataServiceHelper.load("rdesd_fzzmx_wft", "id", null)[0];
        // 100.01 split in halves cannot give two equal cent amounts.
        wft.set("debitlocalcurrency", new BigDecimal("100.01"));
        wft.set("balancelocalcurrency", new BigDecimal("100.01"));
        SaveServiceHelper.save(new DynamicObject[] {wft});

        // V9 is listed, with its empty parent cost type read back as 0. Project 11 gets 50.00 of
        // the 100.01, so by the tail adjustment the leftover 50.01 falls to project 12.
        assertEquals(Arrays.asList(DIRECT, "0|1479593847993459712|cost|2023-03-05|V9|1|r|100|0|100|7|11",
                "1479589916592111616|5|cost|2023-03-20|V2|2|w|50.00|0.00|50.00|7|11"), run("view"));
    }

    @Test
    void editModeReadsTheDraftTables() {
        // In EDIT the report reads the draft tables and finds only the draft row V1T of 80.
        assertEquals(Arrays.asList("1479589916592111616|5|cost|2023-03-06|V1T|1|draft|80|0|80|7|11"), run("EDIT"));
    }

    @Test
    void doesNotShareRowsOfAnotherAllocationRule() {
        for (DynamicObject ftbl : BusinessDataServiceHelper.load("rdesd_fzz_ftbl", "id,ftrule", null)) {
            // All sharing rows now belong to rule #r2#, so none matches the unallocated row and
            // only the direct row is listed.
            ftbl.set("ftrule", "#r2#");
            SaveServiceHelper.save(new DynamicObject[] {ftbl});
        }
        assertEquals(Arrays.asList(DIRECT), run("view"));
    }
}
