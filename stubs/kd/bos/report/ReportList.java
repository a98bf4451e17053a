// Stand-in for the host report platform, written from this project's calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The report's result list: its columns, the rows of the last query and the selected rows.
 */
public class ReportList extends Control {

    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private IReportListModel reportModel;

    public ReportList(String key, Consumer<String> log) {
        super(key, log);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(IReportListModel reportModel) {
        this.reportModel = reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
