// Stand-in for the host platform: an operation is about to run; its source is the operation.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelableEvent {

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
