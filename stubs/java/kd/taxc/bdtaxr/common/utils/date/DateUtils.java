// Stand-in for the tax base library: date helpers of its "utils" package.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    /** Parses "yyyy-MM-dd"; null for an empty text. */
    public static Date stringToDate(String text) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate2(text, "yyyy-MM-dd");
    }
}
