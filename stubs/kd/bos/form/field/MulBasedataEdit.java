// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.field;

import java.util.function.Consumer;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key, Consumer<String> log) {
        super(key, log);
    }
}
