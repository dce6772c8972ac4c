/*
 * Before the list's data is written to the export file, each queried row's base project number is
 * copied into its yfxmxx.number field, so the file shows that number in place of the row's own
 * one. Any exception is logged and not rethrown, so the export goes on with whatever values the
 * event holds at that point.
 */
package kd.taxc.rdesd.formplugin.kjjkc;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 研发费用辅助账导出
 */
public class FzzmxYftExportPlugin extends AbstractListPlugin {

    /**
     * 默认日志
     */
    private static Log logger = LogFactory.getLog(FzzmxYftExportPlugin.class);

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        try {
            DynamicObject[] queryValues = e.getQueryValues();
            // Rows are changed in place and then handed back as a new array, so the row count and
            // order stay as queried.
            List<DynamicObject> queryValueList = Arrays.stream(queryValues).collect(Collectors.toList());
            for (DynamicObject next : queryValueList) {
                String numbernew = next.getString("yfxmxx.baseproject.number");
                next.set("yfxmxx.number", numbernew);
            }


            DynamicObject[] dynamicObjects = queryValueList.toArray(new DynamicObject[0]);
            e.setQueryValues(dynamicObjects);
        }catch (Exception error){
            logger.error("FzzmxYftExportPlugin.error : export excel error", error);
        }
    }
}
