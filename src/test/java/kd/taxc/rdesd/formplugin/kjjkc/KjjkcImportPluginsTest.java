/*
 * Runs two importers against their fixture files and checks two things: which rows each check
 * rejects, keyed by row number, and what the accepted rows look like once stored. No user is
 * logged in, so the org and permission data come only from the loaded fixture. Imports.run returns
 * a failure map that must match exactly, so any new or missing rejection fails the test.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Imports;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class KjjkcImportPluginsTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.load("kjjkc/import.json");
    }

    @Test
    void importsInitialCapitalisedRowsRewrittenToTheProjectAndRejectsEachFailedCheck() {
        // Each key is a row number and each value is the full rejection message. Any row not
        // listed was accepted.
        Map<Integer, String> failures = Imports.run("rdesd_fzzmx_yft", "kjjkc/yft-rows.json").getFailures();

        // rows 7 to 9 leave the project, the cost type or the period start empty
        assertEquals(Map.of(2, "研发项目不存在，请修改。", 3, "研发项目不存在，请修改。", 4, "费用类型不存在，请修改。",
                5, "税款所属期起只能填列1月1日，请修改。", 6, "税款所属期起止范围内已经编制辅助账，请修改。", 7, "研发项目不存在，请修改。",
                8, "费用类型不存在，请修改。", 9, "税款所属期起只能填列1月1日，请修改。"), failures);
        DynamicObjectCollection rows = QueryServiceHelper.query("rdesd_fzzmx_yft",
                "yfxmxx.number,cost.number,precost.number,sbxm.number,taxorg.number,paytype,version,datasource,skssqq,skssqz", null);
        // Only one row of this file is stored, so every other row fell into one of the checks
        // above.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // The stored row carries the values the importer writes itself, paytype capital, version
        // hsqj and datasource import, next to the looked-up numbers.
        assertEquals("YF-001,C0101,C01,SB-01,ORG1,capital,hsqj,import", String.join(",", row.getString("yfxmxx.number"),
                row.getString("cost.number"), row.getString("precost.number"), row.getString("sbxm.number"),
                row.getString("taxorg.number"), row.getString("paytype"), row.getString("version"), row.getString("datasource")));
        // The stored period is the whole calendar year 2023.
        assertEquals("2023-01-01..2023-12-31", DateUtils.format(row.getDate("skssqq")) + ".." + DateUtils.format(row.getDate("skssqz")));
    }

    @Test
    void importsInitialDeductibleAmountsWithOrgAndCompletionAndRejectsEachFailedCheck() {
        // This run's row numbers follow the same numbering as the other importer's.
        Map<Integer, String> failures = Imports.run("rdesd_fzz_hz_entity", "kjjkc/hz-rows.json").getFailures();

        // only a draft of the declaration's own org starting on skssqq rejects a row (7, not 4);
        // rows 8 and 9 leave the declared project or the period start empty
        assertEquals(Map.of(2, "申报项目不存在，请修改。", 3, "申报项目不存在，请修改。", 5, "允许加计扣除金额合计需大于0。",
                6, "税款所属期起只能填列1月1日，请修改。", 7, "税款所属期起止范围内已经编制辅助账，请修改。",
                8, "申报项目不存在，请修改。", 9, "税款所属期起只能填列1月1日，请修改。"), failures);
        DynamicObjectCollection rows = QueryServiceHelper.query("rdesd_fzz_hz_entity",
                "org.number,sbxm.number,jjkc,wcqk,datasource,skssqz", null);
        // Two rows of this entity are stored after the run, and the check below reads only the
        // first.
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        // jjkc is printed with toPlainString, so 500 must be stored without a fractional scale.
        // The period ends on the last day of 2024.
        assertEquals("ORG1,SB-02,500,未完成,import,2024-12-31", String.join(",", row.getString("org.number"),
                row.getString("sbxm.number"), row.getBigDecimal("jjkc").toPlainString(), row.getString("wcqk"),
                row.getString("datasource"), DateUtils.format(row.getDate("skssqz"))));
    }
}
