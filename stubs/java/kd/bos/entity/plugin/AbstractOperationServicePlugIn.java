// Stand-in for the host platform: the base of an operation's service plug-ins.
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
