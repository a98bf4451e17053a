// Stand-in for the host platform's treasury data service, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    /** Id to stored record, in the ids' order; ids without a record are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (ids != null) {
            for (Object id : ids) {
                DynamicObject record = DataStore.get(entityName, id);
                if (record != null) {
                    result.put(id, record);
                }
            }
        }
        return result;
    }

    /**
     * The whole stored records (entries included) passing the filters. A filter on an entry path
     * holds when any entry row matches. Records are matched by id, so each needs one.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id", filters)) {
            ids.add(row.get("id"));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = DataStore.get(entityName, id);
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }
}
