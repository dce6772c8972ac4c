// Stand-in for the tax base library: emptiness checks.
package kd.taxc.bdtaxr.common.utils;

import java.util.Collection;
import java.util.Map;

public class EmptyCheckUtils {

    public static boolean isNotEmpty(Object value) {
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() > 0;
        }
        return value != null;
    }
}
