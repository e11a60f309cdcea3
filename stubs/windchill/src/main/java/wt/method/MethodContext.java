// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.method;

/**
 * The context of one method-server call. A new one belongs to its thread until close().
 */
public class MethodContext {
    private static final ThreadLocal<MethodContext> CURRENT = new ThreadLocal<>();

    public MethodContext(String host, Object connection) {
        CURRENT.set(this);
    }

    /**
     * @throws IllegalStateException on a thread that has no context
     */
    public static MethodContext getContext() {
        MethodContext context = CURRENT.get();
        if (context == null) {
            throw new IllegalStateException("No MethodContext on thread " + Thread.currentThread().getName());
        }
        return context;
    }

    public void close() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }
}
