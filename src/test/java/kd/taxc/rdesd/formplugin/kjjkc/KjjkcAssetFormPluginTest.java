/*
 * Checks the asset bill: which fields are locked in edit mode and how its pickers are scoped by
 * the accounting org. It also covers the project-picking dialog that replaces the plain
 * declared-project picker. Each test reseeds user 7 and org 100 from one fixture. newAsset fills
 * the three key fields before any picker is used, because the dialog's candidate rows depend on
 * them. The dialog tests follow a set order: open the picker, take the dialog from lastShown,
 * select rows, then press OK. They then read the results back from the parent bill.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.base.BaseView;

class KjjkcAssetFormPluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("kjjkc/forms.json");
    }

    /**
     * Opens an empty bill and sets the accounting org (200), tax org (100) and asset code (500)
     * that the project dialog needs.
     */
    private static BaseView newAsset() {
        BaseView bill = Host.open("rdesd_kjjkc_asset", Collections.emptyMap());
        bill.setValue("accountorg", 200L);
        bill.setValue("taxcorg", 100L);
        bill.setValue("assetcode", 500L);
        return bill;
    }

    @Test
    void editModeLocksOrgAndAssetFields() {
        // Bill 9 comes from the fixture. In EDIT status all three identifying fields are disabled,
        // and isEnabled returns a Boolean.
        BaseView bill = Host.openBill("rdesd_kjjkc_asset", 9L, OperationStatus.EDIT);
        assertEquals(Boolean.FALSE, bill.isEnabled("accountorg"));
        assertEquals(Boolean.FALSE, bill.isEnabled("taxcorg"));
        assertEquals(Boolean.FALSE, bill.isEnabled("assetcode"));
    }

    @Test
    void pickersAreLimitedByTheAccountingOrg() {
        BaseView bill = Host.openBill("rdesd_kjjkc_asset", 9L, OperationStatus.EDIT);
        // The asset-code picker's first filter carries the bill's accounting org, 200 for fixture
        // bill 9.
        assertEquals(200L, bill.f7("assetcode", 0).getCustomQFilters().get(0).getValue());
        // The tax-org picker is limited to the list 100 and 101, not to the bill's single tax org.
        assertEquals(Arrays.asList(100L, 101L), bill.f7("taxcorg", 0).getCustomQFilters().get(0).getValue());
        // a new bill without an accounting org offers no asset code
        assertEquals(0L, Host.open("rdesd_kjjkc_asset", Collections.emptyMap()).f7("assetcode", 0).getCustomQFilters().get(0).getValue());
    }

    @Test
    void chosenDeclaredProjectsFillTheBill() {
        BaseView bill = newAsset();
        BeforeF7SelectEvent f7 = bill.f7("sbxmnumber", 0);
        // The standard picker is cancelled, and a custom selection dialog is shown in its place.
        assertTrue(f7.isCancel());
        BaseView dialog = bill.lastShown();
        // Each candidate row is printed as project:deductible:already moved:this time. For project
        // 7, 1000 minus the 400 already moved leaves 600 for this time; project 8 has moved
        // nothing and offers 200.
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
        assertEquals("7:1000:400:600,8:200:0:200", rows.stream().map(r -> r.getLong("sbxmnumber") + ":"
                + r.getBigDecimal("kjjkcamount").intValue() + ":" + r.getBigDecimal("alreadyintangible").intValue() + ":"
                + r.getBigDecimal("thisintangibleassets").intValue()).collect(Collectors.joining(",")));

        dialog.click("btnok");
        // OK with no row selected only adds a prompt as the first message.
        assertEquals("请选择项目。", dialog.getMessages().get(0));
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(new int[] {0}, 1);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        DynamicObject asset = bill.getModel().getDataEntity();
        // After row 0 (project 7) is chosen, its this-time amount of 600 becomes the bill's cost.
        // The project is also written both to the multi-select field and to a new entry row.
        assertEquals(0, new BigDecimal("600").compareTo(asset.getBigDecimal("kjjkccost")));
        // The multi-select field keeps its chosen base data under fbasedataid.
        assertEquals(7L, asset.getDynamicObjectCollection("sbxmnumber").get(0).getLong("fbasedataid.id"));
        DynamicObject entry = asset.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(7L, entry.getLong("sbxmdetail"));
        assertEquals(0, new BigDecimal("600").compareTo(entry.getBigDecimal("thisintangibleassets")));
    }

    @Test
    void overLimitRowIsRefused() {
        BaseView bill = newAsset();
        bill.f7("sbxmnumber", 0);
        BaseView dialog = bill.lastShown();
        // The write is wrapped in init mode, so alreadyintangible is stored as raw data at 1001,
        // above the 1000 deductible, instead of being handled as a user edit.
        dialog.getModel().beginInit();
        dialog.setValue("alreadyintangible", new BigDecimal("1001"), 0);
        dialog.getModel().endInit();
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(new int[] {0}, 1);
        dialog.click("btnok");
        // The message names row 1, the first row counted from one. The dialog stays open so the
        // user can correct the amount.
        assertEquals("请修改第1行“本次转无形资产金额”，使累计转无形资产金额≤可加计扣除金额。", dialog.getMessages().get(0));
        assertFalse(dialog.isClosed());
    }

    @Test
    void thisTimeAmountRecomputesTheAccumulatedAmount() {
        BaseView bill = newAsset();
        bill.f7("sbxmnumber", 0);
        BaseView dialog = bill.lastShown();
        dialog.setValue("thisintangibleassets", new BigDecimal("500"), 0);
        // Editing the this-time amount recomputes the cumulative one: the expected 900 equals the
        // 400 already moved plus the new 500.
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal) dialog.getModel().getValue("alreadyintangible", 0)));
    }
}
