// Stand-in for the host platform: a shown form (or list) with its model, controls and plug-ins.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IDataModel getModel();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showOperationResult(OperationResult result);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void returnDataToParent(Object data);

    void showConfirm(String msg, String detail, kd.bos.form.MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, java.util.Map<Integer, String> btnNameMaps);

    OperationResult invokeOperation(String operationKey);

    void close();
}
