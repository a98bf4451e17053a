// Stand-in for the host platform's treasury org helper, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Orgs are bos_org records (id, number, name, parent, basecurrency); permissions are
 * perm_userorg records (user, entity, org); views are bos_orgview records (rootorg). One org
 * tree, built from each org's parent, serves every view.
 */
public class TmcOrgDataHelper {

    /** The distinct orgs the user holds on the entity (any entity when null), in record order. */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityName, String permItem) {
        Set<Long> orgs = new LinkedHashSet<>();
        Long user = toLong(userId);
        for (DynamicObject perm : DataStore.list("perm_userorg")) {
            Long org = toLong(DataStore.resolve(perm, "org"));
            if (org != null && user != null && user.equals(toLong(DataStore.resolve(perm, "user")))
                    && (entityName == null || entityName.equals(DataStore.resolve(perm, "entity")))) {
                orgs.add(org);
            }
        }
        return new ArrayList<>(orgs);
    }

    public static DynamicObject getOrgById(Long id) {
        return DataStore.get("bos_org", id);
    }

    public static List<Long> getAllSubordinateOrgsForCache(long viewType, List<Long> orgIds, boolean includeSelf) {
        return subordinates(orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf,
            boolean onlyEnable) {
        return subordinates(orgIds, includeSelf);
    }

    /** The user's authorized orgs on the form that lie under the view's root org (inclusive). */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(Long viewId, Long userId, String appId,
            String formId, String permItem, boolean includeSelf, boolean onlyEnable) {
        List<Long> authorized = getAuthorizedBankOrgId(userId, appId, formId, permItem);
        DynamicObject view = DataStore.get("bos_orgview", viewId);
        Long root = view == null ? null : toLong(DataStore.resolve(view, "rootorg"));
        if (root != null) {
            List<Long> inView = subordinates(List.of(root), true);
            authorized.retainAll(inView);
        }
        return authorized;
    }

    /** The orgs (when includeSelf) and all their descendants, each once. */
    private static List<Long> subordinates(List<Long> orgIds, boolean includeSelf) {
        if (orgIds == null) {
            return new ArrayList<>();
        }
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : DataStore.list("bos_org")) {
            Long id = toLong(org.getPkValue());
            Long parent = toLong(DataStore.resolve(org, "parent"));
            if (id != null && parent != null && !parent.equals(id)) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(id);
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        for (Long start : orgIds) {
            Long self = toLong(start);
            if (self == null) {
                continue;
            }
            if (includeSelf) {
                result.add(self);
            }
            Deque<Long> pending = new ArrayDeque<>(children.getOrDefault(self, List.of()));
            Set<Long> seen = new LinkedHashSet<>();
            while (!pending.isEmpty()) {
                Long next = pending.poll();
                if (seen.add(next)) {
                    result.add(next);
                    pending.addAll(children.getOrDefault(next, List.of()));
                }
            }
        }
        return new ArrayList<>(result);
    }

    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
