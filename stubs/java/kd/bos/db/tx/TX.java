// Stand-in for the host platform: transactions; the in-memory store needs no rollback.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        // Starts no transaction here, unlike the platform.
        return new TXHandle();
    }
}
