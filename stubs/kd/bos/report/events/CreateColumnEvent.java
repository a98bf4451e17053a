// Stand-in for the host report platform, written from this project's calls.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent extends EventObject {

    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
