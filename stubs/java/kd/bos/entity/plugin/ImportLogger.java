// Stand-in for the host platform: the log of an import: messages by row, and the rows that failed.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, String> failures = new LinkedHashMap<>();
    private Integer lastRow;
    private String lastMessage;

    /** Logs a message for the row; {@link #fail()} then marks the row as failed with it. */
    public ImportLogger log(Integer rowIndex, String message) {
        lastRow = rowIndex;
        lastMessage = message;
        return this;
    }

    public ImportLogger fail() {
        failures.merge(lastRow, lastMessage, (a, b) -> a + "\n" + b);
        return this;
    }

    /** The failed rows by row number, with their messages. */
    public Map<Integer, String> getFailures() {
        return failures;
    }
}
