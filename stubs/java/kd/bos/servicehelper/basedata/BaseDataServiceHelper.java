// Stand-in for the host platform: base data control: which rows of a base data entity an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter on the entity's rows that the org may use: the rows it created ("createorg"). */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        // The platform also applies the entity's base data control strategy, not only createorg.
        return new QFilter("createorg", "=", orgId);
    }
}
