// Stand-in for the host platform: an error of an operation about one row of its batch.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final int dataEntityIndex;
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(int dataEntityIndex, Object pkValue, String message) {
        this.dataEntityIndex = dataEntityIndex;
        this.pkValue = pkValue;
        this.message = message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
