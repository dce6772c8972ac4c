/*
 * Tests the rule selector that the sharing bill opens through its editrule operation. Each test
 * resets the host, logs in as user 7 for org 100 and loads the sharing data. The test then opens
 * bill 900 in edit mode and checks three things in the child view: its rows and preselection, that
 * confirming with nothing selected is refused, and that a confirmed choice replaces the bill's
 * rule entries and refreshes the bill's list.
 */
package kd.taxc.rdesd.formplugin.costcollectset.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;

class SharingRuleSelectPluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("sharing/sharing.json");
    }

    /**
     * Reads the id of every row the list currently shows, in display order, so the list equality
     * checks depend on that order.
     */
    private static List<Long> listIds(BaseView view, String list) {
        return ((BillList) view.getControl(list)).getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * With no ids the collection is empty, so the call clears the list's selection rather than
     * leaving it unchanged.
     */
    private static void select(BaseView view, String list, Long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(ids).forEach(id -> rows.add(new ListSelectedRow(id)));
        ((BillList) view.getControl(list)).putSelectedRows(rows);
    }

    @Test
    void c9ChoosesThePlansRulesAmongTheOrgsPublicEnabledRules() {
        BaseView sharing = Host.openBill("rdesd_rule_sharing", 900L, OperationStatus.EDIT);
        ((Tab) sharing.getControl("tabap")).selectTab("fyftgztab");

        // The operation shows the selector as a child view, fetched through lastShown. The
        // selector opens on the tab the bill had selected just before.
        sharing.invokeOperation("editrule");
        BaseView selector = sharing.lastShown();
        assertEquals(Arrays.asList(11L, 12L), listIds(selector, "fygjlxlist"));
        assertArrayEquals(new Object[] {11L}, ((BillList) selector.getControl("fygjlxlist")).getSelectedRows().getPrimaryKeyValues());
        assertArrayEquals(new Object[] {21L}, ((BillList) selector.getControl("fyftgzlist")).getSelectedRows().getPrimaryKeyValues());
        assertEquals("fyftgztab", ((Tab) selector.getControl("tabap")).getCurrentTab());

        // Both preselected lists are emptied so the confirm below finds no selected row in any
        // list.
        select(selector, "fygjlxlist");
        select(selector, "fyftgzlist");
        selector.click("btnok");
        assertEquals(Collections.singletonList("请选择至少一条规则。"), selector.getMessages());
        assertFalse(selector.isClosed());

        // The choice spans two lists, so the write-back has to gather selections from every list,
        // not only the visible tab.
        select(selector, "fygjlxlist", 12L);
        select(selector, "gxgjlxlist", 31L);
        selector.click("btnok");

        // Entries are reduced to sorted "type:ruleid" strings so the check ignores entry order.
        // Previously preselected 11 and 21 are gone because the entries are replaced, not
        // appended.
        assertTrue(selector.isClosed());
        List<String> rules = sharing.getModel().getEntryEntity("ruleentity").stream()
                .map(r -> r.getString("type") + ":" + r.getLong("ruleid")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("fygjlx:12", "gxgjlx:31"), rules);
        assertEquals(Collections.singletonList(12L), listIds(sharing, "fygjlxlist"));
    }
}
