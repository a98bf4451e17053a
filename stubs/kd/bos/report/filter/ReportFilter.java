// Stand-in for the host report platform, written from this project's calls.
package kd.bos.report.filter;

import java.util.function.Consumer;

import kd.bos.form.control.Control;

/**
 * The report's filter panel; search runs the host's query again.
 */
public class ReportFilter extends Control {

    private final Runnable search;

    public ReportFilter(String key, Consumer<String> log, Runnable search) {
        super(key, log);
        this.search = search;
    }

    public void search() {
        search.run();
    }
}
