/*
 * Copies the app's database into a new snapshot file through a native export routine, and turns
 * failures into IOExceptions whose messages are codes that DatabaseExportWorker.code inspects.
 */
package su.elneto.app;

import java.io.File;
import java.io.IOException;

final class DatabaseBackup {
    static final int ENGINE_UNAVAILABLE = -1;
    static final int BUSY_TIMEOUT = -2;

    private static final int DEADLINE_MS = 120_000;

    private DatabaseBackup() {
    }

    static void copy(File database, File snapshot) throws IOException {
        if (!database.isFile()) throw new IOException("DB_UNAVAILABLE");
        // createNewFile refuses an existing path, so a snapshot is never overwritten. If a later
        // step fails, the worker's finally deletes the empty file this leaves behind.
        if (!snapshot.createNewFile()) throw new IOException("BACKUP_TARGET_EXISTS");
        final int result;
        try {
            System.loadLibrary("sqlcipher");
            System.loadLibrary("elneto_database_export");
            result = copyNative(database.getAbsolutePath(), snapshot.getAbsolutePath(), DEADLINE_MS);
        } catch (LinkageError unavailable) {
            throw new IOException("BACKUP_ENGINE_UNAVAILABLE");
        }
        // Any nonzero result is an error: -2 gives BUSY_TIMEOUT, and -7 gives BACKUP_FAILED_-7.
        if (result != 0)
            throw new IOException(result == BUSY_TIMEOUT ? "BUSY_TIMEOUT" : "BACKUP_FAILED_" + result);
    }

    private static native int copyNative(String database, String snapshot, int busyMs);
}
