// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.core.components.rendering;

import java.io.PrintWriter;

/**
 * Draws one kind of component as HTML.
 */
public abstract class AbstractRenderer<T> {

    @SuppressWarnings("unchecked")
    public void draw(Object object, PrintWriter out, RenderingContext context) throws RenderingException {
        if (!isValidForObject(object)) {
            throw new RenderingException(getClass().getName() + " cannot draw " + object);
        }
        renderObject((T) object, out, context);
    }

    protected abstract void renderObject(T object, PrintWriter out, RenderingContext context) throws RenderingException;

    protected boolean isValidForObject(Object object) {
        return true;
    }
}
