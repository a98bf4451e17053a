// Stand-in for the host report platform, written from this project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * A form's data: setValue fires the form's property-changed event, except between beginInit and endInit.
 */
public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setItemValueByID(String key, Object id);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();
}
