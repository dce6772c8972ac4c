// Stand-in for the host platform: an operation on the rows of an entry.
package kd.bos.form.operate;

public class EntryGridOperate extends FormOperate {

    private String entityKey;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
