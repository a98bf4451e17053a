// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

public class DateEdit extends FieldEdit {

    public DateEdit(String key, Consumer<String> log) {
        super(key, log);
    }

    /**
     * Only writes the date to the log; the platform's date field stops earlier dates from being
     * picked.
     */
    public void setMinDate(Date date) {
        log.accept("min date " + getKey() + ": " + new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    public void setMaxDate(Date date) {
        log.accept("max date " + getKey() + ": " + new SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
