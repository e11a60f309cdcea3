// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.session;

/**
 * The session of the current thread: who the calls run as.
 */
public class SessionContext {
    private static final ThreadLocal<SessionContext> CURRENT = ThreadLocal.withInitial(SessionContext::new);

    String principal;

    /**
     * Makes a fresh context current and returns the one that it replaced.
     */
    public static SessionContext newContext() {
        SessionContext previous = CURRENT.get();
        CURRENT.set(new SessionContext());
        return previous;
    }

    public static void setContext(SessionContext context) {
        CURRENT.set(context);
    }

    static SessionContext current() {
        return CURRENT.get();
    }
}
