// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.core.components.rendering;

/**
 * The page that a component is drawn into.
 */
public class RenderingContext {
}
