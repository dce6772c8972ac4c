// Stand-in for the host platform: options passed to an operation; the in-memory store reads none of them.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }

    /**
     * The name and value are dropped in this stub, unlike the platform's OperateOption, which
     * keeps each variable so it can be read back during the operation.
     */
    public void setVariableValue(String name, String value) {
    }
}
