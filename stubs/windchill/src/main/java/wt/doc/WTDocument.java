// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.doc;

import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;

public class WTDocument extends WTObject implements WTContained {
    private final WTContainer container;

    public WTDocument(String name, WTContainer container) {
        super(name);
        this.container = container;
    }

    @Override
    public WTContainer getContainer() {
        return container;
    }
}
