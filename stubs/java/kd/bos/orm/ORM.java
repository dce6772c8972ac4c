// Stand-in for the host platform: aggregate queries over the in-memory store.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Db;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Pattern SUM = Pattern.compile("\\s*sum\\((.+)\\)\\s*", Pattern.CASE_INSENSITIVE);

    public static ORM create() {
        return new ORM();
    }

    /** One value per "sum(field)" select over the rows that meet the filters; nulls when no row does. */
    public Object[] aggregate(String algoKey, String entityName, String[] selects, QFilter[] filters) {
        Object[] result = new Object[selects.length];
        DynamicObjectCollection rows = Db.query(entityName, "id", filters, null);
        for (int i = 0; i < selects.length; i++) {
            Matcher sum = SUM.matcher(selects[i]);
            if (!sum.matches()) {
                throw new IllegalArgumentException("aggregate " + selects[i]);
            }
            if (!rows.isEmpty()) {
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject row : Db.query(entityName, sum.group(1).trim(), filters, null)) {
                    BigDecimal value = row.getBigDecimal(sum.group(1).trim());
                    total = value == null ? total : total.add(value);
                }
                result[i] = total;
            }
        }
        return result;
    }
}
