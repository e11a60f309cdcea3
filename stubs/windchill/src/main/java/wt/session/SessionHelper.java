// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.session;

public final class SessionHelper {
    public static final SessionHelper manager = new SessionHelper();

    /**
     * Runs the current session as the administrator.
     */
    public void setAdministrator() {
        SessionContext.current().principal = "Administrator";
    }
}
