/*
 * Tests the DatabaseExport flow under Robolectric. startExport answers choosing and opens the
 * folder picker, and the test feeds the picker's result back. exportStateChanged events are then
 * read one by one until a final status, which must also be what getExportState answers.
 * DirectoryDocumentsProvider, registered under documents.test, serves the picked folder inside
 * filesDir as a document tree, so the saved copy can be opened and checked.
 */
package su.elneto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;

import documents.DirectoryDocumentsProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DatabaseExportPluginTest {
    private final Page page = new Page();
    private final File folder = new File(page.activity.getFilesDir(), "picked");
    private final Uri tree = DocumentsContract.buildTreeDocumentUri("documents.test", folder.getPath());
    /**
     * The listener is registered once, at construction. Every event becomes another answer to this
     * callbackId, and seen counts how many of them have been read.
     */
    private final String events = page.post("DatabaseExport", "addListener", "{\"eventName\":\"exportStateChanged\"}");
    private int seen;

    public DatabaseExportPluginTest() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "documents.test";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the provider under documents.test, so the tree URI built from the folder path
        // resolves to it.
        Robolectric.buildContentProvider(DirectoryDocumentsProvider.class).create(info);
        folder.mkdirs();
    }

    /**
     * Starts an export, answers the picker, and returns the status of each event in order.
     */
    private String export(int resultCode, Uri picked) throws Exception {
        assertEquals("choosing", page.call("DatabaseExport", "startExport", "{}").getString("status"));
        IntentForResult picker = null;
        // The loop has no bound; it idles the main looper until the picker's start-for-result
        // appears.
        while (picker == null) {
            shadowOf(Looper.getMainLooper()).idle();
            picker = shadowOf(page.activity).getNextStartedActivityForResult();
        }
        // A second start while choosing only answers the state.
        assertEquals("choosing", page.call("DatabaseExport", "startExport", "{}").getString("status"));
        assertEquals(null, shadowOf(page.activity).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picked URI travels as the result intent's data; for a cancel it is null.
        shadowOf(page.activity).receiveResult(picker.intent, resultCode, new Intent().setData(picked));
        StringBuilder statuses = new StringBuilder();
        JSONObject event;
        // Each event appends its status, or status/errorCode, and the loop stops at the first
        // status other than choosing or exporting. A success therefore reads "choosing exporting
        // saved".
        do {
            event = page.await(events, ++seen).getJSONObject("data");
            statuses.append(event.getString("status")).append(event.isNull("errorCode") ? " " : "/" + event.getString("errorCode") + " ");
        } while (event.getString("status").matches("choosing|exporting"));
        // The last event must equal the state getExportState reports.
        assertEquals(event.toString(), page.call("DatabaseExport", "getExportState", "{}").toString());
        return statuses.toString().trim();
    }

    @Test
    public void exportSavesAVerifiedCopyInTheChosenFolder() throws Exception {
        page.sql("CREATE TABLE t(v TEXT)", "INSERT INTO t VALUES('a'),('b')");
        File snapshots = new File(page.activity.getCacheDir(), "database-export");
        snapshots.mkdirs();
        // A leftover snapshot in the cache folder; once the export is done that folder must be
        // empty.
        new FileOutputStream(new File(snapshots, "stale.sqlite")).close();
        assertEquals("choosing exporting saved", export(Activity.RESULT_OK, tree));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The file name is elneto-db- followed by a four-digit field and five two-digit fields,
        // separated by dashes.
        assertTrue(saved[0].getName().matches("elneto-db-\\d{4}(-\\d\\d){5}\\.sqlite"));
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(saved[0].getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // The copy opens as SQLite and holds both inserted rows.
            assertEquals(2, android.database.DatabaseUtils.queryNumEntries(copy, "t"));
        }
        assertArrayEquals(new String[0], snapshots.list());
    }

    @Test
    public void exportErrorsEndTheAttempt() throws Exception {
        // With no database file yet, startExport answers unavailable with DB_UNAVAILABLE and opens
        // no picker.
        JSONObject state = page.call("DatabaseExport", "startExport", "{}");
        assertEquals("unavailable/DB_UNAVAILABLE", state.getString("status") + "/" + state.getString("errorCode"));
        // That refused start still sends one event, and this skips it so export reads only its
        // own.
        seen++;
        page.sql("CREATE TABLE t(v TEXT)");
        // A cancelled picker ends the attempt at cancelled, without exporting.
        assertEquals("choosing cancelled", export(Activity.RESULT_CANCELED, null));
        // A file URI is not a document tree, so saving fails before the exporting status is ever
        // sent.
        assertEquals("choosing failed/SAVE_FAILED", export(Activity.RESULT_OK, Uri.parse("file:///sdcard")));
        // A database that is no database fails the backup, and the created target is deleted.
        new FileOutputStream(page.activity.getDatabasePath("elnetoSQLite.db")).write(new byte[4096]);
        assertEquals("choosing exporting failed/BACKUP_FAILED", export(Activity.RESULT_OK, tree));
        // The picked folder is left empty.
        assertArrayEquals(new String[0], folder.list());
    }
}
