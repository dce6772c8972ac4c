/*
 * Configures a declaration multi-query list for the TSD001 model, restricted to the "hnte_fzzhz"
 * template type, and decides how operation results are reported. After an operation it refreshes
 * the list, then shows collected errors either as one notification or as a combined failed result.
 * It returns true only when nothing needs reporting.
 */
package kd.taxc.rdesd.formplugin.hightechfzzedit;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

import org.apache.commons.lang3.ObjectUtils;

public class HighTechFzzReportMultiListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    /**
     * The platform line separator places each collected message on its own line in the combined
     * result.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");


    /**
     * No extra parameters are added beyond those the base class sets.
     */
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {

    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        return Collections.singletonList("hnte_fzzhz");
    }

    @Override
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        // Refresh runs first on every path, whatever the result.
        this.getView().invokeOperation("refresh");
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        // When the result does not show its own message, this plugin reports it: one info becomes
        // a notification, two or more become a single failed OperationResult. Either way the
        // method returns false, even with no infos.
        if (!evt.getOperationResult().isShowMessage()) {
            if (ObjectUtils.isNotEmpty(allErrorOrValidateInfo) && allErrorOrValidateInfo.size() == 1) {
                this.getView().showErrorNotification(allErrorOrValidateInfo.get(0).getMessage());
            } else if (ObjectUtils.isNotEmpty(allErrorOrValidateInfo)) {
                StringBuilder msg = new StringBuilder();
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    msg.append(operateInfo.getMessage());
                    msg.append(SEPARATOR);
                }
                // Sets this view's open style to Modal before the combined result is shown.
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg.toString());
                this.getView().showOperationResult(operationResult);
            }
            return false;
        }
        // If the result shows its own message, any error or validation info still yields false;
        // only a clean result returns true.
        if (ObjectUtils.isNotEmpty(evt.getOperationResult().getAllErrorOrValidateInfo())) return false;
        return true;
    }
}
