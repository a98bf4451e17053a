// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

/**
 * A basedata field; the host fires its listeners when the picker opens or a picked record's details are asked for.
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key, Consumer<String> log) {
        super(key, log);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return selectListeners;
    }

    public List<Consumer<BeforeF7ViewDetailEvent>> getBeforeF7ViewDetailListeners() {
        return viewDetailListeners;
    }
}
