/*
 * Runs the gathering background task for org 100 over the first quarter of 2023 and checks what it
 * writes. The purpose parameter picks the ledger: jjkc fills rdesd_fzzmx_wft_tp and gqrd fills
 * rdesd_fzzmx_gx_wft_tp. The ledger rows are read back by source voucher and cost type. Extensions
 * registered under TAXC_RDESD_WFTMX_EXTPLUGIN are called for each written row. The tests show how
 * such an extension can set fields, and how its business errors and other exceptions end the job
 * with success "false" and an error message.
 */
package kd.taxc.rdesd.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.taxc.rdesd.extpoint.IWftMxExtService;
import kd.taxc.rdesd.business.bizextcase.CustomWftMxExtServiceImpl;

class GjBackendTaskTest {

    /**
     * Both ledgers are read with this one column list. An assertion on any other column needs that
     * column added here first.
     */
    private static final String FIELDS = "id,sourceid,table,cost,precost,baseproject,yfxmxx,sbxm,gjyslx,gjysz,paytype,costcenter,"
            + "balancelocalcurrency,month,ftrule,withinallocate,repeatstatus,gjrepeatstatus,allocatestatus";

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("datasource/gather.json");
    }

    /**
     * The task is returned so tests can inspect its progress log and custom data after execute has
     * run synchronously.
     */
    private GjBackendTask run(String purpose) {
        Map<String, Object> params = new HashMap<>();
        params.put("taxorg", 100L);
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-03-31");
        params.put("sbXmPurpose", purpose);
        GjBackendTask task = new GjBackendTask();
        // Serialising and reparsing turns the map into the JSONObject that execute takes. The
        // dates stay strings and taxorg stays a number.
        task.execute(RequestContext.get(), JSON.parseObject(JSON.toJSONString(params)));
        return task;
    }

    /** Rows of the period keyed "sourceid/cost". */
    private static Map<String, DynamicObject> rows(String entity) {
        List<DynamicObject> rows = QueryServiceHelper.query(entity, FIELDS, new QFilter[] {new QFilter("taxorg", "=", 100L)});
        // The key "1/11" means source voucher 1 with cost type 11. Collectors.toMap throws on a
        // duplicate key, so two rows for the same voucher and cost type fail the test.
        return rows.stream().collect(Collectors.toMap(r -> r.getLong("sourceid") + "/" + r.getLong("cost"), r -> r));
    }

    @Test
    void superDeductionGatheringRebuildsThePeriodFromRulesSourcesAndAllocationRules() {
        GjBackendTask task = run("jjkc");

        // A successful run reports progress 0, 1, 99 and 100. A failed run stops after 1, as the
        // failure test shows. Success is stored as the string "true", not a Boolean.
        assertEquals(Arrays.asList(0, 1, 99, 100), task.progressLog());
        assertEquals("true", task.customData().get("success"));
        Map<String, DynamicObject> rows = rows("rdesd_fzzmx_wft_tp");
        // the old rows of the period are gone, those of another period stay; V4 lies outside the period,
        // the shared entry 601 loses to the private entry with the same cost type and pay type
        assertEquals("0/0,1/11,2/11,2/12,20/12,3/11", rows.keySet().stream().sorted().collect(Collectors.joining(",")));

        DynamicObject v1 = rows.get("1/11");
        // The amounts on this row use assertEquals on BigDecimal, which also compares scale, so
        // the row must hold exactly 150.00. The later checks use compareTo and accept any scale.
        assertEquals(new BigDecimal("150.00"), v1.getBigDecimal("balancelocalcurrency"));
        assertEquals("bd_project", v1.getString("gjyslx"));
        assertEquals(800L, v1.getLong("baseproject"));
        assertEquals(700L, v1.getLong("yfxmxx"));
        assertEquals(900L, v1.getLong("sbxm"));
        assertEquals(1L, v1.getLong("precost"));
        assertEquals("zb", v1.getString("paytype"));
        // The month is an int in yyyymm form, here February 2023, and ftrule lists the matched
        // rule ids between # marks, here rules 3 and 7.
        assertEquals(202302, v1.getInt("month"));
        assertEquals("#3#7#", v1.getString("ftrule"));
        assertEquals("1", v1.getString("withinallocate"));
        assertEquals("2", v1.getString("repeatstatus"));
        assertEquals("0", v1.getString("allocatestatus"));

        // no project on the voucher: its cost center belongs to one R&D project; gathered by two rules
        DynamicObject v2 = rows.get("2/11");
        assertEquals("bos_costcenter", v2.getString("gjyslx"));
        assertEquals(56L, v2.getLong("gjysz"));
        assertEquals(801L, v2.getLong("baseproject"));
        assertEquals("fy", v2.getString("paytype"));
        assertEquals(new BigDecimal("75.00"), v2.getBigDecimal("balancelocalcurrency"));
        // The status columns are compared as strings: this row has repeatstatus "1", voucher 1 has
        // "2" and voucher 3 has "0".
        assertEquals("1", v2.getString("repeatstatus"));
        assertEquals("1", rows.get("2/12").getString("gjrepeatstatus"));
        assertEquals("zb", rows.get("2/12").getString("paytype"));

        // neither project nor cost center: no project, but within allocation
        DynamicObject v3 = rows.get("3/11");
        assertEquals(0L, v3.getLong("baseproject"));
        assertEquals("#3#", v3.getString("ftrule"));
        assertEquals("0", v3.getString("repeatstatus"));
        assertEquals("1", v3.getString("allocatestatus"));
        assertEquals("0", rows.get("2/11").getString("withinallocate"));
        assertEquals("0", rows.get("2/11").getString("allocatestatus"));

        // The row for source 20 lands in 202303, the last month of the gathered quarter.
        DynamicObject pay = rows.get("20/12");
        assertEquals(0, new BigDecimal("50").compareTo(pay.getBigDecimal("balancelocalcurrency")));
        assertEquals(800L, pay.getLong("baseproject"));
        assertEquals(202303, pay.getInt("month"));
    }

    @Test
    void highTechGatheringWritesItsOwnLedgerAndTheDefaultExtensionLeavesRowsAlone() {
        // With no extension registered, the cost center of the tax difference row stays 0.
        GjBackendTask task = run("gqrd");

        assertEquals("true", task.customData().get("success"));
        Map<String, DynamicObject> rows = rows("rdesd_fzzmx_gx_wft_tp");
        assertEquals("30/11,40/12", rows.keySet().stream().sorted().collect(Collectors.joining(",")));
        DynamicObject diff = rows.get("30/11");
        assertEquals(0, new BigDecimal("12").compareTo(diff.getBigDecimal("balancelocalcurrency")));
        assertEquals(202302, diff.getInt("month"));
        assertEquals(0L, diff.getLong("costcenter"));
        DynamicObject expense = rows.get("40/12");
        assertEquals(0, new BigDecimal("30").compareTo(expense.getBigDecimal("balancelocalcurrency")));
        assertEquals(801L, expense.getLong("baseproject"));
        assertEquals(701L, expense.getLong("yfxmxx"));
    }

    @Test
    void registeredExtensionSetsTheCostCenterOfTaxDifferenceRows() {
        // The implementation registered under the extension key runs on every written row. It sets
        // cost center 55 on row 30/11 only, and row 40/12 keeps 0.
        Host.registerExtension("TAXC_RDESD_WFTMX_EXTPLUGIN", CustomWftMxExtServiceImpl.class);

        run("gqrd");

        Map<String, DynamicObject> rows = rows("rdesd_fzzmx_gx_wft_tp");
        assertEquals(55L, rows.get("30/11").getLong("costcenter"));
        assertEquals(0L, rows.get("40/12").getLong("costcenter"));
    }

    @Test
    void vouchersWithoutProjectStayUnassignedWhenTheirResearchProjectHasNoBaseProject() {
        // The second data set is loaded over the seeded one. Each loop pass runs one purpose and
        // reads back that purpose's own ledger.
        Host.load("datasource/no-baseproject.json");
        for (String purpose : Arrays.asList("jjkc", "gqrd")) {
            String entity = "jjkc".equals(purpose) ? "rdesd_fzzmx_wft_tp" : "rdesd_fzzmx_gx_wft_tp";
            // the cost center of voucher 2 belongs to project 701 alone
            assertEquals("true", run(purpose).customData().get("success"));
            assertEquals("bos_costcenter", rows(entity).get("2/11").getString("gjyslx"));
            assertEquals(0L, rows(entity).get("2/11").getLong("baseproject"));
        }
        // 701 is then the only R&D project
        DeleteServiceHelper.delete("rdesd_yfxmxx", new QFilter[] {new QFilter("id", "=", 700L)});
        // With 700 deleted, the voucher without project or cost center (3/11) still gets no
        // project in either ledger.
        for (String purpose : Arrays.asList("jjkc", "gqrd")) {
            String entity = "jjkc".equals(purpose) ? "rdesd_fzzmx_wft_tp" : "rdesd_fzzmx_gx_wft_tp";
            assertEquals("true", run(purpose).customData().get("success"));
            assertEquals(0L, rows(entity).get("3/11").getLong("baseproject"));
        }
    }

    @Test
    void aBusinessErrorInTheEngineEndsTheJobWithItsMessage() {
        // A KDBizException from the extension ends the job after progress 1. Its message becomes
        // errorMsg unchanged.
        Host.registerExtension("TAXC_RDESD_WFTMX_EXTPLUGIN", Refusing.class);

        GjBackendTask task = run("jjkc");

        assertEquals(Arrays.asList(0, 1), task.progressLog());
        assertEquals("false", task.customData().get("success"));
        assertEquals("成本中心未维护。", task.customData().get("errorMsg"));
    }

    @Test
    void anyOtherErrorInTheEngineAlsoEndsTheJobAsFailed() {
        // errorMsg is checked only with endsWith because the task may put text before the
        // exception's own message.
        Host.registerExtension("TAXC_RDESD_WFTMX_EXTPLUGIN", Failing.class);

        GjBackendTask task = run("gqrd");

        assertEquals("false", task.customData().get("success"));
        assertTrue(String.valueOf(task.customData().get("errorMsg")).endsWith("资产卡片读取失败"));
    }

    /** An extension that fails on every row. */
    public static class Failing implements IWftMxExtService {
        @Override
        public void setCustomFields(String sourceEntryName, Row sourceDatasetRow, DynamicObject targetWftDyo) {
            // Throwing on the first row is enough to end the whole run as failed.
            throw new IllegalStateException("资产卡片读取失败");
        }
    }

    /** An extension that refuses every row. */
    public static class Refusing implements IWftMxExtService {
        /**
         * Throwing a business exception here lets the test check that its message becomes the
         * job's error message unchanged.
         */
        @Override
        public void setCustomFields(String sourceEntryName, Row sourceDatasetRow, DynamicObject targetWftDyo) {
            throw new KDBizException("成本中心未维护。");
        }
    }
}
