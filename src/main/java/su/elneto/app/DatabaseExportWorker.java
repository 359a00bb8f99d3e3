package su.elneto.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

final class DatabaseExportWorker {
    /**
     * Holds the status and error code that DatabaseExportPlugin applies through change.
     */
    static final class Result {
        final String status;
        final String errorCode;

        Result(String status, String errorCode) {
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    private DatabaseExportWorker() {
    }

    private static File directory(Context application) {
        return new File(application.getCacheDir(), "database-export");
    }

    /**
     * A missing folder is not an error. An unreadable folder, a subfolder or an undeletable file
     * throws at the first such entry and leaves the rest in place.
     */
    static void cleanStaleSnapshots(Context application) throws IOException {
        File snapshotDirectory = directory(application);
        if (!snapshotDirectory.exists()) return;
        File[] snapshots = snapshotDirectory.listFiles();
        if (snapshots == null) throw new IOException("SNAPSHOT_CLEANUP_FAILED");
        for (File snapshot : snapshots) {
            if (!snapshot.isFile() || !snapshot.delete()) {
                throw new IOException("SNAPSHOT_CLEANUP_FAILED");
            }
        }
    }

    static Result save(Context application, File database, Uri directory, String fileName) {
        // A random name keeps DatabaseBackup.copy's createNewFile from meeting an older file.
        File snapshot = new File(directory(application), UUID.randomUUID() + ".sqlite");
        Uri target = null;
        // Код ошибки по умолчанию зависит от этапа, на котором произошёл сбой.
        String fallback = "SAVE_FAILED";
        try {
            // If cleanup fails, save aborts before any document exists and returns failed with
            // SAVE_FAILED.
            cleanStaleSnapshots(application);
            Uri documentTree = DocumentsContract.buildDocumentUriUsingTree(
                directory, DocumentsContract.getTreeDocumentId(directory));
            target = DocumentsContract.createDocument(
                application.getContentResolver(), documentTree, "application/vnd.sqlite3", fileName);
            if (target == null) throw new IOException("CREATE_FAILED");
            // From here until the snapshot is verified, unrecognised failures report
            // BACKUP_FAILED.
            fallback = "BACKUP_FAILED";
            File snapshotDirectory = snapshot.getParentFile();
            if (!snapshotDirectory.isDirectory() && !snapshotDirectory.mkdirs()) {
                throw new IOException("SNAPSHOT_DIRECTORY_FAILED");
            }
            DatabaseBackup.copy(database, snapshot);
            try (SQLiteDatabase opened = SQLiteDatabase.openDatabase(
                    snapshot.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                    Cursor result = opened.rawQuery("PRAGMA integrity_check", null)) {
                // Passes only when the check returns exactly one row reading ok; a list of
                // problems has other rows or more rows.
                if (!result.moveToFirst() || !"ok".equals(result.getString(0)) || result.moveToNext()) {
                    throw new IOException("BACKUP_INTEGRITY_FAILED");
                }
            }
            fallback = "SAVE_FAILED";
            // Mode wt truncates the new document. A null stream from openOutputStream becomes
            // SAVE_OPEN_FAILED inside transfer.
            transfer(snapshot, application.getContentResolver().openOutputStream(target, "wt"));
            return new Result("saved", null);
        } catch (Exception saveProblem) {
            String code = code(saveProblem, fallback);
            // target is set only once the document exists. If deleting it fails or throws,
            // partialFile is returned and the original code is dropped.
            if (target != null) {
                try {
                    if (!DocumentsContract.deleteDocument(application.getContentResolver(), target)) {
                        return new Result("partialFile", "PARTIAL_FILE_REMAINS");
                    }
                } catch (Exception cleanupProblem) {
                    return new Result("partialFile", "PARTIAL_FILE_REMAINS");
                }
            }
            // DB_UNAVAILABLE maps to the unavailable status and every other code to failed; for
            // example, BUSY_TIMEOUT gives failed with BUSY_TIMEOUT.
            return new Result("DB_UNAVAILABLE".equals(code) ? "unavailable" : "failed", code);
        } finally {
            // Runs after every return above, so the snapshot is removed on success and on failure
            // alike; a failed delete is ignored.
            if (snapshot.exists()) snapshot.delete();
        }
    }

    static void transfer(File source, OutputStream target) throws IOException {
        // Closes both streams, including the caller's. A null output is skipped on close, but the
        // input is opened before the null check runs.
        try (OutputStream output = target; FileInputStream input = new FileInputStream(source)) {
            if (output == null) throw new IOException("SAVE_OPEN_FAILED");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            output.flush();
        }
    }

    private static String code(Exception problem, String fallback) {
        for (Throwable current = problem; current != null; current = current.getCause()) {
            // ENOSPC anywhere in the cause chain takes priority over the stage and gives NO_SPACE.
            if (current instanceof ErrnoException
                    && ((ErrnoException) current).errno == OsConstants.ENOSPC) return "NO_SPACE";
        }
        // Only the top-level message is checked. For example, BACKUP_FAILED_-7 or
        // BACKUP_INTEGRITY_FAILED at the backup stage falls back to BACKUP_FAILED.
        if ("BUSY_TIMEOUT".equals(problem.getMessage())) return "BUSY_TIMEOUT";
        if ("DB_UNAVAILABLE".equals(problem.getMessage())) return "DB_UNAVAILABLE";
        return fallback;
    }
}
