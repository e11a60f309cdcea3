// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.epm;

import wt.fc.WTObject;

public class EPMDocument extends WTObject {

    public EPMDocument(String name) {
        super(name);
    }
}
