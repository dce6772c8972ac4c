// Stand-in for the host platform: queries of flat rows over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Db;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Db.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Db.query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Db.query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Db.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every column is typed as a string in this stub; the platform gives each column its field's
     * type.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String[]> columns = Db.columns(selectFields);
        String[] names = columns.stream().map(c -> c[1]).toArray(String[]::new);
        DataType[] types = new DataType[names.length];
        Arrays.fill(types, DataType.StringType);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Db.query(entityName, selectFields, filters, orderBys)) {
            rows.add(Arrays.stream(names).map(row::get).toArray());
        }
        CollectionInput input = new CollectionInput(RowMetaFactory.createRowMeta(names, types), rows);
        return Algo.create(algoKey).createDataSet(new Input[] {input});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Db.find(entityName, filters).isEmpty();
    }

    public static <T> List<T> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<T> ids = new ArrayList<>();
        for (DynamicObject row : Db.query(entityName, "id", filters, orderBys)) {
            if (top < 0 || ids.size() < top) {
                ids.add((T) row.get("id"));
            }
        }
        return ids;
    }
}
