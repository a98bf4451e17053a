// Stand-in for the host platform's property bag, written from this project's calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        return values.get(name);
    }

    /**
     * Unlike the platform's DynamicObject, which rejects names its type lacks, this stub registers
     * any new name as a plain property.
     */
    public void set(String name, Object value) {
        type.getProperties().register(name);
        values.put(name, value);
    }

    @Override
    public Object getPkValue() {
        // This stub always reads "id", not the type's primary key.
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        BigDecimal value = getBigDecimal(name);
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /**
     * Numbers of any type and numeric text read as numbers; a reference reads as its id.
     */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
