// Stand-in for the tax base library: a task that splits its work into batches and runs each batch.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

public abstract class Task<T> {

    /** The batches; computed before any batch runs. */
    public abstract List<T> getValue();

    /** Runs one batch. */
    public abstract Object executor(T batch);
}
