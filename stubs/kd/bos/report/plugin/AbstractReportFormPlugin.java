// Stand-in for the host report platform, written from this project's calls.
package kd.bos.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;

/**
 * A report form's plug-in: the host fires these events in the order of a form's life.
 */
public abstract class AbstractReportFormPlugin implements ItemClickListener {

    private IReportView view;
    private final List<String> itemClickControls = new ArrayList<>();

    public void setView(IReportView view) {
        this.view = view;
    }

    public IReportView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addItemClickListeners(String... keys) {
        // Only records the keys for the host to read; the platform's plug-in adds itself as the
        // item-click listener of each named control.
        itemClickControls.addAll(Arrays.asList(keys));
    }

    public List<String> getItemClickControls() {
        return itemClickControls;
    }

    public void registerListener(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
    }
}
