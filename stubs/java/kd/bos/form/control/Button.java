// Stand-in for the host platform: a button.
package kd.bos.form.control;

public class Button extends Control {

    /** Clicks the button as the user would: its click listeners, then the operation bound to it. */
    public void click() {
        ((kd.bos.mvc.base.BaseView) getView()).click(getKey());
    }
}
