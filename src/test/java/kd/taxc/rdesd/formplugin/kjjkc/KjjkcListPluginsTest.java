/*
 * Checks the list views of this module: their filter combos, the default control filters, the
 * filter pickers, export, and the new-bill and initialize actions. All of them are scoped to what
 * user 7 in org 100 may see in the forms fixture. Small helpers pull a filter column by field name
 * and print its combo values, so each test compares short strings. Each test opens its list fresh
 * after the reseed.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Lists;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

class KjjkcListPluginsTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("kjjkc/forms.json");
    }

    /**
     * Finds the common filter column bound to fieldName. The cast assumes the match is a
     * CommonFilterColumn.
     */
    private static CommonFilterColumn column(BaseView list, String fieldName) {
        for (FilterColumn column : list.getFilterColumns()) {
            if (fieldName.equals(column.getFieldName())) {
                return (CommonFilterColumn) column;
            }
        }
        // No column has that field, so the test fails with the field name as its message.
        throw new AssertionError(fieldName);
    }

    /**
     * Joins the combo item values in the order the list offers them.
     */
    private static String items(CommonFilterColumn column) {
        return column.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(","));
    }

    private static Object filterValue(List<QFilter> filters) {
        // Reads only the first filter's value, so a picker whose scope is not its first filter is
        // not checked here.
        return filters.get(0).getValue();
    }

    @Test
    void exportWritesTheBaseProjectNumber() {
        DynamicObject[] rows = Lists.export(Host.openList("rdesd_fzzmx_yft"));
        assertEquals("P-100", rows[0].getString("yfxmxx.number"));
    }

    @Test
    void initialAmountListIsScopedToPermittedOrgs() {
        BaseView list = Host.openList("rdesd_fzz_hz_entity");
        // The combo lists 100, 101 and 300, while the default filter selects only the current org
        // 100.
        assertEquals("100,101,300", items(column(list, "org.id")));
        assertEquals(Collections.singletonList("100"), list.getControlFilters().getFilter("org.id"));
        assertEquals("7", items(column(list, "sbxm.id")));
        // The picker's filter values come in the order 300, 100, 101, which differs from the combo
        // order above, so the lists are compared as given.
        assertEquals(Arrays.asList(300L, 100L, 101L), filterValue(list.filterF7("org.id").getCustomQFilters()));
        assertEquals(Collections.singletonList(7L), filterValue(list.filterF7("sbxm.id").getCustomQFilters()));
    }

    @Test
    void assetListIsScopedToPermittedDeclaredProjects() {
        BaseView list = Host.openList("rdesd_kjjkc_asset");
        // On the asset list the declared-project filter goes through the multi-select field's
        // fbasedataid and offers only project 7.
        assertEquals("7", items(column(list, "sbxmnumber.fbasedataid.id")));
        assertEquals(Collections.singletonList(7L), filterValue(list.filterF7("sbxmnumber.id").getCustomQFilters()));
    }

    @Test
    void newAssetBillTakesTheOneFilteredAccountingOrg() {
        BaseView list = Host.openList("rdesd_kjjkc_asset");
        // Exactly one accounting org chosen in the filter becomes the new bill's accounting org.
        Lists.choose(list, "accountorg.id", Collections.singletonList("200"));
        assertEquals(200L, Lists.newBill(list).getModel().getDataEntity().getLong("accountorg"));
        Lists.choose(list, "accountorg.id", Arrays.asList("200", "201"));
        // With two orgs chosen, none is copied, and the field reads 0.
        assertEquals(0L, Lists.newBill(list).getModel().getDataEntity().getLong("accountorg"));
    }

    @Test
    void initializeOpensTheImportedRows() {
        BaseView list = Host.openList("rdesd_kjjkc_asset");
        // Initialize shows the initial-amount list, which here holds only the row for project 8.
        list.invokeOperation("initialize");
        BaseView imported = list.lastShown();
        assertEquals("rdesd_fzz_hz_entity", imported.getEntityId());
        List<DynamicObject> rows = ((BillList) imported.getControl("billlistap")).getRows();
        assertEquals(Collections.singletonList(8L), rows.stream().map(r -> r.getLong("sbxm")).collect(Collectors.toList()));
    }

    @Test
    void taxAmortisationListDefaultsToTheCurrentPermittedOrg() {
        BaseView list = Host.openList("rdesd_kjjkc_taxctx");
        // The default filter matches the org by number, while the picker filters by id.
        assertEquals(Collections.singletonList("100"), list.getControlFilters().getFilter("taxcorg.number"));
        assertEquals(Arrays.asList(300L, 100L, 101L), filterValue(list.filterF7("taxcorg.id").getCustomQFilters()));
    }
}
