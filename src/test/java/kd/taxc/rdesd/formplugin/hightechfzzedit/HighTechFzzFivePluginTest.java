/*
 * Tests step five of the high-tech declaration wizard when it is hosted in rdesd_draft_main with
 * the step-four change flag set. The tests cover the rebuild of the draft apportioned ledger and
 * summary, the summary form it then shows, and how the project tree switches forms.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class HighTechFzzFivePluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(1L, 100L);
        Host.load("hightechfzzedit/gx.json");
    }

    /** Step five opened in the declaration page after step four changed the apportionment (its cache says so). */
    static BaseView stepFiveAfterStepFour() {
        BaseView root = Host.open("rdesd_draft_main", new HashMap<>());
        // The lower-case "edit" is handed on unchanged to the summary form's parameters.
        root.getPageCache().put("OperationStatus", "edit");
        root.getPageCache().put("updatemap_step4_change", "Y");
        // The draft number set on the host page's model reaches the summary form as the
        // draftnumber parameter.
        root.getModel().setValue("draftnumber", "DG01");
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "100");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-12-31");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rdesd_fzz_gx_step5");
        parameter.setCustomParams(params);
        root.showForm(parameter);
        return root.lastShown();
    }

    @Test
    void editModeAfterStepFourRebuildsTheDraftLedgerAndSummary() {
        BaseView page = stepFiveAfterStepFour();

        QFilter period = new QFilter("taxorg", "=", 100L);
        DynamicObjectCollection yft = QueryServiceHelper.query("rdesd_fzzmx_gx_yft_tp", "vouchercode,sbxm,isvalid,balancelocalcurrency",
                new QFilter[] {period});
        // Only voucher G1 remains in the apportioned draft ledger, assigned to declaration project
        // 7.
        assertEquals(Arrays.asList("G1"), yft.stream().map(r -> r.getString("vouchercode")).collect(Collectors.toList()));
        assertEquals(7L, yft.get(0).getLong("sbxm"));
        DynamicObjectCollection zc = QueryServiceHelper.query("rdesd_fzz_gx_zc_tp", "sbxm,wcqk,ryrgfy,qtfy,sjfy", new QFilter[] {period});
        // the zero apportioned amount of project 8 makes no summary row
        assertEquals(1, zc.size());
        DynamicObject row = zc.get(0);
        assertEquals(7L, row.getLong("sbxm"));
        assertEquals("未完成", row.getString("wcqk"));
        // compareTo ignores scale, so stored values such as 10.00 also match.
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("ryrgfy")));
        assertEquals(0, new BigDecimal("250").compareTo(row.getBigDecimal("qtfy")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("sjfy")));
        // The rebuild removes the step-four flag from the host page's cache.
        assertNull(page.getParentView().getPageCache().get("updatemap_step4_change"));

        BaseView hzb = page.lastShown();
        assertEquals("rdesd_hzb_gx_declare", hzb.getEntityId());
        assertEquals("flexpanelap", hzb.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("100", hzb.getFormShowParameter().getCustomParams().get("orgid"));
        assertEquals("edit", hzb.getFormShowParameter().getCustomParams().get("OperationStatus"));
        assertEquals("DG01", hzb.getFormShowParameter().getCustomParams().get("draftnumber"));
    }

    @Test
    void treeSwitchesBetweenTheSummaryAndTheDetailForm() {
        BaseView page = stepFiveAfterStepFour();
        TreeView tree = page.getControl("projecttree");
        // The tree holds node 1 for the summary and node 2 for the detail form.
        assertEquals(Arrays.asList("1", "2"), tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));

        // The four clicks yield only two new forms after the initial summary. Node 1 while the
        // summary is shown opens nothing, node 2 opens the detail form once despite two clicks,
        // and node 1 reopens the summary.
        tree.treeNodeClick("0", "1");
        tree.treeNodeClick("0", "2");
        tree.treeNodeClick("0", "2");
        tree.treeNodeClick("0", "1");

        List<String> shown = page.getShownForms().stream().map(BaseView::getEntityId).collect(Collectors.toList());
        assertEquals(Arrays.asList("rdesd_hzb_gx_declare", "rdesd_gx_mxb", "rdesd_hzb_gx_declare"), shown);
    }
}
