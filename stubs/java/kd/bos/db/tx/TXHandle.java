// Stand-in for the host platform: a transaction handle; the in-memory store has nothing to roll back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /**
     * Marks nothing for rollback here, unlike the platform.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
