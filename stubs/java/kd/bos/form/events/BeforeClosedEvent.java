// Stand-in for the host platform: a form is about to close.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelableEvent {

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
