// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.field;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, Consumer<String> log) {
        super(key, log);
    }

    public void setComboItems(List<ComboItem> items) {
        log.accept("combo items " + getKey() + ": " + items.stream()
                .map(i -> i.getValue() + " " + i.getCaption()).collect(Collectors.joining(", ")));
    }
}
