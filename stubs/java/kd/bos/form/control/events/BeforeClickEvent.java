// Stand-in for the host platform: a control is about to be clicked.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelableEvent;

public class BeforeClickEvent extends CancelableEvent {

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
