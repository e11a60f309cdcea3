/*
 * Declares a service type with no members beyond those of Manager.
 */
package ai.tordevel.integration.windchill.indexing;

import wt.services.Manager;

public interface TordevelIndexingEventService extends Manager {}
