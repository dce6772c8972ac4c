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
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class Reports {

    /**
     * The user's "query" on a report opened with {@link Host#open}: the filter panel is the form's model (set its
     * fields with setValue first); every form plug-in's verifyQuery must pass, then the report's "reportQuery" plug-in
     * gives the rows. The query starts from the custom parameters that the opener put in a ReportShowParameter's
     * query parameter. No rows when a verifyQuery refuses.
     */
    public static List<Row> query(BaseView view) {
        ReportQueryParam param = new ReportQueryParam();
        if (view.getFormShowParameter() instanceof ReportShowParameter) {
            param.getCustomParam().putAll(((ReportShowParameter) view.getFormShowParameter()).getQueryParam().getCustomParam());
        }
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

    /** Opens the report as an opener that fills its query parameter's custom parameters does, and queries it once. */
    public static List<Row> run(String reportId, Map<String, Object> queryCustomParams) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(reportId);
        parameter.getQueryParam().getCustomParam().putAll(queryCustomParams);
        return query(Host.show(parameter, null));
    }
}
