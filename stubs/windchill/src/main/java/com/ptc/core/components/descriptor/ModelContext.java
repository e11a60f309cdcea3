// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.core.components.descriptor;

/**
 * The table or page that a data utility fills a cell of.
 */
public class ModelContext {
}
