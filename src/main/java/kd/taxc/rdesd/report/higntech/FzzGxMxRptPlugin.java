/*
 * Before each query, copies the form's show-parameter custom params into the query's custom
 * params. It also writes sbxmId into both xmmc and xmbh, writes wcqk into the model, and then
 * leaves the result to the base check.
 */
package kd.taxc.rdesd.report.higntech;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FzzGxMxRptPlugin extends AbstractReportFormPlugin {

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// With no view, an empty map is used, so the defaults "0" and "" below apply.
		Map<String, Object> customParams = this.getView() == null ? new HashMap<>(): this.getView().getFormShowParameter().getCustomParams();
		queryParam.getCustomParam().putAll(customParams);
		// A missing sbxmId sets both fields to 0L.
		this.getModel().setValue("xmmc", Long.parseLong(String.valueOf(customParams.getOrDefault("sbxmId", "0"))));
		this.getModel().setValue("xmbh", Long.parseLong(String.valueOf(customParams.getOrDefault("sbxmId", "0"))));
		this.getModel().setValue("wcqk", String.valueOf(customParams.getOrDefault("wcqk", "")));
		return super.verifyQuery(queryParam);
	}

}
