/*
 * Checks the project importer: rows whose tax org or base project cannot be found are rejected,
 * and so are rows that list expired IP numbers. It also covers the override mode keyed by org and
 * base project. Imports.run takes either a fixture file or a parsed JSON array. An optional list
 * of override field names switches the run from inserting to overwriting matched records.
 */
package kd.taxc.rdesd.opplugin.yfxmxx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Imports;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class YfxmxxImportPluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.load("yfxmxx/import.json");
    }

    @Test
    void importsProjectsOfKnownTaxOrgsAndProjectsWithValidIpOnly() {
        Map<Integer, String> failures = Imports.run("rdesd_yfxmxx", "yfxmxx/rows.json").getFailures();

        // Row 4 is refused because of two listed IP numbers, and the message joins them with a
        // comma.
        assertEquals(Map.of(2, "税务组织ORG2不存在。", 3, "税务组织ORG1不存在税务项目编号P-300。",
                4, "知识产权编号“IP-2,IP-3”已失效，请修改。"), failures);
        DynamicObjectCollection rows = QueryServiceHelper.query("rdesd_yfxmxx", "org,baseproject,entryentity.gxzscq",
                new QFilter[] {new QFilter("name", "=", "新名称")});
        assertEquals(1, rows.size());
        // The query joins the entry, so the single result also carries the one entry's IP id, 71,
        // along with org 10 and base project 31.
        assertEquals("10,31,71", rows.get(0).getLong("org") + "," + rows.get(0).getLong("baseproject") + ","
                + rows.get(0).getLong("entryentity.gxzscq"));

        // a project without entry lines, and one whose entry line names no IP, are imported as well
        assertEquals(Map.of(), Imports.run("rdesd_yfxmxx", JSON.parseArray("[{\"number\": \"YF-005\", \"org\": {\"number\": \"ORG1\"}, "
                + "\"baseproject\": {\"number\": \"P-100\"}}, {\"number\": \"YF-006\", \"org\": {\"number\": \"ORG1\"}, "
                + "\"baseproject\": {\"number\": \"P-100\"}, \"entryentity\": [{}]}]")).getFailures());
        // Both inline projects, YF-005 and YF-006, are stored.
        assertEquals(2, QueryServiceHelper.query("rdesd_yfxmxx", "id", new QFilter[] {new QFilter("number", "in",
                Arrays.asList("YF-005", "YF-006"))}).size());
    }

    @Test
    void overridesOnlyByOrgAndBaseProject() {
        // The importer offers exactly these two override fields, in this order.
        assertEquals("org,baseproject", Imports.overrideFields("rdesd_yfxmxx").stream().map(ComboItem::getValue)
                .collect(Collectors.joining(",")));

        // Passing org and baseproject makes the valid row overwrite the matching record instead of
        // adding a new one.
        Imports.run("rdesd_yfxmxx", "yfxmxx/rows.json", "org", "baseproject");

        DynamicObject[] rows = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,name", null);
        // Record 41 is the only one stored, and it now carries the imported name.
        assertEquals("41:新名称", Arrays.stream(rows).map(r -> r.getLong("id") + ":" + r.getString("name"))
                .collect(Collectors.joining(",")));
    }
}
