// Stand-in for the host platform: the entry point that turns Inputs into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.CollectionInput;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    // Concatenates the inputs' rows, in order, under the first input's RowMeta.
    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("createDataSet needs at least one input");
        }
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            // Only CollectionInput is taken here, while the host's Algo also builds data sets from
            // its other Input kinds.
            if (!(input instanceof CollectionInput)) {
                throw new IllegalArgumentException("Only CollectionInput is supported: " + input);
            }
            CollectionInput ci = (CollectionInput) input;
            if (meta == null) {
                meta = ci.getRowMeta();
            }
            for (Object[] row : ci.getRows()) {
                if (row.length != meta.names.length) {
                    throw new IllegalArgumentException("Row has " + row.length + " values but RowMeta has "
                            + meta.names.length + " fields");
                }
                rows.add(row.clone());
            }
        }
        return new DataSet(meta, rows);
    }
}
