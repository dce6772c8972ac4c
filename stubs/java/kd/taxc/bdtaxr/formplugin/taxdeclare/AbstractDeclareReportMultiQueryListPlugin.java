// Stand-in for the tax base library: the list of declarations of one model and its template types.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    /** Adds the subclass's own parameters to those a declaration row is opened with. */
    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object);

    /** The model whose declarations the list shows. */
    public abstract String getModelNumber();

    /** The template types whose declarations the list shows. */
    protected abstract List<String> getTemplateTypeList();

    /** Checks an operation's result after it ran; false when it failed. */
    protected abstract boolean setCustomCheckInfo(AfterDoOperationEventArgs evt);

    /** The list shows the declarations of the model and the template types only. */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("model", "=", getModelNumber()));
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    /** After an operation the list shows its check messages itself, as the subclass says, instead of the host. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Refreshing the list checks nothing.
        if (args.getOperationResult() == null || "refresh".equals(args.getOperateKey())) {
            return;
        }
        if (!args.getOperationResult().getAllErrorOrValidateInfo().isEmpty()) {
            args.getOperationResult().setShowMessage(false);
        }
        setCustomCheckInfo(args);
    }
}
