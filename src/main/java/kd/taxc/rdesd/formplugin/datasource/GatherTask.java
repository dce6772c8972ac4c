/*
 * Base for gathering tasks that produce lists of DynamicObject. It gives them an extension proxy
 * for filling custom fields on detail rows.
 */
package kd.taxc.rdesd.formplugin.datasource;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.taxc.rdesd.extpoint.IWftMxExtService;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.rdesd.business.bizextcase.DefaultWftMxExtServiceImpl;

/**
 * @description: 归集引擎任务
 */
public abstract class GatherTask extends Task<List<DynamicObject>> {
    public void runWftMxSaveServiceProxy(PluginProxy<IWftMxExtService> wftMxSaveServicePluginProxy, String entryName, Row row, DynamicObject fzzWftDyo) {
        // The row and the target object go to setCustomFields through callReplaceIfPresent; the
        // lambda returns null because no result is used.
        wftMxSaveServicePluginProxy.callReplaceIfPresent(wftMxExtService -> {
            wftMxExtService.setCustomFields(entryName, row, fzzWftDyo);
            return null;
        });
    }

    public PluginProxy<IWftMxExtService> getWftMxSaveServiceProxy() {
        DefaultWftMxExtServiceImpl wftMxSaveService = new DefaultWftMxExtServiceImpl();
        // The proxy falls back to DefaultWftMxExtServiceImpl and is registered under the extension
        // key TAXC_RDESD_WFTMX_EXTPLUGIN.
        return PluginProxy.create(wftMxSaveService, IWftMxExtService.class, "TAXC_RDESD_WFTMX_EXTPLUGIN", (String) null);
    }
}
