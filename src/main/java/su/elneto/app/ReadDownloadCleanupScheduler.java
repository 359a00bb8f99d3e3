/*
 * Reads the cleanup interval and next run time from the app's SQLCipher database and turns them
 * into a one-shot WorkManager request for ReadDownloadCleanupWorker. fromDatabase opens the
 * database, read validates the stored values and saves a missing deadline, and schedule enqueues
 * under one unique name, so at most one such request is pending.
 */
package su.elneto.app;

import android.content.Context;
import android.database.Cursor;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

final class ReadDownloadCleanupScheduler {
    static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private static final String UNIQUE_WORK = "read-download-cleanup";

    private ReadDownloadCleanupScheduler() { }

    static final class Schedule {
        final int intervalDays;
        final long nextAt;

        Schedule(int intervalDays, long nextAt) {
            this.intervalDays = intervalDays;
            this.nextAt = nextAt;
        }
    }

    static Schedule read(SQLiteDatabase db, long now) throws JSONException {
        int intervalDays = (int) number(db, "interval_days", 7L);
        // Only 1, 7, 14 or 30 days are accepted; anything else, including a missing or non-numeric
        // value, becomes 7.
        if (intervalDays != 1 && intervalDays != 7 && intervalDays != 14 && intervalDays != 30) {
            intervalDays = 7;
        }
        long nextAt = number(db, "next_cleanup_at", 0L);
        // A missing or non-positive deadline becomes now plus the interval and is upserted, so
        // later reads reuse it; with 7 days that is now + 604800000 ms.
        if (nextAt <= 0L) {
            nextAt = now + intervalDays * DAY_MS;
            db.execSQL("INSERT INTO extension_data(extension_id,namespace,key,value,updated_at) VALUES('elneto.cleanup','state','next_cleanup_at',?,?) ON CONFLICT(extension_id,namespace,key) DO UPDATE SET value=excluded.value,updated_at=excluded.updated_at", new Object[] { Long.toString(nextAt), now });
        }
        return new Schedule(intervalDays, nextAt);
    }

    static long number(SQLiteDatabase db, String key, long fallback) throws JSONException {
        try (Cursor cursor = db.rawQuery("SELECT value FROM extension_data WHERE extension_id='elneto.cleanup' AND namespace='state' AND key=?", new String[] { key })) {
            if (!cursor.moveToFirst()) {
                return fallback;
            }
            try {
                // Brackets let any stored JSON value parse: stored 7 becomes [7] and yields 7,
                // while a quoted string or malformed text yields the fallback.
                Object value = new JSONArray("[" + cursor.getString(0) + "]").opt(0);
                return value instanceof Number ? ((Number) value).longValue() : fallback;
            } catch (JSONException invalid) {
                return fallback;
            }
        }
    }

    static SQLiteDatabase openDatabase(Context context) {
        File file = context.getDatabasePath("elnetoSQLite.db");
        // With no database file nothing is scheduled, and the call still resolves.
        if (!file.isFile()) {
            return null;
        }
        System.loadLibrary("sqlcipher");
        return SQLiteDatabase.openDatabase(file.getPath(), "", null, SQLiteDatabase.OPEN_READWRITE, null);
    }

    static void fromDatabase(Context context, boolean replace) throws JSONException {
        try (SQLiteDatabase db = openDatabase(context)) {
            if (db != null) {
                // The database is opened read-write because read may store a new deadline.
                schedule(context, read(db, System.currentTimeMillis()).nextAt, replace);
            }
        }
    }

    static void schedule(Context context, long nextAt, boolean replace) {
        Constraints constraints = new Constraints.Builder().setRequiresDeviceIdle(true).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReadDownloadCleanupWorker.class)
            .setConstraints(constraints)
            .setInitialDelay(Math.max(0L, nextAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
            .build();
        // KEEP leaves an existing request, and its delay, untouched.
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_WORK, replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }
}
