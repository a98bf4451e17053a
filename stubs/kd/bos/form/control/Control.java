// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.control;

import java.util.function.Consumer;

/**
 * A control of a form; what it shows a user goes to the host's log.
 */
public class Control {

    private final String key;
    protected final Consumer<String> log;

    public Control(String key, Consumer<String> log) {
        this.key = key;
        this.log = log;
    }

    public String getKey() {
        return key;
    }
}
