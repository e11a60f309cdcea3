/*
 * Windchill data utility that turns a table row object into a ControlsComponent. Parts, documents
 * and EPM documents get their reference string as the identity, and every other object gets an
 * empty one. Each call runs the factory's preference check first, so rendering a row can start the
 * tunnel or rebuild the client after the preferences change.
 */
package ai.tordevel.integration.windchill;

import com.ptc.core.components.descriptor.LogicSeparatedDataUtility;
import com.ptc.core.components.descriptor.ModelContext;
import com.ptc.core.components.factory.AbstractDataUtility;

import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.part.WTPart;
import wt.util.WTException;

@SuppressWarnings("serial")
public class TordevelControlsDataUtility extends AbstractDataUtility implements LogicSeparatedDataUtility {

    public Object getPlainDataValue(String componentId, Object object, ModelContext mc) throws WTException {
        // This takes the factory's class lock on every call, so row rendering waits while a
        // refresh or a close is in progress.
        WindchillTordevelClientFactory.ensureTunnelStarted();
        if (!(object instanceof WTPart) && !(object instanceof WTDocument) && !(object instanceof EPMDocument)) {
            return new ControlsComponent("");
        }

        WTObject wtObject = (WTObject) object;
        ReferenceFactory referenceFactory = new ReferenceFactory();
        String identity = referenceFactory.getReferenceString(wtObject);
        return new ControlsComponent(identity);
    }

    /**
     * Produces the same result as getPlainDataValue.
     */
    public Object getDataValue(String componentId, Object object, ModelContext mc) throws WTException {
        WindchillTordevelClientFactory.ensureTunnelStarted();
        if (!(object instanceof WTPart) && !(object instanceof WTDocument) && !(object instanceof EPMDocument)) {
            return new ControlsComponent("");
        }

        WTObject wtObject = (WTObject) object;
        ReferenceFactory referenceFactory = new ReferenceFactory();
        String identity = referenceFactory.getReferenceString(wtObject);
        return new ControlsComponent(identity);
    }

    public String getGWTRendererType() {
        return ControlsHTMLRenderer.class.getName();
    }
}
