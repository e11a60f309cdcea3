// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.part;

import wt.fc.WTObject;

public class WTPart extends WTObject {

    public WTPart(String name) {
        super(name);
    }
}
