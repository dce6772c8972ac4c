/*
 * Checks the second-step page of both ledgers through the test host. open builds the page
 * parameters for organisation 100 and one quarter, with a status and an optional change flag; rows
 * lists a list control's ids, and StepFourPluginTest reuses both helpers. The tests cover the view
 * state with its visible lists, tabs and cost tree. They also cover background gathering when the
 * page is opened for edit after a step-one change, and an extension error reaching the page as a
 * message.
 */
package kd.taxc.rdesd.formplugin.basedeclare.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.sdk.taxc.rdesd.extpoint.IWftMxExtService;

class StepTwoPluginTest {

    @BeforeEach
    void login() {
        Host.reset();
        Host.login(7L, 100L);
    }

    /**
     * With a null changeFlag no flag is added, so the page opens without a pending change.
     */
    static BaseView open(String formId, String status, String changeFlag, String change) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "100");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-03-31");
        params.put("OperationStatus", status);
        if (changeFlag != null) {
            params.put(changeFlag, change);
        }
        return Host.open(formId, params);
    }

    /** The ids of the rows a list shows, in order. */
    static String rows(BaseView view, String list) {
        // Ids are sorted as text, not as numbers, so 11 would come before 2; the joined string is
        // what gets compared.
        return ((BillList) view.getControl(list)).getRows().stream().map(r -> String.valueOf(r.getLong("id")))
                .sorted().collect(Collectors.joining(","));
    }

    @Test
    void viewShowsTheGatheredRowsPerSourceTabAndCostNode() {
        Host.load("basedeclare/steps.json");
        BaseView view = open("rdesd_fzz_step2", "VIEW", null, null);

        assertEquals("1,2", rows(view, "pz_billlistap"));
        assertTrue(view.isVisible("pz_billlistap"));
        assertFalse(view.isVisible("pz_billlistap_tp"));
        assertTrue(view.isVisible("zjtx_tab"));
        assertFalse(view.isVisible("yffymx_tab"));
        // The deduction page builds the tree 0, 1, 11, 12 from rdesd_cost_type, because
        // FzzStepTwoPlugin asks for a multi-level tree.
        assertEquals("0,1,11,12", ((TreeView) view.getControl("expensetree")).getNodes().stream()
                .map(n -> n.getId()).sorted().collect(Collectors.joining(",")));

        ((TreeView) view.getControl("expensetree")).treeNodeClick("1", "11");
        // Clicking node 11 narrows the voucher list to row 1.
        assertEquals("1", rows(view, "pz_billlistap"));
        ((Tab) view.getControl("tabap")).selectTab("zjtx_tab");
        assertEquals("3", rows(view, "zjtx_billlistap"));

        // the high-tech page lists its cost types flat and filters on the node itself
        BaseView gx = open("rdesd_fzz_gx_step2", "VIEW", null, null);
        // Every node is the root 0 or a direct child of it, matching hasTreeNode returning false
        // in HighTechFzzStepTwoPlugin.
        assertTrue(((TreeView) gx.getControl("expensetree")).getNodes().stream().allMatch(n -> n.getId().equals("0") || "0".equals(n.getParentid())));
    }

    @Test
    void editAfterAStepOneChangeGathersInTheBackgroundAndListsItsRows() {
        Host.load("datasource/gather.json");
        BaseView view = open("rdesd_fzz_step2", "EDIT", "updatemap_step1_change", "Y");

        assertTrue(view.isVisible("pz_billlistap_tp"));
        // Source id 2 appears twice, so repeated sources across gathered rows are kept; every row
        // comes from tdm_recording_voucher_new.
        assertEquals("1,2,2,3", ((BillList) view.getControl("pz_billlistap_tp")).getRows().stream()
                .map(r -> String.valueOf(r.getLong("sourceid"))).sorted().collect(Collectors.joining(",")));
        assertTrue(((BillList) view.getControl("pz_billlistap_tp")).getRows().stream()
                .allMatch(r -> "tdm_recording_voucher_new".equals(((DynamicObject) r.get("table")).getString("entityname"))));
        // The change flag moves on: step two's is set and step one's is removed.
        assertEquals("Y", view.getPageCache().get("updatemap_step2_change"));
        assertEquals(null, view.getPageCache().get("updatemap_step1_change"));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void aGatheringErrorIsShownAsAnErrorMessage() {
        Host.load("datasource/gather.json");
        // The extension is registered under TAXC_RDESD_WFTMX_EXTPLUGIN, so gathering calls it for
        // the rows it builds.
        Host.registerExtension("TAXC_RDESD_WFTMX_EXTPLUGIN", Refusing.class);

        BaseView view = open("rdesd_fzz_gx_step2", "EDIT", "updatemap_step1_change", "Y");

        // Only the exception's own message is shown, with nothing added by the layers it passed
        // through.
        assertEquals("[成本中心未维护。]", view.getMessages().toString());
    }

    /** An extension that refuses every row. */
    public static class Refusing implements IWftMxExtService {
        @Override
        public void setCustomFields(String sourceEntryName, Row sourceDatasetRow, DynamicObject targetWftDyo) {
            // Thrown for every row, so no gathered row can be completed.
            throw new KDBizException("成本中心未维护。");
        }
    }
}
