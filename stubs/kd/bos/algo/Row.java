// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a data set. Typed getters convert from the stored value; an unknown
 * field name throws IllegalArgumentException.
 */
public interface Row {
    Object get(String field);

    Object get(int index);

    Long getLong(String field);

    Integer getInteger(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
