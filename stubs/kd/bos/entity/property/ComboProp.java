// Stand-in for the host report platform, written from this project's calls.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DataEntityProperty {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
