// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.windchill.instassm;

@SuppressWarnings("serial")
public class ReleaseIdException extends Exception {

    public ReleaseIdException(String message) {
        super(message);
    }
}
