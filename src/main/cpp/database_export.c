/*
 * The native part of DatabaseBackup: copies the live database into the empty snapshot file with
 * SQLite's online backup. While the source is busy or locked it waits, up to busyMs in all.
 * Returns 0 on success, BUSY_TIMEOUT when still busy or locked after that, ENGINE_UNAVAILABLE
 * when the engine can't start, otherwise the failing SQLite result code.
 */
#include <jni.h>
#include <sqlite3.h>

#define ENGINE_UNAVAILABLE (-1)
#define BUSY_TIMEOUT (-2)

static int copy(const char *database, const char *snapshot, int busy_ms)
{
    sqlite3 *source = NULL;
    sqlite3 *target = NULL;
    int result = sqlite3_open_v2(database, &source, SQLITE_OPEN_READWRITE, NULL);
    if (result == SQLITE_OK) {
        result = sqlite3_open_v2(snapshot, &target, SQLITE_OPEN_READWRITE, NULL);
    }
    if (result == SQLITE_OK) {
        sqlite3_backup *backup = sqlite3_backup_init(target, "main", source, "main");
        if (backup == NULL) {
            result = sqlite3_errcode(target);
        } else {
            int waited = 0;
            // Each step copies all remaining pages; a busy or locked source is retried until the
            // wait is used up.
            while ((result = sqlite3_backup_step(backup, -1)) == SQLITE_BUSY || result == SQLITE_LOCKED) {
                if (waited >= busy_ms) break;
                waited += sqlite3_sleep(50);
            }
            int finished = sqlite3_backup_finish(backup);
            if (result == SQLITE_DONE) result = finished;
        }
    }
    sqlite3_close(target);
    sqlite3_close(source);
    if (result == SQLITE_BUSY || result == SQLITE_LOCKED) return BUSY_TIMEOUT;
    return result;
}

JNIEXPORT jint JNICALL Java_su_elneto_app_DatabaseBackup_copyNative(
        JNIEnv *env, jclass type, jstring database, jstring snapshot, jint busyMs)
{
    if (sqlite3_initialize() != SQLITE_OK) return ENGINE_UNAVAILABLE;
    const char *databasePath = (*env)->GetStringUTFChars(env, database, NULL);
    const char *snapshotPath = (*env)->GetStringUTFChars(env, snapshot, NULL);
    int result = databasePath == NULL || snapshotPath == NULL
            ? ENGINE_UNAVAILABLE : copy(databasePath, snapshotPath, busyMs);
    if (databasePath != NULL) (*env)->ReleaseStringUTFChars(env, database, databasePath);
    if (snapshotPath != NULL) (*env)->ReleaseStringUTFChars(env, snapshot, snapshotPath);
    return result;
}
