/*
 * Before a query runs, copies the form's custom parameters into the query parameters and fills
 * four header fields from them, then defers to the framework's own check.
 */
package kd.taxc.rdesd.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FzzMxRptPlugin extends AbstractReportFormPlugin {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 将页面自定义参数带入查询参数
        Map<String, Object> customParams = getView() != null && getView().getFormShowParameter() != null ? this.getView().getFormShowParameter().getCustomParams() : new HashMap<>();
        queryParam.getCustomParam().putAll(customParams);
        // Both xmmc and xmbh get the sbxm id; a missing sbxm becomes 0, and a non-numeric one
        // makes Long.parseLong throw NumberFormatException.
        this.getModel().setValue("xmmc", Long.parseLong(String.valueOf(customParams.getOrDefault("sbxm","0"))));
        this.getModel().setValue("xmbh", Long.parseLong(String.valueOf(customParams.getOrDefault("sbxm","0"))));
        this.getModel().setValue("wcqk", String.valueOf(customParams.getOrDefault("wcqk","")));
        this.getModel().setValue("zclx", String.valueOf(customParams.getOrDefault("zclx","")));
        return super.verifyQuery(queryParam);
    }
}
