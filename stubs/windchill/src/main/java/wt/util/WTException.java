// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.util;

@SuppressWarnings("serial")
public class WTException extends Exception {

    public WTException(String message) {
        super(message);
    }

    public WTException(String message, Throwable cause) {
        super(message, cause);
    }
}
