// Stand-in for the host platform: comparison operators of a filter.
package kd.bos.orm.query;

/**
 * Only equals and in are defined in this stub, unlike the platform, whose QCP has many more
 * comparison operators.
 */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
