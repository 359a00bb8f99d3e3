/*
 * Stand-in for the system's storage provider, which the folder picker's tree URI points at: a
 * DocumentsProvider over a plain directory, with only what DocumentsContract calls for the
 * database export (create, open for writing, delete, and the child check that tree URIs need).
 * A document id is the document's absolute path.
 */
package documents;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DirectoryDocumentsProvider extends DocumentsProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File document = new File(parentDocumentId, displayName);
        try {
            if (!document.createNewFile()) throw new FileNotFoundException("exists: " + document);
        } catch (IOException failed) {
            throw new FileNotFoundException(failed.getMessage());
        }
        return document.getPath();
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!new File(documentId).delete()) throw new FileNotFoundException("not deleted: " + documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + File.separator);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
