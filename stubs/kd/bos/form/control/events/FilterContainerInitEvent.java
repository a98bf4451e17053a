// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {

    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
