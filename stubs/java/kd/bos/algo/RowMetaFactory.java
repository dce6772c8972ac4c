// Stand-in for the host platform: builds RowMeta instances.
package kd.bos.algo;

public class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
