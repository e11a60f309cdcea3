// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.epm;

import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;

public class EPMDocument extends WTObject implements WTContained {
    private final WTContainer container;

    public EPMDocument(String name, WTContainer container) {
        super(name);
        this.container = container;
    }

    @Override
    public WTContainer getContainer() {
        return container;
    }
}
