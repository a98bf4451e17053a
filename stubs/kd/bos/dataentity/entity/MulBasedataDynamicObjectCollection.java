// Stand-in for the host platform's multi-basedata value, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.List;

/**
 * The rows of a multi-basedata field: each holds the picked record under "fbasedataid".
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public List<DynamicObject> getInsertRows() {
        return this;
    }
}
