// Stand-in for the host platform's base data service, written from this project's calls.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class BaseDataServiceHelper {

    /** "baseCurrencyID": the id of the bos_org record's basecurrency; empty when either is missing. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = DataStore.get("bos_org", orgId);
        Object currency = org == null ? null : DataStore.resolve(org, "basecurrency");
        if (currency != null && !"".equals(currency)) {
            info.put("baseCurrencyID", new BigDecimal(String.valueOf(currency)).longValue());
        }
        return info;
    }
}
