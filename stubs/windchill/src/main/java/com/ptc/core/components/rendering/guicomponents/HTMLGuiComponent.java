// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.core.components.rendering.guicomponents;

import com.ptc.core.components.rendering.AbstractRenderer;

/**
 * A table cell's component; the host draws it through its renderer.
 */
public class HTMLGuiComponent {
    private String id;
    private AbstractRenderer<?> renderer;

    public String getId() {
        return id;
    }

    public AbstractRenderer<?> getRenderer() {
        return renderer;
    }

    public void setRenderer(AbstractRenderer<?> renderer) {
        this.renderer = renderer;
    }
}
