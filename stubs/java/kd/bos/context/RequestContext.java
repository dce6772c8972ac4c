// Stand-in for the host platform: the current user and org of a request.
package kd.bos.context;

/**
 * Keeps one request context in a static field for every thread, starting as user 0 and org 0.
 */
public class RequestContext {

    private static volatile RequestContext current = new RequestContext(0L, 0L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
