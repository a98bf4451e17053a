// Stand-in for the host platform's data set engine, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Entry point: builds in-memory data sets from rows. */
public class Algo {
    private Algo() {
    }

    /** The key names the caller's data sets; this in-memory engine keeps none. */
    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }

    /** Copies the rows; a row shorter than the meta is padded with nulls, a longer one is rejected. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] row = rows.next();
            if (row.length > meta.size()) {
                throw new IllegalArgumentException("Row of " + row.length + " values " + Arrays.toString(row)
                        + " does not fit fields " + Arrays.toString(meta.getFieldNames()));
            }
            list.add(Arrays.copyOf(row, meta.size()));
        }
        return new DataSet(meta, list);
    }
}
