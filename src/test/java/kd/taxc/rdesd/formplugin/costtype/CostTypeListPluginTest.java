/*
 * Checks that the cost type list, opened as user 7 in org 100 over the cost type data, shows only
 * the leaf numbers 0101 and 0102.
 */
package kd.taxc.rdesd.formplugin.costtype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.list.BillList;

class CostTypeListPluginTest {

    @Test
    void theCostTypeListShowsLeafTypesOnly() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("costtype/costtype.json");

        BillList list = Host.openList("rdesd_cost_type").getControl("billlistap");

        // Sorting the numbers before joining keeps the check independent of row order.
        assertEquals("0101,0102", list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.joining(",")));
    }
}
