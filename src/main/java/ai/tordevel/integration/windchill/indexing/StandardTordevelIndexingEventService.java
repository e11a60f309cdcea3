package ai.tordevel.integration.windchill.indexing;

import ai.tordevel.integration.client.TordevelClient;
import ai.tordevel.integration.client.model.ActionedResource;
import ai.tordevel.integration.client.model.ActionedResource.ActionType;
import ai.tordevel.integration.windchill.WindchillTordevelClientFactory;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.PersistenceManagerEvent;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.part.WTPart;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * Queues created, modified and deleted parts, documents and CAD documents for the TORDEVEL index.
 * The resource id is the object's reference string, as in TordevelControlsDataUtility, and the
 * context id is its container's.
 */
@SuppressWarnings("serial")
public class StandardTordevelIndexingEventService extends StandardManager implements TordevelIndexingEventService {

    private static final Logger log = LogManager.getLogger(StandardTordevelIndexingEventService.class);

    private static final Map<String, ActionType> ACTIONS = Map.of(
        PersistenceManagerEvent.POST_STORE, ActionType.CREATED,
        PersistenceManagerEvent.POST_MODIFY, ActionType.UPDATED,
        PersistenceManagerEvent.PRE_DELETE, ActionType.DELETED);

    /**
     * Static factory that calls initialize() before returning the service.
     */
    public static StandardTordevelIndexingEventService newStandardTordevelIndexingEventService() throws WTException {
        StandardTordevelIndexingEventService service = new StandardTordevelIndexingEventService();
        service.initialize();
        return service;
    }

    @Override
    protected synchronized void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        log.info("Starting TORDEVEL Windchill indexing event service.");
        IndexingListener listener = new IndexingListener();
        for (String eventType : ACTIONS.keySet()) {
            getManagerService().addEventListener(listener, PersistenceManagerEvent.generateEventKey(eventType));
        }
    }

    private static final class IndexingListener extends ServiceEventListenerAdapter {

        /**
         * Indexing never vetoes a change: a missing client or a failure is logged and the event
         * goes on.
         */
        @Override
        public void notifyVetoableEvent(Object event) {
            PersistenceManagerEvent persistenceEvent = (PersistenceManagerEvent) event;
            Object target = persistenceEvent.getEventTarget();
            if (!(target instanceof WTPart) && !(target instanceof WTDocument) && !(target instanceof EPMDocument)) {
                return;
            }
            try {
                TordevelClient client = WindchillTordevelClientFactory.get();
                if (client == null) {
                    log.warn("TORDEVEL client is not initialized; {} event not indexed.", persistenceEvent.getEventType());
                    return;
                }
                ReferenceFactory referenceFactory = new ReferenceFactory();
                client.addResourceToBatch(new ActionedResource(
                    referenceFactory.getReferenceString((WTObject) target),
                    referenceFactory.getReferenceString(((WTContained) target).getContainer()),
                    ACTIONS.get(persistenceEvent.getEventType())));
            } catch (Exception ex) {
                log.warn("TORDEVEL indexing of a {} event failed.", persistenceEvent.getEventType(), ex);
            }
        }
    }
}
