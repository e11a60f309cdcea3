// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.core.components.descriptor;

/**
 * Marks a data utility whose value and rendering are kept apart.
 */
public interface LogicSeparatedDataUtility {
}
