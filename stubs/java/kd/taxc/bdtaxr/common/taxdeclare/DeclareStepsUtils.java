// Stand-in for the tax base library: the declaration step bar.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;

public class DeclareStepsUtils {

    /** Lights the steps up to the focused one: step controls "step1".."stepN" are enabled up to it. */
    public static void resetSteps(int count, String focuspage, String status, IFormView view) {
        int focus = focuspage == null ? 0 : Integer.parseInt(focuspage);
        for (int i = 1; i <= count; i++) {
            view.setEnable(i <= focus, "step" + i);
        }
    }
}
