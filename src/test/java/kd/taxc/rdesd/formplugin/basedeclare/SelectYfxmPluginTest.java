/*
 * Opens the project picker dialog for organisation 100 and checks that the yfxmxx field's lookup
 * filters leave only project P800 in bd_project. It also checks that choosing project 800 and
 * clicking OK closes the dialog and returns a map holding that project under yfxmxx.
 */
package kd.taxc.rdesd.formplugin.basedeclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SelectYfxmPluginTest {

    @Test
    void thePickerOffersTheOrgsProjectsAndOkReturnsTheChosenOne() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("basedeclare/yfxm.json");
        BaseView dialog = Host.open("rdesd_select_yfxm", Collections.singletonMap("orgid", "100"));

        // The control's custom filters are run against bd_project directly, so the check covers
        // the filter itself rather than a rendered list.
        QFilter[] filters = dialog.f7("yfxmxx", -1).getCustomQFilters().toArray(new QFilter[0]);
        assertEquals("P800", QueryServiceHelper.query("bd_project", "number", filters).stream()
                .map(r -> r.getString("number")).collect(Collectors.joining(",")));
        dialog.setValue("yfxmxx", 800L);
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        // The return data is a map from field name to the chosen object.
        assertEquals(800L, ((Map<String, DynamicObject>) dialog.getReturnData()).get("yfxmxx").getLong("id"));
    }
}
