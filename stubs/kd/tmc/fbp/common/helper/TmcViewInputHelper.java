// Stand-in for the treasury common library's view input helper, written from this project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

public class TmcViewInputHelper {

    /**
     * Sets a value without firing the form's property-changed event.
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
    }
}
