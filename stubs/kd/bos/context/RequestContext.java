// Stand-in for the host report platform, written from this project's calls.
package kd.bos.context;

/**
 * The current user and org, set by the host for each request.
 */
public class RequestContext {

    private static RequestContext current = new RequestContext(0L, 0L);

    private final long currUserId;
    private final long orgId;

    public RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}
