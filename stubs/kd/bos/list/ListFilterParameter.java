// Stand-in for the host report platform, written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters that narrow a picker's list or tree.
 */
public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }
}
