// Stand-in for the host platform: a toolbar item is about to be clicked.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelableEvent;

public class BeforeItemClickEvent extends CancelableEvent {

    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
