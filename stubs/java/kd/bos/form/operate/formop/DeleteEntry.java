// Stand-in for the host platform: deletes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.EntryGridOperate;

public class DeleteEntry extends EntryGridOperate {
}
