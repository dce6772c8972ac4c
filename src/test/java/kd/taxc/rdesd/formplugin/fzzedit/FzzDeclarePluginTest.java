/*
 * Tests step five of the declaration wizard, which rebuilds the draft summary when step four
 * reports a change and then shows the summary form. A project tree switches between the summary
 * and detail forms. Settings arrive either as custom parameters or through the page cache of the
 * hosting rdesd_draft_main view. Edited summary cells are filtered into QTSX_DeclareUpdateMap on
 * that page's cache when the user leaves the summary. The map is then passed back in the request
 * of the next summary form.
 */
package kd.taxc.rdesd.formplugin.fzzedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FzzDeclarePluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(1L, 100L);
        Host.load("fzzedit/declare.json");
    }

    /**
     * orgid is passed as the string "100", while the query filters use the long 100L. The period
     * is the whole of 2023.
     */
    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "100");
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-12-31");
        return params;
    }

    /** The declaration page that holds the steps, with the status and the keys the earlier steps left in its cache. */
    private static BaseView root(String status, String... cache) {
        BaseView root = Host.open("rdesd_draft_main", new HashMap<>());
        root.getPageCache().put("OperationStatus", status);
        // The cache arguments come as alternating key and value. An odd count throws on cache[i +
        // 1].
        for (int i = 0; i < cache.length; i += 2) {
            root.getPageCache().put(cache[i], cache[i + 1]);
        }
        return root;
    }

    /**
     * Step five is shown as a child of root so its plugin can read root's page cache. The child is
     * returned through lastShown.
     */
    private static BaseView stepFive(BaseView root) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rdesd_fzz_step5");
        parameter.setCustomParams(params());
        root.showForm(parameter);
        return root.lastShown();
    }

    @Test
    void editModeAfterStepFourRecalculatesTheDraftSummaryAndShowsIt() {
        Map<String, Object> params = params();
        // Opening directly with EDIT and the step-four change flag makes the page recalculate
        // rdesd_fzz_hz_entity_tp and rdesd_fzz_hz_info_tp before it shows anything.
        params.put("OperationStatus", "EDIT");
        params.put("updatemap_step4_change", "Y");
        BaseView page = Host.open("rdesd_fzz_step5", params);

        DynamicObjectCollection rows = QueryServiceHelper.query("rdesd_fzz_hz_entity_tp", "sbxm,zclx,wcqk,ewblxh,ryrg,jnjg",
                new QFilter[] {new QFilter("org", "=", 100L)});
        assertEquals(1, rows.size());
        assertEquals(7L, rows.get(0).getLong("sbxm"));
        assertEquals("费用化", rows.get(0).getString("zclx"));
        assertEquals("已完成", rows.get(0).getString("wcqk"));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("ryrg")));
        // an apportioned amount of a cost type without a parent (jnjg) is summed from the draft apportionment
        assertEquals(0, new BigDecimal("20").compareTo(rows.get(0).getBigDecimal("jnjg")));
        DynamicObject info = QueryServiceHelper.queryOne("rdesd_fzz_hz_info_tp", "fyhryrgxj,nsrmc", new QFilter[] {new QFilter("org", "=", 100L)});
        assertEquals(0, new BigDecimal("100").compareTo(info.getBigDecimal("fyhryrgxj")));
        assertEquals("纳税人", info.getString("nsrmc"));

        TreeView tree = page.getControl("projecttree");
        // The tree lists nodes 1 to 4 in this order. The summary form is then shown into the
        // flexpanelap panel.
        assertEquals(Arrays.asList("1", "2", "3", "4"), tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
        BaseView hzb = page.lastShown();
        assertEquals("rdesd_hzb_declare", hzb.getEntityId());
        assertEquals("flexpanelap", hzb.getFormShowParameter().getOpenStyle().getTargetKey());
        // declareRequestData is a JSON string. templateId and orgId are read as numbers, and id is
        // absent because no declaration exists for the period.
        JSONObject request = JSON.parseObject((String) hzb.getFormShowParameter().getCustomParams().get("declareRequestData"));
        assertEquals("edit", request.getString("operation"));
        assertEquals(900L, request.getLongValue("templateId"));
        assertEquals(100L, request.getLongValue("orgId"));
        assertNull(request.get("id"));
        assertEquals("true", request.getJSONObject("businessMap").getString("needremark"));
    }

    @Test
    void viewModeWithoutSummaryShowsThatTheDeclarationIsMissing() {
        // In view mode with no summary, the page only reports the missing declaration and opens no
        // child form.
        BaseView page = stepFive(root("VIEW"));

        assertEquals(Arrays.asList("申报表不存在"), page.getMessages());
        assertTrue(page.getShownForms().isEmpty());
    }

    @Test
    void treeSwitchesFormsAndKeepsTheEditedCellsWhenLeavingTheSummary() {
        // The cache supplies the organisation, the period and focuspage "5", in place of the
        // custom parameters used in the other tests.
        BaseView root = root("EDIT", "orgid", "100", "skssqq", "2023-01-01", "skssqz", "2023-12-31", "focuspage", "5");
        BaseView page = stepFive(root);
        BaseView hzb = page.lastShown();
        // The summary form records the cells the user edited.
        root.getPageCache().put("declarepageid", hzb.getPageId());
        hzb.getPageCache().put("updata_cellid", "{\"rdesd_fzz_hz_info#1#qtsxryrgxj\":\"1\"}");
        hzb.getPageCache().put("updata_cellid_save", "{\"rdesd_fzz_hz_info#1#qtsxryrgxj\":\"30\",\"other\":\"9\"}");
        TreeView tree = page.getControl("projecttree");

        // Clicking node 4 filters the saved edits by the cells marked as edited. "other" is
        // dropped because updata_cellid lacks it, and the kept value is "30" from the save map,
        // not "1".
        tree.treeNodeClick("2", "4");
        assertEquals("{\"rdesd_fzz_hz_info#1#qtsxryrgxj\":\"30\"}", root.getPageCache().get("QTSX_DeclareUpdateMap"));
        BaseView mxb = page.lastShown();
        assertEquals("rdesd_mxb", mxb.getEntityId());
        assertEquals("capital", mxb.getFormShowParameter().getCustomParams().get("type"));
        assertEquals("EDIT", mxb.getFormShowParameter().getCustomParams().get("OperationStatus"));

        // Neither the repeated click on node 4 nor the click on node 2 opens a form, so only the
        // summary and the detail form have been shown.
        tree.treeNodeClick("2", "4");
        tree.treeNodeClick("0", "2");
        assertEquals(2, page.getShownForms().size());
        // Returning to node 1 reopens the summary, carrying the cached adjustments inside
        // businessMap.
        tree.treeNodeClick("0", "1");
        List<BaseView> shown = page.getShownForms();
        assertEquals("rdesd_hzb_declare", shown.get(shown.size() - 1).getEntityId());
        JSONObject request = JSON.parseObject((String) shown.get(shown.size() - 1).getFormShowParameter().getCustomParams().get("declareRequestData"));
        assertEquals("{\"rdesd_fzz_hz_info#1#qtsxryrgxj\":\"30\"}", request.getJSONObject("businessMap").getString("QTSX_DeclareUpdateMap"));

        // Leaving a summary form without edits or a declare response keeps the cached adjustments.
        root.getPageCache().put("declarepageid", shown.get(shown.size() - 1).getPageId());
        tree.treeNodeClick("2", "3");
        // The new summary form has neither cell map in its cache, so the earlier value survives.
        assertEquals("{\"rdesd_fzz_hz_info#1#qtsxryrgxj\":\"30\"}", root.getPageCache().get("QTSX_DeclareUpdateMap"));
    }
}
