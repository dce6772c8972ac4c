/*
 * Checks the rule form, whose grid rows each pick a data source and then set an amount field, a
 * filter condition and advanced settings. Each change of one field resets or fills the fields that
 * depend on it. Every test opens the form for org 100 after reseeding, so the view field is
 * rebuilt for each test. The newRow and row helpers add and read grid rows the way a user would.
 * Dialog tests follow a set order: invoke the operation, take the dialog from lastShown, return or
 * confirm, then read the row back.
 */
package kd.taxc.rdesd.formplugin.ruleconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class RuleTemplateNewPluginTest {

    private BaseView view;

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("ruleconfig/rules.json");
        // orgid is passed as the Long 100, and the form takes both org and createorg from it.
        view = Host.open("rdesd_rule_fygjlx", Collections.singletonMap("orgid", 100L));
    }

    private DynamicObject row(int index) {
        return view.getModel().getEntryRowEntity("entryentity", index);
    }

    /** Adds a row and chooses its data source, as the user does in the grid. */
    private int newRow(Long table) {
        // Returns the new row's index. The first call in a test gives 0, and the tests rely on
        // that.
        int index = view.getModel().createNewEntryRow("entryentity");
        // null leaves the row without a data source, which is the case the tip and hidden-column
        // tests need.
        if (table != null) {
            view.setValue("table", table, index);
        }
        return index;
    }

    @Test
    void opensWithOrgAndCreateorgFromParamsAndPrivateRuleType() {
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(100L, data.getLong("org"));
        assertEquals(100L, data.getLong("createorg"));
        // A new rule opens with the rule type private.
        assertEquals("private", data.getString("ruletype"));
    }

    @Test
    void settingOpensTheFilterDialogOnTheChildSourceAndWritesItsReturnToTheRow() {
        newRow(9L);
        view.invokeOperation("setting");

        BaseView dialog = view.lastShown();
        assertEquals("tctb_filtercondition", dialog.getEntityId());
        Map<String, Object> params = dialog.getFormShowParameter().getCustomParams();
        // For source 9 the filter dialog works on the entry-level entity and receives the source
        // id. orgid arrives as the string 100, not as the Long passed in.
        assertEquals("tdm_recording_voucher_entry", params.get("entityNumber"));
        assertEquals(9L, params.get("entityId"));
        assertEquals("100", params.get("orgid"));
        Map<String, Object> filter = new HashMap<>();
        filter.put("filterdescription", "科目 等于 6601");
        filter.put("filtervalue", "{\"account\":\"6601\"}");
        // The returned map's description and JSON go to the row's filtercondition and
        // conditionjson.
        dialog.returnDataToParent(filter);
        dialog.close();

        assertEquals("科目 等于 6601", row(0).getString("filtercondition"));
        assertEquals("{\"account\":\"6601\"}", row(0).getString("conditionjson"));
    }

    @Test
    void settingWithoutDataSourceTipsAndOpensNothing() {
        newRow(null);
        view.invokeOperation("setting");

        assertEquals(Collections.singletonList("请先选择数据源。"), view.getMessages());
        // The tip is the only message, and no form of any kind was shown.
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void advancedSettingsShowTheSourcesSettingAndOkWritesItToTheRow() {
        newRow(9L);
        view.setValue("jsbl", new BigDecimal("0.75"), 0);
        view.invokeOperation("setadvancedconf");

        BaseView dialog = view.lastShown();
        assertEquals("rdesd_rule_advancedconf", dialog.getEntityId());
        // For source 9 only the ratio field is visible in the dialog. It starts at the row's 0.75.
        assertTrue(dialog.isVisible("jsbl"));
        assertFalse(dialog.isVisible("baseondepr"));
        assertFalse(dialog.isVisible("baseonaccounting"));
        assertEquals(0, new BigDecimal("0.75").compareTo((BigDecimal) dialog.getModel().getValue("jsbl")));
        dialog.setValue("jsbl", new BigDecimal("0.5"));
        // OK closes the dialog and copies the edited 0.5 back to row 0.
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        assertEquals(0, new BigDecimal("0.5").compareTo(row(0).getBigDecimal("jsbl")));
    }

    @Test
    void cancellingTheAdvancedSettingsLeavesTheRow() {
        newRow(9L);
        view.setValue("jsbl", new BigDecimal("0.75"), 0);
        view.invokeOperation("setadvancedconf");
        BaseView dialog = view.lastShown();
        dialog.setValue("jsbl", new BigDecimal("0.5"));
        // Cancel closes the dialog without writing, so the row keeps 0.75.
        dialog.click("btncancel");

        assertTrue(dialog.isClosed());
        assertEquals(0, new BigDecimal("0.75").compareTo(row(0).getBigDecimal("jsbl")));
    }

    @Test
    void changingTheDataSourceResetsTheRowsDependentFields() {
        newRow(9L);
        view.setValue("amountfield", 91L, 0);
        view.setValue("conditionjson", "{\"account\":\"6601\"}", 0);
        view.setValue("jsbl", new BigDecimal("0.75"), 0);
        view.setValue("baseondepr", Boolean.TRUE, 0);
        // Switching the source from 9 to 8 clears amountfield and conditionjson, turns absolute
        // and baseondepr off and puts jsbl back to 1.
        view.setValue("table", 8L, 0);

        DynamicObject row = row(0);
        assertNull(row.get("amountfield"));
        assertNull(row.get("conditionjson"));
        assertFalse(row.getBoolean("absolute"));
        assertFalse(row.getBoolean("baseondepr"));
        assertEquals(0, BigDecimal.ONE.compareTo(row.getBigDecimal("jsbl")));
    }

    @Test
    void choosingTheAmountFieldSetsAbsoluteForBalancesAndTheAdvancedConfigDefaults() {
        newRow(8L);
        // Field 81 of source 8 sets absolute and writes a summary that has only the amount field.
        view.setValue("amountfield", 81L, 0);
        newRow(9L);
        // Field 91 of source 9 leaves absolute off. Its summary and JSON also carry the default
        // ratio 1, and the JSON names the source's header entity.
        view.setValue("amountfield", 91L, 1);

        assertTrue(row(0).getBoolean("absolute"));
        assertEquals("金额字段：期末余额", row(0).getString("advancedconf"));
        assertFalse(row(1).getBoolean("absolute"));
        assertEquals("金额字段：借方金额；计算比例：1", row(1).getString("advancedconf"));
        assertEquals("{\"entityNumber\":\"tdm_recording_voucher_new\",\"amountfield\":\"debitlocalcurrency\",\"jsbl\":1}",
                row(1).getString("advancedconfjson"));
    }

    @Test
    void changingTheDataTypeResetsTheVatRateExceptForTaxSeparatedTypes() {
        newRow(9L);
        view.setValue("vatrate", new BigDecimal("0.13"), 0);
        // Data type jsflqs keeps the VAT rate of 0.13 that was set before.
        view.setValue("datatype", "jsflqs", 0);
        assertEquals(0, new BigDecimal("0.13").compareTo(row(0).getBigDecimal("vatrate")));

        // Data type bhs resets the VAT rate to zero.
        view.setValue("datatype", "bhs", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo(row(0).getBigDecimal("vatrate")));
    }

    @Test
    void advancedSettingsAreHiddenAndLockedOnRowsWithoutASupportedSource() {
        newRow(9L);
        newRow(8L);
        newRow(null);
        EntryGrid grid = view.getControl("entryentity");

        // Only the row with source 9 gets a visible, unlocked advanced-settings column. The rows
        // with source 8 and with no source get it hidden and locked.
        OperationColItem voucher = grid.packageOperationColumn("setadvancedconf", 0).get(0);
        assertTrue(voucher.isVisible());
        assertFalse(voucher.isLocked());
        for (int index : new int[] {1, 2}) {
            OperationColItem item = grid.packageOperationColumn("setadvancedconf", index).get(0);
            assertFalse(item.isVisible());
            assertTrue(item.isLocked());
        }
    }

    @Test
    void pickersOfferEnabledSourcesWithFieldsAndTheFieldsOfTheRowsSource() {
        newRow(null);
        BeforeF7SelectEvent noSource = view.f7("amountfield", 0);
        // Without a data source the amount-field picker is cancelled, and the same tip as the
        // setting operation is shown.
        assertTrue(noSource.isCancel());
        assertEquals(Collections.singletonList("请先选择数据源。"), view.getMessages());

        // The source picker allows sources 8 and 9. After source 9 is chosen, the field picker
        // allows that source's fields 91 and 92.
        assertEquals("8,9", ids("tctb_custom_datasource", view.f7("table", 0).getCustomQFilters()));
        view.setValue("table", 9L, 0);
        assertEquals("91,92", ids("tctb_datasource_field", view.f7("amountfield", 0).getCustomQFilters()));
    }

    /**
     * Runs a picker's filters against entity and joins the matching ids sorted by id, so the
     * comparison does not depend on query order.
     */
    private static String ids(String entity, List<QFilter> filters) {
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]), "id").stream()
                .map(r -> r.getString("id")).collect(Collectors.joining(","));
    }
}
