// Stand-in for the host platform: an event a listener may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelableEvent extends EventObject {

    private boolean cancel;

    public CancelableEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
