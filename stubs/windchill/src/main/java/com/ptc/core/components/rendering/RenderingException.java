// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.core.components.rendering;

import wt.util.WTException;

@SuppressWarnings("serial")
public class RenderingException extends WTException {

    public RenderingException(String message) {
        super(message);
    }
}
