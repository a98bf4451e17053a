// Stand-in for the host report platform, written from this project's calls.
package kd.bos.report;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/**
 * A report form as its plug-ins see it.
 */
public interface IReportView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);
}
