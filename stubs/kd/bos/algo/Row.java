// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;

/**
 * One row of a data set. Typed getters convert from the stored value; an unknown
 * field name throws IllegalArgumentException.
 */
public interface Row {
    Object get(int index);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);
}
