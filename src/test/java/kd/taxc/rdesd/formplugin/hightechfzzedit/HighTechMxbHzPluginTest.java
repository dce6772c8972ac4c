/*
 * Checks the per-project summary grid, both when it is opened directly with org and period
 * parameters and when the user reaches it through the step-five tree. Each test reseeds the host
 * from one fixture, so detail rows, page-cache entries and shown forms start clean. The detailForm
 * helper builds on the step-five test's helper and returns the form that the tree click shows. The
 * row-click and hyperlink tests therefore act on an embedded grid whose parent page holds the
 * shared cache.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;

class HighTechMxbHzPluginTest {

    @BeforeEach
    void seed() {
        // Reset comes before login and load, so the user 1 / org 100 context and the fixture are
        // the only state visible to the grid.
        Host.reset();
        Host.login(1L, 100L);
        Host.load("hightechfzzedit/gx.json");
    }

    /** The detail node of step five's tree, as the user reaches it after step four. */
    private static BaseView detailForm() {
        BaseView page = HighTechFzzFivePluginTest.stepFiveAfterStepFour();
        ((TreeView) page.getControl("projecttree")).treeNodeClick("0", "2");
        return page.lastShown();
    }

    @Test
    void gridShowsTheSummaryOfTheStatusPerProject() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "100");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-12-31");
        params.put("OperationStatus", "EDIT");
        // EDIT is the status under which the grid fills. The same parameters with status view,
        // further down, yield an empty grid.
        BaseView grid = Host.open("rdesd_gx_mxb", params);

        // newest summary row first
        DynamicObjectCollection rows = grid.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("P02", "P01"), rows.stream().map(r -> r.getString("sbxm.number")).collect(Collectors.toList()));
        // Index 1 is P01 because of the newest-first order checked above. compareTo is used so
        // that a scale difference such as 99 versus 99.00 does not fail the check.
        assertEquals(0, new BigDecimal("99").compareTo(rows.get(1).getBigDecimal("ryrgfy")));
        assertEquals("查看详情", rows.get(1).getString("detail"));

        params.put("OperationStatus", "view");
        assertEquals(0, Host.open("rdesd_gx_mxb", params).getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void rowClickRemembersTheProjectOnTheDeclarationPage() {
        BaseView grid = detailForm();

        ((EntryGrid) grid.getControl("entryentity")).rowClick(0);

        // The clicked row's project id, 7 in this fixture, is written as a string to the parent
        // page's cache, not the grid's own.
        assertEquals("7", grid.getParentView().getPageCache().get("mxb_selected"));
        // reloading the grid drops the selection
        TreeView tree = grid.getParentView().getControl("projecttree");
        // Moving to node 1 and back to node 2 rebuilds the grid, and that rebuild removes the
        // cached key.
        tree.treeNodeClick("0", "1");
        tree.treeNodeClick("0", "2");
        assertEquals(null, grid.getParentView().getPageCache().get("mxb_selected"));
    }

    @Test
    void hyperlinkOpensTheProjectsLedgerReport() {
        BaseView grid = detailForm();

        ((EntryGrid) grid.getControl("entryentity")).hyperLinkClick("detail", 0);

        BaseView report = grid.lastShown();
        assertEquals("rdesd_mxb_gx_rpt", report.getEntityId());
        // The caption is the row's project number followed by a fixed suffix, and the report opens
        // in a new main tab.
        assertEquals("P01 辅助账", report.getFormShowParameter().getCaption());
        assertEquals(ShowType.MainNewTabPage, report.getFormShowParameter().getOpenStyle().getShowType());
        // Rows are printed with toPlainString, which keeps each stored scale, so G1 reads 10 while
        // G2 reads 250.00.
        List<Row> rows = Reports.query(report);
        assertEquals(Arrays.asList("G1|10", "G2|250.00"),
                rows.stream().map(r -> r.getString("vouchercode") + "|" + r.getBigDecimal("kjpzjz").toPlainString()).collect(Collectors.toList()));
        assertEquals("未完成", report.getModel().getValue("wcqk"));
    }
}
