// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.inf.container;

/**
 * An object that lives in a context.
 */
public interface WTContained {

    WTContainer getContainer();
}
