package app.model;

/**
 * A row of the legacy table attendance; callers only count the rows.
 */
public class AttendanceEntry {

    /**
     * The column values are ignored, and nothing of the row is kept.
     */
    public AttendanceEntry(String... columns) {
    }
}
