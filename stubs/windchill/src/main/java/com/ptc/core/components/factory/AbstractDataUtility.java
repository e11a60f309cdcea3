// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package com.ptc.core.components.factory;

import com.ptc.core.components.descriptor.ModelContext;

import wt.util.WTException;

/**
 * Gives the value of one table cell; the host draws it.
 */
public abstract class AbstractDataUtility {

    public abstract Object getDataValue(String componentId, Object datum, ModelContext mc) throws WTException;
}
