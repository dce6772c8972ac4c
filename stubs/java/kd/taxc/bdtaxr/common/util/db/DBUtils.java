// Stand-in for the tax base library: new row ids from the store's one counter.
package kd.taxc.bdtaxr.common.util.db;

import host.Db;

public class DBUtils {

    public static long getLongId(String entityName) {
        return Db.nextId();
    }

    public static long[] getLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Db.nextId();
        }
        return ids;
    }
}
