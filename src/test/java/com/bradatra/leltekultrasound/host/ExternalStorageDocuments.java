package com.bradatra.leltekultrasound.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's external-storage documents provider, which the system folder picker hands trees
 * of: document "primary:a/b" is the file a/b under the external storage directory. It answers the
 * resolver's document and children queries and opens documents (a plain ContentProvider, because
 * Robolectric's resolver queries in the pre-O form that DocumentsProvider refuses).
 */
public class ExternalStorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};

    /** Registers the provider, as the system has it. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(info);
    }

    /** What the system folder picker returns when the user picks the folder. */
    public static Intent picked(File dir) {
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, idOf(dir)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    private static String idOf(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        return "primary:" + file.getAbsolutePath().substring(root.length()).replaceFirst("^/", "");
    }

    private static File fileOf(String id) throws FileNotFoundException {
        if (!id.startsWith("primary:")) throw new FileNotFoundException(id);
        File file = new File(Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
        if (!file.exists()) throw new FileNotFoundException(id);
        return file;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, idOf(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                        : file.getName().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, 0);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document of the tree the URI names, or of the tree's descendants; others are refused. */
    private static File documentOf(Uri uri) throws FileNotFoundException {
        String tree = DocumentsContract.getTreeDocumentId(uri);
        String id = DocumentsContract.getDocumentId(uri);
        if (!id.equals(tree) && !id.startsWith(tree + "/")) throw new SecurityException(uri + " is outside its tree");
        return fileOf(id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File file = documentOf(uri);
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) addRow(cursor, child);
                }
            } else {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException e) {
            // a missing document has no row
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(documentOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
