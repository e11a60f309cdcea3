// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.doc;

import wt.fc.WTObject;

public class WTDocument extends WTObject {

    public WTDocument(String name) {
        super(name);
    }
}
