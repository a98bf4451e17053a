// Stand-in for the host platform's plain property metadata, written from this project's calls.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityProperty implements IDataEntityProperty {

    private final String name;

    public DataEntityProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
