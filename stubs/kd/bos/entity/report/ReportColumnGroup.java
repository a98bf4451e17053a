// Stand-in for the host report platform, written from this project's calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
