/*
 * Tests the read-download cleanup: the plugin's ensure and replace calls, and
 * ReadDownloadCleanupWorker.doWork run directly. ensure and replace manage a unique WorkManager
 * request named read-download-cleanup. The database is built by hand. schema creates the tables
 * the worker reads plus the interval and next-run rows in extension_data. chapter, position and
 * bind then add a downloaded chapter with its page file, a reading position, and a reader binding
 * chain. Each test checks which rows and files survive a run and when the next run is scheduled.
 */
package su.elneto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.List;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadDownloadCleanupTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Appending a chapter number completes this prefix into a file id, as bind and the resource
     * file path do.
     */
    private static final String FILE = "0a1b2c3d-0000-4000-8000-00000000000";
    private final Page page = new Page();
    private final File files = page.activity.getFilesDir();
    /**
     * Taken once, before the calls, so each timing assertion allows 5 seconds of slack.
     */
    private final long now = System.currentTimeMillis();

    /**
     * intervalDays is stored verbatim as text. When nextAt is 0, the WHERE in the INSERT … SELECT
     * is false, so no next_cleanup_at row is written.
     */
    private void schema(String intervalDays, long nextAt) {
        page.sql("CREATE TABLE extension_data(extension_id,namespace,key,value,updated_at,PRIMARY KEY(extension_id,namespace,key))",
            "CREATE TABLE downloads(title_id,extension_id,translator,chapter_no REAL,status)",
            "CREATE TABLE reading_progress(title_id,chapter_no REAL,completed,first_completed_at,deleted_at)",
            "CREATE TABLE download_pages(title_id,extension_id,translator,chapter_no REAL,file_path)",
            "CREATE TABLE reader_manifests(id,physical_key,deleted_at,updated_at)",
            "CREATE TABLE reader_pages(manifest_id,resource_id,deleted_at,updated_at)",
            "CREATE TABLE reader_generations(physical_key,generation,blocked,updated_at)",
            "CREATE TABLE reader_resource_owners(resource_id,physical_key,deleted_at,updated_at)",
            "CREATE TABLE reader_resources(id,file_id,deleted_at,updated_at)",
            "CREATE TABLE reader_file_journal(id,operation_id,file_id,phase,payload,updated_at,deleted_at)",
            "INSERT INTO extension_data VALUES('elneto.cleanup','state','interval_days','" + intervalDays + "',0)",
            "INSERT INTO extension_data SELECT 'elneto.cleanup','state','next_cleanup_at','" + nextAt + "',0 WHERE " + nextAt + "<>0");
    }

    /**
     * A downloaded chapter, completed at completedAt (null: not completed), with one page file.
     */
    private void chapter(String title, int number, Long completedAt, String pageFile) throws Exception {
        // A chapter under extension e and translator tr, with status downloaded. Its progress is
        // either completed 0 with a NULL time, or completed 1 with completedAt.
        page.sql("INSERT INTO downloads VALUES('" + title + "','e','tr'," + number + ",'downloaded')",
            "INSERT INTO reading_progress VALUES('" + title + "'," + number + "," + (completedAt == null ? "0,NULL" : "1," + completedAt) + ",NULL)",
            "INSERT INTO download_pages VALUES('" + title + "','e','tr'," + number + ",'" + pageFile + "')");
        // The page file really exists under filesDir, so a run's deletion can be seen on disk.
        new File(files, pageFile).getParentFile().mkdirs();
        new File(files, pageFile).createNewFile();
    }

    private void position(String title, String value) {
        page.sql("INSERT INTO extension_data VALUES('__client_reader_v2__','reading-positions-v1','" + title + "','" + value + "',0)");
    }

    private ListenableWorker.Result run() {
        // WorkerParameters are built by hand with Runnable::run as the executor, and doWork is
        // called directly on the test thread, not through WorkManager.
        return new ReadDownloadCleanupWorker(page.activity.getApplicationContext(), new WorkerParameters(UUID.randomUUID(),
            Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, EmptyCoroutineContext.INSTANCE,
            null, null, null, null)).doWork();
    }

    private WorkInfo scheduled() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(page.activity).getWorkInfosForUniqueWork("read-download-cleanup").get();
        // Unique work must never hold more than one request; null means nothing is scheduled.
        assertTrue(infos.size() < 2);
        return infos.isEmpty() ? null : infos.get(0);
    }

    @Test
    public void ensureKeepsAndReplaceSwapsTheUniqueRequest() throws Exception {
        // No next_cleanup_at row exists, so ensure stores now + 14 days and schedules with that
        // delay.
        schema("14", 0);
        page.call("ReadDownloadCleanup", "ensure", "{}");
        long stored = Long.parseLong(page.sql("SELECT value FROM extension_data WHERE key='next_cleanup_at'"));
        assertEquals(now + 14 * DAY, stored, 5_000);
        WorkInfo first = scheduled();
        // The request waits for the device to be idle.
        assertTrue(first.getConstraints().requiresDeviceIdle());
        assertEquals(14 * DAY, first.getInitialDelayMillis(), 5_000);
        page.call("ReadDownloadCleanup", "ensure", "{}");
        // A second ensure keeps the existing request.
        assertEquals(first.getId(), scheduled().getId());
        page.call("ReadDownloadCleanup", "replace", "{}");
        assertEquals(String.valueOf(stored), page.sql("SELECT value FROM extension_data WHERE key='next_cleanup_at'"));
        // replace swaps in a new request but keeps the stored next-run time.
        assertNotEquals(first.getId(), scheduled().getId());
    }

    @Test
    public void withoutADatabaseNothingIsScheduledAndBadValuesFallBack() throws Exception {
        // With no database file, ensure resolves without data and schedules nothing.
        assertEquals(null, page.call("ReadDownloadCleanup", "ensure", "{}"));
        assertEquals(null, scheduled());
        page.sql("CREATE TABLE unrelated(v)");
        // A database lacking the cleanup tables makes ensure reject with cleanup-schedule-failed.
        assertEquals("cleanup-schedule-failed", page.call("ReadDownloadCleanup", "ensure", "{}").getString("message"));
        // The interval is stored with JSON quotes around it and the next time is negative. replace
        // then schedules with a seven-day delay.
        schema("\"14\"", -5);
        page.call("ReadDownloadCleanup", "replace", "{}");
        assertEquals(7 * DAY, scheduled().getInitialDelayMillis(), 5_000);
    }

    /**
     * Builds one binding chain. A download-bindings-v1 entry keyed ["t","e","tr",chapter] names a
     * manifest, the manifest has a physical key, and its page uses resource r<chapter>. That
     * physical key gets generation 3 (not blocked) and an owner row, and the resource points at
     * file FILE+chapter.
     */
    private void bind(int chapter, String binding, String manifest, String physicalKey) {
        page.sql("INSERT INTO extension_data VALUES('__client_reader_v2__','download-bindings-v1','[\"t\",\"e\",\"tr\"," + chapter
                + "]','{\"id\":\"" + binding + "\",\"manifestId\":\"" + manifest + "\"}',0)",
            "INSERT INTO reader_manifests VALUES('" + manifest + "','" + physicalKey + "',NULL,0)",
            "INSERT INTO reader_pages VALUES('" + manifest + "','r" + chapter + "',NULL,0)",
            "INSERT INTO reader_generations VALUES('" + physicalKey + "',3,0,0)",
            "INSERT INTO reader_resource_owners VALUES('r" + chapter + "','" + physicalKey + "',NULL,0)",
            "INSERT INTO reader_resources VALUES('r" + chapter + "','" + FILE + chapter + "',NULL,0)");
    }

    @Test
    public void aDueRunDeletesFinishedChaptersPastTheIntervalAndReArms() throws Exception {
        // Pausing the activity puts the app out of the foreground; with it resumed, a due run only
        // answers retry.
        page.controller.pause();
        // The run is already due, by one second.
        schema("7", now - 1_000);
        long old = now - 30 * DAY;
        // The position sits at chapter 8 of an ordered list from 1 to 10.
        position("t", "{\"chapterNo\":8,\"orderedChapters\":[1,2,3,4,5,6,7,8,9,10]}");
        // Chapters 1 and 4 were completed 30 days ago, past the 7-day interval. Chapter 2 was
        // completed one day ago, and chapter 3 not at all.
        chapter("t", 1, old, "downloads/t/1.jpg");
        chapter("t", 2, now - DAY, "downloads/t/2.jpg");
        chapter("t", 3, null, "downloads/t/3.jpg");
        chapter("t", 4, old, "downloads/t/4.jpg");
        // A second page row for chapter 1 points at chapter 4's file, so that file is shared.
        page.sql("INSERT INTO download_pages VALUES('t','e','tr',1,'downloads/t/4.jpg')");
        bind(1, "b1", "m1", "p1");
        File resource = new File(files, "reader-resources/files/" + FILE + 1);
        resource.getParentFile().mkdirs();
        resource.createNewFile();
        assertEquals(ListenableWorker.Result.success(), run());
        assertEquals("2 3 4", page.sql("SELECT chapter_no FROM downloads ORDER BY 1"));
        // Chapter 1 is deleted with its own file and its resource file. Chapter 4 and its shared
        // 4.jpg stay.
        assertEquals("false true false", new File(files, "downloads/t/1.jpg").exists() + " " + new File(files, "downloads/t/4.jpg").exists() + " " + resource.exists());
        // Expected output: p1's generation rises from 3 to 4 and becomes blocked (4 1). A journal
        // entry in phase delete is marked deleted (delete 1). No binding is left (0), and one page
        // row remains for chapters 1 and 4 (1), which is chapter 4's.
        assertEquals("4 1 delete 1 0 1", page.sql("SELECT generation||' '||blocked FROM reader_generations",
            "SELECT phase||' '||(deleted_at>0) FROM reader_file_journal", "SELECT COUNT(*) FROM extension_data WHERE namespace='download-bindings-v1'",
            "SELECT COUNT(*) FROM download_pages WHERE chapter_no=1 OR chapter_no=4"));
        // The next run is re-armed at now + 7 days, and the new request waits the same delay.
        assertEquals(now + 7 * DAY, Long.parseLong(page.sql("SELECT value FROM extension_data WHERE key='next_cleanup_at'")), 5_000);
        assertEquals(7 * DAY, scheduled().getInitialDelayMillis(), 5_000);
    }

    @Test
    public void earlyAndForegroundRunsDeleteNothing() throws Exception {
        // The next run is a day away: the run succeeds, deletes nothing and reschedules with a
        // one-day delay.
        schema("7", now + DAY);
        position("t", "{\"chapterNo\":9,\"orderedChapters\":[1,2,3,4,5,6,7,8,9]}");
        chapter("t", 1, now - 30 * DAY, "downloads/t/1.jpg");
        assertEquals(ListenableWorker.Result.success(), run());
        assertEquals(DAY, scheduled().getInitialDelayMillis(), 5_000);
        // Moves the next run into the past while the activity is still resumed; the run answers
        // retry and chapter 1 survives.
        page.sql("UPDATE extension_data SET value='1' WHERE key='next_cleanup_at'");
        assertEquals(ListenableWorker.Result.retry(), run());
        assertEquals("1", page.sql("SELECT chapter_no FROM downloads"));
    }

    @Test
    public void untrustedPositionsUnsafePathsAndSharedDocumentsAreKept() throws Exception {
        // A one-day interval, with the run already due.
        page.controller.pause();
        schema("1", now - 1_000);
        long old = now - 30 * DAY;
        // u's position names chapter 9, which its ordered list lacks. v has no position at all.
        // Both old completed chapters are kept.
        position("u", "{\"chapterNo\":9,\"orderedChapters\":[1]}");
        chapter("u", 1, old, "downloads/u/1.jpg");
        chapter("v", 1, old, "downloads/v/1.jpg");
        position("t", "{\"chapterNo\":9,\"orderedChapters\":[1,2,3,4,5,6,7,8,9]}");
        // This page path climbs out of downloads through "..", and chapter 1 of t is kept.
        chapter("t", 1, old, "downloads/../t1.jpg");
        chapter("t", 2, old, "downloads/t/2.jpg");
        // Chapters 2 and 3 bind to different manifests that share physical key p2; chapter 3 has
        // no download row.
        bind(2, "b2", "m2", "p2");
        bind(3, "b3", "m3", "p2");
        assertEquals(ListenableWorker.Result.success(), run());
        // Only t's chapter 2 is deleted.
        assertEquals("t 1.0 u 1.0 v 1.0", page.sql("SELECT title_id||' '||chapter_no FROM downloads ORDER BY 1"));
        // Both p2 generation rows stay at 3, since m3 still uses p2, and only b3's binding
        // remains.
        assertEquals("3 3 b3", page.sql("SELECT generation FROM reader_generations", "SELECT json_extract(value,'$.id') FROM extension_data WHERE namespace='download-bindings-v1'"));
    }
}
