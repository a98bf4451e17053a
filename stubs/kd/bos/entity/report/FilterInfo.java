// Stand-in for the host report platform, written from this project's calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter items of a report query, one per name.
 */
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }

    /**
     * An item of a name already present takes the new value.
     */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item != null) {
            item.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value));
        }
    }
}
