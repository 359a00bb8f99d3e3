/*
 * Deletes downloaded chapters that were finished long enough ago, as a WorkManager job gated by a
 * cleanup schedule stored in the database. doWork reads the schedule through
 * ReadDownloadCleanupScheduler and picks candidates by joining downloads with reading progress and
 * the stored reading position. Each chapter is then removed in order: its unshared legacy page
 * files, a transaction that marks its binding and retires the reader document, the retired
 * resource files, and a second transaction that clears the journal, page and download rows. Work
 * stops whenever the job is stopped or MainActivity is in the foreground, and next_cleanup_at only
 * advances if it still holds the value read at the start.
 */
package su.elneto.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReadDownloadCleanupWorker extends Worker {
    /**
     * Extension id under which both the download bindings and the reading positions are stored in
     * extension_data.
     */
    private static final String READER_EXTENSION = "__client_reader_v2__";
    private static final String BINDING_NAMESPACE = "download-bindings-v1";
    private static final String POSITION_NAMESPACE = "reading-positions-v1";

    public ReadDownloadCleanupWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try (SQLiteDatabase db = ReadDownloadCleanupScheduler.openDatabase(getApplicationContext())) {
            if (db == null) return Result.retry();
            long now = System.currentTimeMillis();
            ReadDownloadCleanupScheduler.Schedule schedule = ReadDownloadCleanupScheduler.read(db, now);
            // A run that fires early only re-arms the scheduler for the stored time and deletes
            // nothing.
            if (schedule.nextAt > now) {
                ReadDownloadCleanupScheduler.schedule(getApplicationContext(), schedule.nextAt, true);
                return Result.success();
            }
            // A chapter qualifies only if it was completed at or before this moment; with
            // intervalDays 7 the cutoff is now minus 604,800,000 ms.
            long cutoff = now - schedule.intervalDays * ReadDownloadCleanupScheduler.DAY_MS;
            for (Chapter chapter : candidates(db, cutoff)) {
                // Retry rather than success, so the remaining chapters are handled on a later run
                // once the app is in the background again.
                if (isStopped() || MainActivity.isForeground()) return Result.retry();
                // If next_cleanup_at changed while this run was working, the current schedule owns
                // the next run, so this one stops without advancing it.
                if (ReadDownloadCleanupScheduler.number(db, "next_cleanup_at", 0) != schedule.nextAt) return Result.success();
                try {
                    removeChapter(db, chapter);
                } catch (SQLiteException error) {
                    // Database errors retry the whole run.
                    return Result.retry();
                } catch (Exception ignored) {
                    // Other failures skip only this chapter.
                }
            }
            if (isStopped() || MainActivity.isForeground()) return Result.retry();
            // The next run is measured from when this run finished, not from the scheduled time.
            long next = System.currentTimeMillis() + schedule.intervalDays * ReadDownloadCleanupScheduler.DAY_MS;
            // Compare-and-set: the row is only updated if it still holds the nextAt this run
            // started with, so a schedule changed meanwhile is not overwritten.
            db.execSQL("UPDATE extension_data SET value=?,updated_at=? WHERE extension_id='elneto.cleanup' AND namespace='state' AND key='next_cleanup_at' AND value=?", new Object[]{Long.toString(next), System.currentTimeMillis(), Long.toString(schedule.nextAt)});
            // Reading the value back shows whether the conditional update took effect; only then
            // is the job re-armed for the new time.
            if (ReadDownloadCleanupScheduler.number(db, "next_cleanup_at", 0) == next) ReadDownloadCleanupScheduler.schedule(getApplicationContext(), next, true);
            return Result.success();
        } catch (Exception ignored) {}
        return Result.retry();
    }

    /**
     * Returns downloaded chapters that are completed, not among the five highest read chapters at
     * or below the current position, and completed no later than cutoff.
     */
    private static List<Chapter> candidates(SQLiteDatabase db, long cutoff) throws Exception {
        Map<String, List<Chapter>> groups = new HashMap<>();
        // Rows come sorted by title and then by chapter number descending, so each group list
        // starts with the highest chapter.
        try (Cursor cursor = db.rawQuery("SELECT d.title_id,d.extension_id,d.translator,d.chapter_no,p.first_completed_at FROM downloads d JOIN reading_progress p ON p.title_id=d.title_id AND p.chapter_no=d.chapter_no WHERE d.status='downloaded' AND p.completed=1 AND p.deleted_at IS NULL ORDER BY d.title_id,d.chapter_no DESC", null)) {
            while (cursor.moveToNext()) {
                Chapter chapter = new Chapter(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3), cursor.isNull(4) ? null : cursor.getLong(4));
                groups.computeIfAbsent(chapter.title, ignored -> new ArrayList<>()).add(chapter);
            }
        }
        List<Chapter> result = new ArrayList<>();
        for (var group : groups.entrySet()) {
            try {
                JSONObject position = position(db, group.getKey());
                if (position == null) continue;
                // Any missing or non-numeric field throws JSONException, which skips this whole
                // title.
                double current = position.getDouble("chapterNo");
                JSONArray chapters = position.getJSONArray("orderedChapters");
                List<Double> read = new ArrayList<>();
                for (int i = 0; i < chapters.length(); i++) {
                    double value = chapters.getDouble(i);
                    if (value <= current) read.add(value);
                }
                read.sort(Double::compare);
                // Keeps the five highest read chapters downloaded; with orderedChapters 1 to 10
                // and chapterNo 8, chapters 4 to 8 are excluded.
                Set<Double> excluded = new HashSet<>(read.subList(Math.max(0, read.size() - 5), read.size()));
                Set<Double> known = new HashSet<>();
                for (int i = 0; i < chapters.length(); i++) known.add(chapters.getDouble(i));
                // A position pointing at a chapter absent from orderedChapters is treated as
                // untrustworthy, and the title is skipped.
                if (!known.contains(current)) continue;
                // Because groups are in descending chapter order, this picks the completion time
                // of the highest chapter that has one, used for chapters whose own
                // first_completed_at is null.
                Long firstCompletion = null;
                for (Chapter chapter : group.getValue()) if (chapter.completedAt != null) {
                    firstCompletion = chapter.completedAt;
                    break;
                }
                for (Chapter chapter : group.getValue()) {
                    Long completedAt = chapter.completedAt != null ? chapter.completedAt : firstCompletion;
                    if (known.contains(chapter.number) && !excluded.contains(chapter.number) && completedAt != null && completedAt <= cutoff) result.add(chapter);
                }
            } catch (JSONException ignored) {}
        }
        return result;
    }

    /**
     * Returns the stored position for a title, or null when there is none or it lacks chapterNo or
     * orderedChapters.
     */
    private static JSONObject position(SQLiteDatabase db, String title) throws Exception {
        String value = value(db, READER_EXTENSION, POSITION_NAMESPACE, title);
        if (value == null) return null;
        JSONObject position = new JSONObject(value);
        return position.has("chapterNo") && position.has("orderedChapters") ? position : null;
    }

    /**
     * Returns the value column of the first matching extension_data row, or null when no row
     * matches.
     */
    private static String value(SQLiteDatabase db, String extension, String namespace, String key) {
        try (Cursor cursor = db.rawQuery("SELECT value FROM extension_data WHERE extension_id=? AND namespace=? AND key=?", new String[]{extension, namespace, key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Removes one chapter's files and rows; any exception leaves the remaining steps undone, and
     * the caller decides whether to retry or skip.
     */
    private void removeChapter(SQLiteDatabase db, Chapter chapter) throws Exception {
        String[] key = chapter.downloadKey();
        // The candidate list may be stale, so the chapter is checked again and left alone if it is
        // no longer downloaded.
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM downloads WHERE title_id=? AND extension_id=? AND translator=? AND chapter_no=? AND status='downloaded'", key)) {
            if (!cursor.moveToFirst()) return;
        }
        String bindingValue = value(db, READER_EXTENSION, BINDING_NAMESPACE, chapter.bindingKey());
        JSONObject binding = bindingValue == null ? null : new JSONObject(bindingValue);
        String physicalKey = binding == null ? null : manifestKey(db, binding.optString("manifestId"));
        // The physical document is shared when any other binding, with a different id, maps
        // through reader_manifests to the same physical key; shared documents are not tombstoned.
        boolean shared = physicalKey != null && otherBindingCount(db, physicalKey, binding.optString("id")) > 0;
        List<String> legacy = legacyPaths(db, chapter);
        // Legacy files are deleted before any database change, so a failed delete aborts with all
        // rows still intact.
        for (String relative : legacy) {
            if (isStopped() || MainActivity.isForeground()) throw new IOException("interrupted");
            File file = legacyFile(relative);
            if (file.isFile() && !file.delete()) throw new IOException("legacy-delete");
        }
        long now = System.currentTimeMillis();
        List<FileJournal> retiredFiles = new ArrayList<>();
        db.beginTransaction();
        try {
            if (binding != null) {
                // The binding update only applies if the stored value is unchanged since it was
                // read, matching the exact old text.
                binding.put("cleanupPending", true);
                db.execSQL("UPDATE extension_data SET value=?,updated_at=? WHERE extension_id=? AND namespace=? AND key=? AND value=?", new Object[]{binding.toString(), now, READER_EXTENSION, BINDING_NAMESPACE, chapter.bindingKey(), bindingValue});
                // Tombstoning comes before retireUnowned within the same transaction because
                // retireUnowned only selects resources with no live owner and no live page, which
                // the tombstone creates.
                if (physicalKey != null && !shared) {
                    tombstoneDocument(db, physicalKey, now);
                    retiredFiles = retireUnowned(db, physicalKey, now);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Files are deleted only after the first transaction commits, so the journal rows naming
        // them exist before any file disappears.
        for (FileJournal file : retiredFiles) {
            if (isStopped() || MainActivity.isForeground()) throw new IOException("interrupted");
            File resource = durableFile(file.fileId);
            if (resource.isFile() && !resource.delete()) throw new IOException("resource-delete");
        }
        db.beginTransaction();
        try {
            // Journal rows are marked deleted only after their files are gone; if the run stops
            // earlier they stay with deleted_at unset.
            for (FileJournal file : retiredFiles) db.execSQL("UPDATE reader_file_journal SET deleted_at=?,updated_at=? WHERE id=?", new Object[]{now, now, file.id});
            db.execSQL("DELETE FROM download_pages WHERE title_id=? AND extension_id=? AND translator=? AND chapter_no=?", key);
            db.execSQL("DELETE FROM downloads WHERE title_id=? AND extension_id=? AND translator=? AND chapter_no=?", key);
            // The binding row is deleted only if its id still matches the one read, so a binding
            // rewritten with a new id survives.
            if (binding != null) db.execSQL("DELETE FROM extension_data WHERE extension_id=? AND namespace=? AND key=? AND json_extract(value,'$.id')=?", new Object[]{READER_EXTENSION, BINDING_NAMESPACE, chapter.bindingKey(), binding.optString("id")});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the physical key for a manifest id, or null when no manifest has that id.
     */
    private static String manifestKey(SQLiteDatabase db, String manifest) {
        try (Cursor cursor = db.rawQuery("SELECT physical_key FROM reader_manifests WHERE id=?", new String[]{manifest})) { return cursor.moveToFirst() ? cursor.getString(0) : null; }
    }

    /**
     * Counts bindings other than bindingId whose manifest has the given physical key; 0 when none.
     */
    private static int otherBindingCount(SQLiteDatabase db, String physicalKey, String bindingId) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM extension_data e JOIN reader_manifests m ON m.id=json_extract(e.value,'$.manifestId') WHERE e.extension_id=? AND e.namespace=? AND m.physical_key=? AND json_extract(e.value,'$.id')<>?", new String[]{READER_EXTENSION, BINDING_NAMESPACE, physicalKey, bindingId})) { return cursor.moveToFirst() ? cursor.getInt(0) : 0; }
    }

    private static void tombstoneDocument(SQLiteDatabase db, String physicalKey, long now) {
        // Only rows not yet blocked are bumped, so repeating the tombstone does not raise the
        // generation again.
        db.execSQL("UPDATE reader_generations SET generation=generation+1,blocked=1,updated_at=? WHERE physical_key=? AND blocked=0", new Object[]{now, physicalKey});
        db.execSQL("UPDATE reader_pages SET deleted_at=?,updated_at=? WHERE manifest_id IN (SELECT id FROM reader_manifests WHERE physical_key=?) AND deleted_at IS NULL", new Object[]{now, now, physicalKey});
        db.execSQL("UPDATE reader_manifests SET deleted_at=?,updated_at=? WHERE physical_key=? AND deleted_at IS NULL", new Object[]{now, now, physicalKey});
        db.execSQL("UPDATE reader_resource_owners SET deleted_at=?,updated_at=? WHERE physical_key=? AND deleted_at IS NULL", new Object[]{now, now, physicalKey});
    }

    /**
     * Soft-deletes every live resource ever owned by this physical key that now has no live owner
     * and no live page, writing one delete journal row per resource and returning them for file
     * removal.
     */
    private static List<FileJournal> retireUnowned(SQLiteDatabase db, String physicalKey, long now) throws Exception {
        List<FileJournal> files = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT r.* FROM reader_resources r WHERE r.deleted_at IS NULL AND EXISTS(SELECT 1 FROM reader_resource_owners old WHERE old.resource_id=r.id AND old.physical_key=?) AND NOT EXISTS(SELECT 1 FROM reader_resource_owners live WHERE live.resource_id=r.id AND live.deleted_at IS NULL) AND NOT EXISTS(SELECT 1 FROM reader_pages p WHERE p.resource_id=r.id AND p.deleted_at IS NULL)", new String[]{physicalKey})) {
            while (cursor.moveToNext()) {
                JSONObject resource = new JSONObject();
                // Snapshots the resource row into the journal payload; integer columns keep their
                // numeric type, all other non-null columns are stored as text.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.isNull(i)) resource.put(cursor.getColumnName(i), JSONObject.NULL);
                    else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) resource.put(cursor.getColumnName(i), cursor.getLong(i));
                    else resource.put(cursor.getColumnName(i), cursor.getString(i));
                }
                String resourceId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                String fileId = cursor.getString(cursor.getColumnIndexOrThrow("file_id"));
                // Each journal row gets a fresh random id, while operation_id ties it to the
                // resource as delete-<resourceId>.
                String journalId = UUID.randomUUID().toString();
                db.execSQL("INSERT INTO reader_file_journal(id,operation_id,file_id,phase,payload,updated_at) VALUES(?,?,?,?,?,?)", new Object[]{journalId, "delete-" + resourceId, fileId, "delete", new JSONObject().put("resource", resource).put("owners", new JSONArray()).toString(), now});
                db.execSQL("UPDATE reader_resources SET deleted_at=?,updated_at=? WHERE id=?", new Object[]{now, now, resourceId});
                files.add(new FileJournal(journalId, fileId));
            }
        }
        return files;
    }

    /**
     * Returns the chapter's page file paths that no other chapter's page row references, so a file
     * shared by two chapters is kept.
     */
    private static List<String> legacyPaths(SQLiteDatabase db, Chapter chapter) throws IOException {
        List<String> paths = new ArrayList<>();
        String[] key = chapter.downloadKey();
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT file_path FROM download_pages WHERE title_id=? AND extension_id=? AND translator=? AND chapter_no=? AND file_path IS NOT NULL", key)) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // One path outside the downloads/ prefix, or containing .., throws and prevents
                // deleting any file of this chapter.
                if (path == null || !path.startsWith("downloads/") || path.contains("..") || path.startsWith("/")) throw new IOException("unsafe-legacy-path");
                try (Cursor other = db.rawQuery("SELECT COUNT(*) FROM download_pages WHERE file_path=? AND NOT(title_id=? AND extension_id=? AND translator=? AND chapter_no=?)", new String[]{path, key[0], key[1], key[2], key[3]})) {
                    if (other.moveToFirst() && other.getInt(0) == 0) paths.add(path);
                }
            }
        }
        return paths;
    }

    private File legacyFile(String relative) throws IOException {
        // Canonical paths resolve symlinks and dot segments before the prefix test.
        File root = new File(getApplicationContext().getFilesDir(), "downloads").getCanonicalFile();
        File result = new File(getApplicationContext().getFilesDir(), relative).getCanonicalFile();
        // Appending the separator requires the file to lie strictly inside downloads, rejecting
        // the directory itself and siblings such as downloads-old.
        if (!result.getPath().startsWith(root.getPath() + File.separator)) throw new IOException("unsafe-legacy-path");
        return result;
    }

    private File durableFile(String id) throws IOException {
        // Only a hyphenated 8-4-4-4-12 hex id is accepted, so the name has no separators or dots
        // and always names a direct child of reader-resources/files.
        if (!id.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) throw new IOException("unsafe-resource-id");
        return new File(getApplicationContext().getFilesDir(), "reader-resources/files/" + id);
    }

    /**
     * Identifies a downloaded chapter by title, extension, translator and chapter number, with the
     * completion time from reading progress, possibly null.
     */
    private static final class Chapter {
        String title, extension, translator; double number; Long completedAt;
        Chapter(String title, String extension, String translator, double number, Long completedAt) { this.title = title; this.extension = extension; this.translator = translator; this.number = number; this.completedAt = completedAt; }
        /**
         * Key values in the order the download queries bind them; 12.0 becomes "12.0".
         */
        String[] downloadKey() { return new String[]{title, extension, translator, Double.toString(number)}; }
        /**
         * Whole numbers are written as integers so the key matches stored binding keys: chapter
         * 12.0 gives ["t","e","tr",12], while 12.5 gives ["t","e","tr",12.5].
         */
        String bindingKey() { Number number = this.number == Math.rint(this.number) ? (Number) Long.valueOf((long) this.number) : Double.valueOf(this.number); return new JSONArray().put(title).put(extension).put(translator).put(number).toString(); }
    }
    /**
     * Pairs a reader_file_journal row id with the file id it records for deletion.
     */
    private static final class FileJournal { final String id, fileId; FileJournal(String id, String fileId) { this.id = id; this.fileId = fileId; } }
}
