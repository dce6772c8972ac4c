/*
 * Runs FtBackendTask for organisation 100 over one quarter with purpose jjkc, the same value
 * FzzStepTwoPlugin uses. It then checks the task's progress, its success flag and the
 * apportionment summary rows it writes to rdesd_fzz_fthz_tp.
 */
package kd.taxc.rdesd.business.apportion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FtBackendTaskTest {

    @Test
    void apportionsThePendingRowsByTheRatiosIntoTheSummary() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("basedeclare/steps.json");
        Map<String, Object> params = new HashMap<>();
        params.put("taxorg", 100L);
        params.put("skssqq", "2023-01-01");
        params.put("skssqz", "2023-03-31");
        params.put("sbXmPurpose", "jjkc");
        FtBackendTask task = new FtBackendTask();
        // execute takes a parsed JSON object, so the parameter map is serialised with fastjson and
        // parsed back first.
        task.execute(RequestContext.get(), JSON.parseObject(JSON.toJSONString(params)));

        // Progress must be reported exactly as 0, 1, 99, 100, in that order.
        assertEquals(Arrays.asList(0, 1, 99, 100), task.progressLog());
        assertEquals("true", task.customData().get("success"));
        // row 31 goes by the private rule (cost center) and not again by the shared public rule; the first of two
        // equal shares takes the rounding rest; project 701 is not valid for the deduction; row 33 is not within
        // allocation; the old summary row of the period is replaced
        String rows = QueryServiceHelper.query("rdesd_fzz_fthz_tp", "yfxmxx,cost,paytype,precost,sbxm,amount,ftamount",
                new QFilter[] {new QFilter("taxorg", "=", 100L)}).stream()
                .map(r -> r.getLong("yfxmxx") + "/" + r.getLong("cost") + "/" + r.getString("paytype") + "/" + r.getLong("precost") + "/"
                        + r.getLong("sbxm") + "/" + r.getBigDecimal("amount").toPlainString() + "/" + r.getBigDecimal("ftamount").toPlainString())
                .sorted().collect(Collectors.joining(","));
        // Each row reads yfxmxx/cost/paytype/precost/sbxm/amount/ftamount, sorted as text so query
        // order does not matter. toPlainString keeps the scale, so amounts must read with two
        // decimals such as 50.00, while ftamount 0 has none.
        assertEquals("700/11/cost/1/900/50.00/50.00,700/12/capital/1/900/50.00/50.00,701/11/cost/1/900/50.01/0", rows);
    }
}
