// Stand-in for the host platform's property list, written from this project's calls.
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection {

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public boolean containsKey(String name) {
        return properties.containsKey(name);
    }

    public Stream<IDataEntityProperty> stream() {
        return properties.values().stream();
    }

    public IDataEntityProperty get(String name) {
        return properties.get(name);
    }

    public void add(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    /**
     * Adds a plain property for a value set under a name the type does not list yet.
     */
    public void register(String name) {
        properties.computeIfAbsent(name, DataEntityProperty::new);
    }
}
