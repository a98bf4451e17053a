// Stand-in for the host report platform, written from this project's calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows of a report list's last query.
 */
public interface IReportListModel {

    int getRowCount();

    DynamicObject getRowData(int row);

    ReportQueryParam getReportQueryParam();
}
