/*
 * Checks the sync action on the tax amortisation list. It opens an import dialog that is
 * pre-filled with the current org and scoped to the permitted orgs. The dialog then validates its
 * year and org fields one by one, and when it closes the list shows the generated rows. Order
 * matters: the dialog is closed only after a successful OK, and the list rows are read only after
 * the close.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class KjjkcDataSyncPluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("kjjkc/forms.json");
    }

    @Test
    void syncDialogChecksItsFieldsThenGeneratesRowsAndTheListRefreshes() {
        BaseView list = Host.openList("rdesd_kjjkc_taxctx");
        // The operation shows the dialog, and lastShown is how the test reaches it.
        list.invokeOperation("donothingsync");
        BaseView dialog = list.lastShown();
        assertEquals("rdesd_importdata", dialog.getEntityId());
        assertEquals(100L, dialog.getModel().getDataEntity().getDynamicObjectCollection("org").get(0).getLong("fbasedataid.id"));
        assertEquals(Arrays.asList(100L, 101L), dialog.f7("org", 0).getCustomQFilters().get(0).getValue());

        dialog.click("btnok");
        // The year is still empty, so it is checked first.
        assertEquals("请按要求填写“年度”。", dialog.getMessages().get(0));
        dialog.setValue("dateyear", DateUtils.stringToDate2("2023-05-01"));
        // Once a year is set, clearing the org list makes the org check the one that fires.
        // Messages accumulate, so its prompt sits at index 1.
        dialog.setValue("org", Collections.emptyList());
        dialog.click("btnok");
        assertEquals("请按要求填写“税务组织”。", dialog.getMessages().get(1));

        dialog.setValue("org", new Object[] {100L});
        dialog.click("btnok");
        // Closing the dialog after the successful OK refreshes the list, which then holds one
        // generated row for org 100.
        dialog.close();
        List<DynamicObject> rows = ((BillList) list.getControl("billlistap")).getRows();
        assertEquals(1, rows.size());
        assertEquals("ZC002", rows.get(0).getString("assetcode"));
        assertEquals(100L, rows.get(0).getLong("taxcorg"));
    }
}
