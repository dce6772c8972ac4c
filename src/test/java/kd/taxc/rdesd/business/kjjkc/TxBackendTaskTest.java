/*
 * Runs TxBackendTask for organisation 100 and one year on behalf of user 7, and checks what it
 * stores in rdesd_kjjkc_taxctx. Each test starts from a reset host loaded with kjjkc/tx.json. The
 * generated asset row ZC001 is checked field by field: data source, owning organisation, period,
 * deduction base and rate, and the period, year and cumulative amounts.
 */
package kd.taxc.rdesd.business.kjjkc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class TxBackendTaskTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.login(7L, 100L);
        Host.load("kjjkc/tx.json");
    }

    @Test
    void generatesTheYearsDeductibleAmortisationFromTheLatestAssetRecord() {
        Map<String, Object> params = new HashMap<>();
        params.put("org", Collections.singletonList(100L));
        params.put("dateyear", "2023-01-01");
        // userId 7 is expected back as the creator of the generated row.
        params.put("userId", 7L);
        TxBackendTask task = new TxBackendTask();
        task.execute(RequestContext.get(), JSON.parseObject(JSON.toJSONString(params)));

        assertEquals(Arrays.asList(0, 1, 99, 100), task.progressLog());
        assertEquals("true", task.customData().get("success"));
        List<DynamicObject> rows = QueryServiceHelper.query("rdesd_kjjkc_taxctx",
                "assetcode,datasource,org,taxcorg,accountingperiod,kjjkccost,kjjkcper,taxcurrentkjjamount,taxyearkjjamount,taxcumulativekjjamount,creator",
                new QFilter[] {new QFilter("taxcorg", "=", 100L)}, "assetcode");
        // The query orders by assetcode, so ZC001 is the third row; IMP and PREV are present as
        // well but are not checked further.
        assertEquals("IMP,PREV,ZC001", rows.stream().map(r -> r.getString("assetcode")).collect(Collectors.joining(",")));
        DynamicObject row = rows.get(2);
        assertEquals("system", row.getString("datasource"));
        assertEquals(200L, row.getLong("org"));
        assertEquals("2023-07-31", DateUtils.format(row.getDate("accountingperiod")));
        // Base and rate are compared with compareTo, so any scale passes; the amounts below use
        // equals, which also requires exactly two decimals.
        assertEquals(0, new BigDecimal("400").compareTo(row.getBigDecimal("kjjkccost")));
        assertEquals(0, new BigDecimal("0.4").compareTo(row.getBigDecimal("kjjkcper")));
        assertEquals(new BigDecimal("4.00"), row.getBigDecimal("taxcurrentkjjamount"));
        assertEquals(new BigDecimal("28.00"), row.getBigDecimal("taxyearkjjamount"));
        // Year and cumulative amounts are both 28.00, which is seven times the period amount of
        // 4.00.
        assertEquals(new BigDecimal("28.00"), row.getBigDecimal("taxcumulativekjjamount"));
        assertEquals(7L, row.getLong("creator"));
    }
}
