// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, Consumer<String> log) {
        super(key, log);
    }

    public void addTips(Tips tips) {
        log.accept("field tip " + getKey() + ": " + tips.getContent());
    }
}
