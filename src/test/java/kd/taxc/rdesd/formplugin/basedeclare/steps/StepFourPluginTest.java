/*
 * Checks the fourth-step page in both states, reusing open and rows from StepTwoPluginTest. In
 * VIEW, the pending list and the result tab show the stored apportionment, a cost node narrows the
 * results, and the ftamount link opens the ledger report with its caption and parameters. In EDIT
 * after a step-three change, the high-tech page apportions again, moves the change flag to step
 * four and shows the new result.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import static kd.taxc.rdesd.formplugin.basedeclare.steps.StepTwoPluginTest.open;
import static kd.taxc.rdesd.formplugin.basedeclare.steps.StepTwoPluginTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;

class StepFourPluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("basedeclare/steps.json");
    }

    /** The result rows as "project/cost/amount/apportioned amount". */
    private static String results(BaseView view) {
        // stripTrailingZeros makes the text independent of scale, so 60.00 and 60 both read 60.
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("yfxmxx.id") + "/" + r.getLong("cost.id") + "/" + r.getBigDecimal("amount").stripTrailingZeros().toPlainString()
                        + "/" + r.getBigDecimal("ftamount").stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(","));
    }

    @Test
    void viewShowsThePendingRowsAndTheApportionmentResultWithItsLedger() {
        BaseView view = open("rdesd_fzz_step4", "VIEW", null, null);

        // row 2 is not within allocation
        assertEquals("1", rows(view, "pz_billlistap"));
        assertTrue(view.isVisible("zjtx_tab"));

        ((Tab) view.getControl("tabap")).selectTab("tabpage_result");
        // Result rows are project 700 with cost 11 at 60 and cost 12 at 40, each fully
        // apportioned.
        assertEquals("700/11/60/60,700/12/40/40", results(view));
        ((TreeView) view.getControl("expensetree")).treeNodeClick("1", "11");
        // After clicking node 11, only the cost 11 row remains.
        assertEquals("700/11/60/60", results(view));

        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("ftamount", 0);
        BaseView ledger = view.lastShown();
        assertEquals("rdesd_mxb_rpt", ledger.getEntityId());
        assertEquals("SB900 辅助账", ledger.getFormShowParameter().getCaption());
        // The value is read as Number, so either an Integer or a Long passes.
        assertEquals(900L, ((Number) ledger.getFormShowParameter().getCustomParams().get("sbxm")).longValue());
        assertEquals("cost", ledger.getFormShowParameter().getCustomParams().get("zclx"));
        assertEquals("已完成", ledger.getFormShowParameter().getCustomParams().get("wcqk"));
    }

    @Test
    void editAfterAStepThreeChangeApportionsInTheBackgroundAndShowsTheResult() {
        // High-tech step four is opened for edit with step three's change flag set, so it
        // apportions again before showing.
        BaseView view = open("rdesd_fzz_gx_step4", "EDIT", "updatemap_step3_change", "Y");

        assertEquals("41", rows(view, "pz_billlistap_tp"));
        // The change flag is handed on: step four's is set and step three's is removed.
        assertEquals("Y", view.getPageCache().get("updatemap_step4_change"));
        assertEquals(null, view.getPageCache().get("updatemap_step3_change"));
        ((Tab) view.getControl("tabap")).selectTab("tabpage_result");
        // the larger share takes the rounding rest; project 701 is not valid for the deduction
        assertEquals("700/12/20/20,701/12/60/0", results(view));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(900L, row.getLong("sbxm.id"));
    }
}
