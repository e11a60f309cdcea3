// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.services;

import wt.util.WTException;

@SuppressWarnings("serial")
public class ManagerException extends WTException {

    public ManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
