// Stand-in for the host platform: the form plug-in of a report; the host calls verifyQuery before each query.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** Whether the query may run; false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
