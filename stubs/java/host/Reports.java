// Stand-in for the host platform: runs the query of a shown report (its form plug-ins' verifyQuery, then its query plug-in).
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class Reports {

    /**
     * The user's "query" on a report opened with {@link Host#open}: the filter panel is the form's model (set its
     * fields with setValue first); every form plug-in's verifyQuery must pass, then the report's "reportQuery" plug-in
     * gives the rows. No rows when a verifyQuery refuses.
     */
    public static List<Row> query(BaseView view) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(new HashMap<>(view.getModel().getDataEntity().values())));
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return new ArrayList<>();
            }
        }
        String queryPlugin = view.getFormType().getJson().getString("reportQuery");
        DataSet rows = ((AbstractReportListDataPlugin) Host.newInstance(queryPlugin)).query(param, null);
        List<Row> result = new ArrayList<>();
        rows.forEach(result::add);
        rows.close();
        return result;
    }

    /** Opens the report with the custom parameters and queries it once. */
    public static List<Row> run(String reportId, Map<String, Object> customParams) {
        return query(Host.open(reportId, customParams));
    }
}
