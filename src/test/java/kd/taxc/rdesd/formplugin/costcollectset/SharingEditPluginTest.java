/*
 * Drives the sharing-plan editor rdesd_rule_sharing through the test host with
 * sharing/sharing.json, where record 900 belongs to organisation 100 and holds plans 方案A and 方案B.
 * Each test starts from a reset host and a logged-in user. The helpers read plan names, a plan's
 * organisation ids, a list's row ids and the selected card. Tests c1 to c14 cover opening and
 * switching organisations, selecting and renaming plans, and the tabbed rule lists. They also
 * cover adding and removing organisations, save checks, adding and deleting plans, closing with
 * unsaved changes, and refresh.
 */
package kd.taxc.rdesd.formplugin.costcollectset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Lists;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SharingEditPluginTest {

    /**
     * Confirmation text shown both when switching cards and when closing with an unsaved change.
     */
    private static final String UNSAVED = "检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。";

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("sharing/sharing.json");
    }

    private static BaseView open() {
        // Opens the stored record 900 for editing.
        return Host.openBill("rdesd_rule_sharing", 900L, OperationStatus.EDIT);
    }

    private static List<String> planNames(BaseView view) {
        return view.getModel().getEntryEntity("planentity").stream().map(p -> p.getString("name")).collect(Collectors.toList());
    }

    private static List<Long> orgIds(BaseView view, int plan) {
        return view.getModel().getEntryEntity("planentity").get(plan).getDynamicObjectCollection("orgentity").stream()
                .map(o -> o.getLong("orgid")).collect(Collectors.toList());
    }

    private static List<Long> listIds(BaseView view, String list) {
        return ((BillList) view.getControl(list)).getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static int[] selectedCard(BaseView view) {
        return ((CardEntry) view.getControl("planentity")).getSelectRows();
    }

    @Test
    void c1NewPageTakesTheLoginOrgAndOpensItsStoredRecordInstead() {
        BaseView view = Host.open("rdesd_rule_sharing", Collections.emptyMap());

        // Opening without an organisation takes the login organisation 100. Since that
        // organisation already has record 900, this page closes and 900 is shown with orgid 100
        // instead.
        assertTrue(view.isClosed());
        BaseView stored = view.lastShown();
        assertEquals(900L, stored.getModel().getDataEntity().getLong("id"));
        assertEquals("100", stored.getFormShowParameter().getCustomParams().get("orgid"));
        // The closed page still holds the login organisation in org.
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
    }

    @Test
    void c2ShowsTheFirstPlanWithItsNameLabelsAndRuleList() {
        BaseView view = open();

        assertEquals("方案A", view.getModel().getValue("planname"));
        assertArrayEquals(new int[] {0}, selectedCard(view));
        // With organisations in the first plan, the add-more label shows and the first-add label
        // hides, and rule data shows in place of the empty placeholder.
        assertEquals(Boolean.TRUE, view.isVisible("label_moreorg"));
        assertEquals(Boolean.FALSE, view.isVisible("label_addorg"));
        assertEquals(Boolean.TRUE, view.isVisible("flexdata"));
        assertEquals(Boolean.FALSE, view.isVisible("flexnodata"));
        // fygjlxlist shows only rule 11, the first tab's rules of 方案A.
        assertEquals(Collections.singletonList(11L), listIds(view, "fygjlxlist"));
    }

    @Test
    void c3ChangingTheOrgReopensThePageForThatOrg() {
        BaseView view = open();

        view.setValue("org", 200L);

        // Changing org closes the page and reopens it for organisation 200, which has no record,
        // so the new page has id 0 and shows the empty placeholder.
        assertTrue(view.isClosed());
        BaseView reopened = view.lastShown();
        assertFalse(reopened.isClosed());
        assertEquals(0L, reopened.getModel().getDataEntity().getLong("id"));
        assertEquals(200L, ((DynamicObject) reopened.getModel().getValue("org")).getLong("id"));
        assertEquals(Boolean.TRUE, reopened.isVisible("flexnodata"));
    }

    @Test
    void c4RenamingThePlanNameRenamesTheSelectedCard() {
        BaseView view = open();
        view.selectCard("planentity", 1);

        // planname edits the name of whichever card is selected, here the second.
        view.setValue("planname", "方案C");

        assertEquals(Arrays.asList("方案A", "方案C"), planNames(view));
    }

    @Test
    void c5SwitchingCardsWithAnUnsavedChangeAsksAndYesDropsTheChange() {
        BaseView view = open();
        view.setValue("planname", "方案A1");

        view.selectCard("planentity", 1);
        // The switch is held back while the confirm is open, so the edited name is still in
        // planname.
        assertTrue(view.getMessages().contains(UNSAVED));
        assertEquals("方案A1", view.getModel().getValue("planname"));

        view.answerConfirm(MessageBoxResult.Yes);

        // Yes discards the edit and completes the switch, so card 1 and its name 方案B show.
        assertEquals(Arrays.asList("方案A", "方案B"), planNames(view));
        assertArrayEquals(new int[] {1}, selectedCard(view));
        assertEquals("方案B", view.getModel().getValue("planname"));
    }

    @Test
    void c6SelectingATabShowsThatTypeOfTheSelectedPlansRules() {
        BaseView view = open();

        ((Tab) view.getControl("tabap")).selectTab("fyftgztab");
        // Each tab lists the selected plan's rules of its own type: rule 21 on fyftgztab and none
        // on gxgjlxtab.
        assertEquals(Collections.singletonList(21L), listIds(view, "fyftgzlist"));

        ((Tab) view.getControl("tabap")).selectTab("gxgjlxtab");
        assertEquals(Collections.emptyList(), listIds(view, "gxgjlxlist"));
    }

    @Test
    void c7AddsTheOrgsPickedAmongTheEnabledSubordinatesOfTheTaxOrg() {
        BaseView view = open();

        view.click("label_moreorg");
        BaseView picker = view.lastShown();
        // The picker offers the enabled subordinate organisations 100 and 101, with 101, already
        // in the plan, preselected.
        assertEquals(Arrays.asList(100L, 101L), listIds(picker, "billlistap"));
        assertArrayEquals(new Object[] {101L}, ((BillList) picker.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues());
        Lists.pick(picker, 101L, 100L);

        // Picks are added to the selected plan only, in the order they were picked; plan 1 keeps
        // 200.
        assertEquals(Arrays.asList(101L, 100L), orgIds(view, 0));
        assertEquals(Collections.singletonList(200L), orgIds(view, 1));
    }

    @Test
    void c7NoPlanOrNoOrgIsReported() {
        BaseView empty = Host.open("rdesd_rule_sharing", Collections.singletonMap("orgid", "101"));
        empty.click("vector_addorg");
        // Organisation 101 has no plan, so adding an organisation is refused with a message.
        assertEquals(Collections.singletonList("没有共享方案被选中，请先添加共享方案。"), empty.getMessages());

        BaseView view = open();
        view.setValue("org", null);
        view.click("flex_addorg");
        assertEquals(Collections.singletonList("请先选中税务组织。"), view.getMessages());
        // With org cleared, the add is refused and no picker opens.
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void c8RemovesTheSelectedOrgAfterTheConfirm() {
        BaseView view = open();
        ((EntryGrid) view.getControl("orgentity")).selectRows(new int[] {0}, 0);

        view.itemClick("advcontoolbarap1", "deleteorg", "deleteorg");
        assertEquals(Collections.singletonList("是否将“子组织乙”从“方案A”规则中剔除？"), view.getMessages());
        // The confirm names the organisation and the plan, and nothing is removed until Yes.
        assertEquals(Collections.singletonList(101L), orgIds(view, 0));

        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Collections.emptyList(), orgIds(view, 0));
        // Once the plan's last organisation is gone, the first-add label shows again.
        assertEquals(Boolean.TRUE, view.isVisible("label_addorg"));
    }

    @Test
    void c10SaveChecksEveryPlan() {
        BaseView view = Host.open("rdesd_rule_sharing", Collections.singletonMap("orgid", "100"));
        view.invokeOperation("save");
        view.click("labelcreate");
        view.setValue("planname", "方案1");
        view.invokeOperation("save");
        view.click("label_addorg");
        Lists.pick(view.lastShown(), 101L);
        view.invokeOperation("save");
        // Messages accumulate over the three saves: first nothing to save, then a plan without
        // organisations, then a plan without rules.
        assertEquals(Arrays.asList("当前数据为空。", "方案（方案1）配置有误，被共享组织为空，请至少选择一个被共享组织。",
                "方案（方案1）配置有误，共享规则为空，请至少选择一条共享规则。"), view.getMessages());

        BaseView stored = open();
        stored.selectCard("planentity", 1);
        stored.setValue("planname", "方案A");
        stored.invokeOperation("save");
        // A second plan named 方案A is refused, and the stored names stay unchanged.
        assertEquals(Collections.singletonList("方案名称（方案A）重复，请设置不同的方案名称。"), stored.getMessages());
        assertEquals(Arrays.asList("方案A", "方案B"), QueryServiceHelper.query("rdesd_rule_sharing", "planentity.name", null)
                .stream().map(r -> r.getString("planentity.name")).collect(Collectors.toList()));
    }

    @Test
    void c11AddsAPlanOnlyWhenTheSelectedPlanIsSaved() {
        BaseView view = open();
        view.setValue("planname", "方案A1");
        view.click("labelcreate");
        // Adding a plan is refused while the selected plan has an unsaved change, and the card
        // count stays at 2.
        assertEquals(Arrays.asList("检测到您有更改内容，请先保存后再新增共享方案。"), view.getMessages());
        assertEquals(2, view.getModel().getEntryRowCount("planentity"));

        BaseView saved = open();
        saved.click("labelcreate");
        // On a saved page a third card is added and selected, with an empty name.
        assertEquals(3, saved.getModel().getEntryRowCount("planentity"));
        assertArrayEquals(new int[] {2}, selectedCard(saved));
        assertNull(saved.getModel().getValue("planname"));
    }

    @Test
    void c12DeletingAPlanSavesTheRecordAndFocusesThePlanAbove() {
        DynamicObject record = BusinessDataServiceHelper.loadSingle("rdesd_rule_sharing", "id", new QFilter[] {new QFilter("id", "=", 900L)});
        DynamicObjectCollection plans = record.getDynamicObjectCollection("planentity");
        DynamicObject third = new DynamicObject(plans.getDynamicObjectType());
        third.set("name", "方案C");
        plans.add(third);
        // A third plan 方案C is stored first, so that deleting the middle plan leaves one plan above
        // it and one below.
        SaveServiceHelper.save(new DynamicObject[] {record});
        BaseView view = open();
        view.selectCard("planentity", 1);

        view.itemClick("advcontoolbarap1", "deleteplan", "deleteplan");

        // Deleting plan 1 focuses plan 0 and saves at once: the stored record keeps 方案A and 方案C
        // without an explicit save.
        assertEquals("方案A", view.getModel().getValue("planname"));
        assertArrayEquals(new int[] {0}, selectedCard(view));
        List<String> stored = QueryServiceHelper.query("rdesd_rule_sharing", "planentity.name", new QFilter[] {new QFilter("id", "=", 900L)})
                .stream().map(r -> r.getString("planentity.name")).collect(Collectors.toList());
        assertEquals(Arrays.asList("方案A", "方案C"), stored);
    }

    @Test
    void c13ClosingWithAnUnsavedChangeAsksFirst() {
        BaseView view = open();
        view.setValue("planname", "方案A1");

        view.itemClick("tbmain", "bar_close", null);
        assertEquals(Collections.singletonList(UNSAVED), view.getMessages());
        // Closing with a change asks first and keeps the page open until Yes is answered.
        assertFalse(view.isClosed());

        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    void c14RefreshDoesNotRenameTheSelectedPlanWhileReloading() {
        BaseView view = open();
        view.selectCard("planentity", 1);

        view.invokeOperation("refresh");

        // Reloading with card 1 selected keeps both plan names, and the page cache's refresh entry
        // reads false afterwards.
        assertEquals(Arrays.asList("方案A", "方案B"), planNames(view));
        assertEquals("false", view.getService(IPageCache.class).get("refresh"));
    }
}
