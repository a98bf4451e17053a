// Stand-in for the host report platform, written from this project's calls.
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {

    private boolean treeReportList;

    public TreeReportListEvent(Object source) {
        super(source);
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}
