/*
 * Checks that the declaration main list shows only the rows for this page's model and template
 * type. It also checks that an operation started with no row selected reports an error and reloads
 * the list.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class HighTechFzzReportMultiListPluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(1L, 100L);
        Host.load("hightechfzzedit/gx.json");
    }

    private static List<Long> ids(BaseView list) {
        return ((BillList) list.getControl("billlistap")).getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void listsTheModelsTemplateAndShowsTheErrorsOfAnOperation() {
        BaseView list = Host.openList("bdtaxr_declare_main");
        // Of the loaded data, only row 501 matches the list's model and template filter.
        assertEquals(Arrays.asList(501L), ids(list));
        DynamicObject added = new DynamicObject(EntityMetadataCache.getDataEntityType("bdtaxr_declare_main"));
        added.set("id", 504L);
        added.set("model", "TSD001");
        added.set("templatetype", "hnte_fzzhz");
        // Row 504 is saved with model TSD001 and template type hnte_fzzhz, so it matches that
        // filter.
        SaveServiceHelper.save(new DynamicObject[] {added});

        // No row is selected, so submit is refused with a prompt. The list still reloads and then
        // shows the new row 504.
        list.invokeOperation("submit");

        assertEquals(Arrays.asList("请选择要执行的数据。"), list.getMessages());
        assertEquals(Arrays.asList(501L, 504L), ids(list));
    }
}
