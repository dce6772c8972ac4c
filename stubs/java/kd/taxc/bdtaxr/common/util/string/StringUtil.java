// Stand-in for the tax base library: string helpers.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
