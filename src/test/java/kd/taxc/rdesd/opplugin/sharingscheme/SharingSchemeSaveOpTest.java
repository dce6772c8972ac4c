/*
 * Checks the sharing-scheme save rules twice: through the form's save operation and through an
 * import that runs every scheme-level check. storedNumbers reads the stored scheme numbers sorted,
 * so each test ends by proving which schemes exist. The fixture already holds scheme S0, bill 60,
 * which the messages of the import test also name.
 */
package kd.taxc.rdesd.opplugin.sharingscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Imports;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;

class SharingSchemeSaveOpTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("sharing/scheme.json");
    }

    private static String storedNumbers() {
        // Sorted by number, so the expected strings list S0 before later numbers.
        return QueryServiceHelper.query("rdesd_gq_sharing_scheme", "number", null, "number").stream()
                .map(r -> r.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void c15SavesANewSchemeAndAStoredOneUnchanged() {
        // The new scheme needs one rule row (rule 41) and one org row (org 103) for its save to
        // pass.
        BaseView view = Host.open("rdesd_gq_sharing_scheme", Collections.emptyMap());
        view.setValue("number", "S1");
        view.setValue("name", "N1");
        view.getModel().createNewEntryRow("ruleentity");
        view.setValue("rule", 41L, 0);
        view.getModel().createNewEntryRow("orgentity");
        view.setValue("org", 103L, 0);
        view.invokeOperation("save");

        BaseView stored = Host.openBill("rdesd_gq_sharing_scheme", 60L, OperationStatus.EDIT);
        // Saving stored bill 60 unchanged must not clash with itself over number or name.
        stored.invokeOperation("save");

        assertEquals(Collections.emptyList(), view.getMessages());
        assertEquals(Collections.emptyList(), stored.getMessages());
        // S1 is added next to the fixture's S0, and bill 60 adds no second record.
        assertEquals("S0,S1", storedNumbers());
    }

    @Test
    void c15ImportRejectsEachSchemeThatBreaksARule() {
        Map<Integer, String> failures = Imports.run("rdesd_gq_sharing_scheme", "sharing/scheme-import.json").getFailures();

        Map<Integer, String> expected = new LinkedHashMap<>();
        // These messages belong to rows 1 to 11 in order, one check per row.
        String[] messages = {"已存在编号相同的数据。", "存在名称相同的数据。", "共享规则范围不能为空。", "只有可分配规则可以共享。",
                "存在相同的取数规则编号：R1。", "存在取数项目相同的共享规则：“R1,R3”。", "共享组织范围不能为空。", "O102：组织不存在。",
                "“O200”已禁用或者不是纳税主体。", "数据库中已存在组织“O101”已关联共享方案“S0”。", "存在相同的共享组织编号：【O100,O100】。"};
        for (int i = 0; i < messages.length; i++) {
            expected.put(i + 1, messages[i]);
        }
        // Row 12 is missing from the map: it is saved as S12. Rows 13 to 15 then fail against data
        // that is still being imported, and row 15 names S12 as the scheme already holding org
        // O100.
        expected.put(13, "导入数据中存在编号相同的数据。");
        expected.put(14, "导入数据中存在名称相同的数据。");
        expected.put(15, "导入数据中已存在组织“O100”已关联共享方案“S12”。");
        assertEquals(expected, failures);
        // Only the fixture's S0 and the imported S12 remain stored.
        assertEquals("S0,S12", storedNumbers());
    }
}
