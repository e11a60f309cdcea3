// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.fc;

import wt.util.WTException;

public class ReferenceFactory {

    /**
     * @return "OR:<class name>:<id>"
     */
    public String getReferenceString(WTObject object) throws WTException {
        return "OR:" + object.getClass().getName() + ":" + object.getId();
    }
}
