// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

/** A named, typed column of a {@link RowMeta}. */
public class Field {
    private final String name;
    private final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type == null ? DataType.AnyType : type;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return type;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
