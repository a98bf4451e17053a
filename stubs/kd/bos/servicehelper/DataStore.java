// Stand-in for the host platform's data store, written from this project's calls.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * The in-memory records every query service reads: entity name to its records, plus an index of
 * every record by id (ids are unique across the store).
 */
public final class DataStore {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    /** One table of forex deals, read under each of these names. */
    private static final List<String> FOREX_DEALS = List.of("tm_forex", "tm_forex_forward", "tm_forex_options");

    private static volatile Map<String, List<DynamicObject>> entities = Collections.emptyMap();
    private static volatile Map<String, Map<Object, DynamicObject>> entityIds = Collections.emptyMap();
    private static volatile Map<Object, DynamicObject> byId = Collections.emptyMap();

    private DataStore() {
    }

    /**
     * Replaces the contents with {@code {"entity": [ {record}, ... ], ...}}.
     */
    public static synchronized void load(JsonObject store) {
        Map<String, List<DynamicObject>> newEntities = new LinkedHashMap<>();
        Map<String, DynamicObjectType> types = new HashMap<>();
        List<DynamicObject> entries = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            List<DynamicObject> records = new ArrayList<>();
            JsonElement value = e.getValue();
            Iterable<JsonElement> items = value.isJsonArray() ? value.getAsJsonArray() : List.of(value);
            for (JsonElement item : items) {
                if (item.isJsonObject()) {
                    records.add(toRecord(item.getAsJsonObject(), e.getKey(), types, entries));
                }
            }
            newEntities.put(e.getKey(), records);
        }
        Map<Object, DynamicObject> deals = new LinkedHashMap<>();
        for (String name : FOREX_DEALS) {
            newEntities.getOrDefault(name, List.of()).forEach(r -> deals.putIfAbsent(key(r.getPkValue()), r));
        }
        if (!deals.isEmpty()) {
            FOREX_DEALS.forEach(name -> newEntities.put(name, new ArrayList<>(deals.values())));
        }
        Map<String, Map<Object, DynamicObject>> newEntityIds = new HashMap<>();
        Map<Object, DynamicObject> index = new HashMap<>();
        newEntities.forEach((entity, records) -> {
            Map<Object, DynamicObject> ids = new HashMap<>();
            records.forEach(r -> ids.putIfAbsent(key(r.getPkValue()), r));
            ids.remove(null);
            ids.forEach(index::putIfAbsent);
            newEntityIds.put(entity, ids);
        });
        entries.forEach(r -> index.putIfAbsent(key(r.getPkValue()), r));
        index.remove(null);
        entities = newEntities;
        entityIds = newEntityIds;
        byId = index;
    }

    public static List<DynamicObject> list(String entity) {
        List<DynamicObject> records = entities.get(entity);
        return records == null ? new ArrayList<>() : new ArrayList<>(records);
    }

    public static DynamicObject get(String entity, Object id) {
        Object key = key(id);
        return key == null ? null : entityIds.getOrDefault(entity, Collections.emptyMap()).get(key);
    }

    public static DynamicObject findById(Object id) {
        Object key = key(id);
        return key == null ? null : byId.get(key);
    }

    /**
     * Walks a dotted path. A property missing on a nested reference is read from the full record
     * with its id; a bare id followed by more segments is looked up the same way. A path ending at
     * a reference gives its id, at a collection the collection; anything missing gives null.
     */
    public static Object resolve(DynamicObject record, String path) {
        if (record == null || path == null) {
            return null;
        }
        Object current = record;
        for (String segment : path.trim().split("\\.")) {
            if (current instanceof DynamicObject) {
                current = property((DynamicObject) current, segment);
            } else if (current instanceof Number || current instanceof String) {
                DynamicObject full = findById(current);
                if (full != null) {
                    current = property(full, segment);
                } else if (!"id".equals(segment)) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private static Object property(DynamicObject object, String name) {
        if (object.containsProperty(name)) {
            return object.get(name);
        }
        DynamicObject full = findById(object.getPkValue());
        return full != null && full != object ? full.get(name) : null;
    }

    /** An id as an index key: integral numbers and numeric text as Long, other values as text. */
    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (id instanceof Long) {
            return id;
        }
        String text = String.valueOf(id).trim();
        try {
            return new BigDecimal(text).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return text;
        }
    }

    private static DynamicObject toRecord(JsonObject json, String typeName, Map<String, DynamicObjectType> types,
            List<DynamicObject> entries) {
        DynamicObject record = new DynamicObject(types.computeIfAbsent(typeName, DynamicObjectType::new));
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            record.set(e.getKey(), toValue(e.getKey(), e.getValue(), types, entries));
        }
        return record;
    }

    private static Object toValue(String name, JsonElement json, Map<String, DynamicObjectType> types,
            List<DynamicObject> entries) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            return toRecord(json.getAsJsonObject(), name, types, entries);
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (JsonElement item : array) {
                if (item.isJsonObject()) {
                    DynamicObject entry = toRecord(item.getAsJsonObject(), name, types, entries);
                    collection.add(entry);
                    entries.add(entry);
                }
            }
            return collection;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        String text = primitive.getAsString();
        // Number types come from the JSON text alone, so 100 gives a Long and 100.0 gives a
        // BigDecimal. The platform instead gives each field the type its metadata declares, so a
        // decimal field read from this stub can come back as a Long.
        if (primitive.isNumber()) {
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return new BigDecimal(text);
            }
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return new BigDecimal(text);
            }
        }
        return toDateOrText(text);
    }

    /**
     * Text in any field that has the shape yyyy-MM-dd, with or without a time, becomes a
     * java.util.Date in this stub. The platform keeps a text field's value as a String whatever it
     * holds. A day that does not exist fails the non-lenient parse and stays text.
     */
    private static Object toDateOrText(String text) {
        String format = DATE_TIME.matcher(text).matches() ? "yyyy-MM-dd HH:mm:ss"
                : DATE.matcher(text).matches() ? "yyyy-MM-dd" : null;
        if (format == null) {
            return text;
        }
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setLenient(false);
        try {
            return parser.parse(text);
        } catch (ParseException e) {
            return text;
        }
    }
}
