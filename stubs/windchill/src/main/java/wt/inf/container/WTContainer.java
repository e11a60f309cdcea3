// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.inf.container;

import wt.fc.WTObject;

/**
 * A context, such as a product or a library, that holds parts and documents.
 */
public class WTContainer extends WTObject {

    public WTContainer(String name) {
        super(name);
    }
}
