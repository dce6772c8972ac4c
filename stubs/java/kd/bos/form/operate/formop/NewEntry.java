// Stand-in for the host platform: adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.EntryGridOperate;

public class NewEntry extends EntryGridOperate {
}
