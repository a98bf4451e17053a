// Stand-in for the host platform's business data service, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    /** The stored record, or null when the entity has no record with that id. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }
}
