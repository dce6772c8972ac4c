// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private Boolean success;
    private boolean showMessage = true;

    /** As set, or else true while there are no errors. */
    public boolean isSuccess() {
        return success != null ? success : errors.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Whether the host shows the result's messages itself (true unless said otherwise). */
    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** The errors of the operation's validators, one per row and message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
