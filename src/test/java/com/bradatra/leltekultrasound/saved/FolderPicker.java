/*
 * Plays the system folder picker's part under Robolectric. install points the static root at a
 * folder, registers Storage under the external storage provider's authority and returns the tree
 * Uri for that folder's top. answer then delivers the tree Uri to an activity as the result of its
 * open-tree request. Storage serves the DocumentsContract query, create and open calls the app
 * makes on the tree, mapping each document id to a file under root and back, so files the app
 * creates land in the folder for the test to read. install must run before answer and before any
 * provider call, since file and id resolve against root.
 */
package com.bradatra.leltekultrasound.saved;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's part of the system folder picker: a documents provider over a folder (as the
 * external storage provider is over shared storage) and the picker's answer, a tree Uri of it.
 */
public final class FolderPicker {
    /**
     * The authority the device's picker answers with, so the tree and document Uris the app
     * receives have that form.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The folder behind every document id. install sets it and Storage's static helpers read it,
     * so one folder is served at a time and a later install replaces the earlier one.
     */
    static File root;

    private FolderPicker() {
    }

    /** Registers the provider over dir and returns the tree Uri the picker answers with. */
    public static Uri install(File dir) {
        // Set first, because the provider resolves every id against it.
        root = dir;
        dir.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Registers Storage under AUTHORITY in Robolectric's resolver, so the app's
        // DocumentsContract calls on that authority reach it. It is marked exported with URI
        // grants allowed, to match the grant flags that answer sends.
        Robolectric.buildContentProvider(Storage.class).create(info);
        // The shared storage has room: 16 GiB free in 4 KiB blocks.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 8_000_000, 4_000_000, 4_000_000);
        // The id "primary:" has nothing after the colon, so Storage.file resolves it to root
        // itself.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:");
    }

    /**
     * Answers the activity's pending ACTION_OPEN_DOCUMENT_TREE request with the tree (requests
     * started before it, such as a permission request, are passed over).
     */
    public static void answer(Activity activity, Uri tree) {
        Intent request;
        // Each pass takes the next started-for-result intent off the queue, so requests queued
        // ahead of the tree request are consumed and dropped. Running out means the app never
        // asked for a folder.
        do {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null) throw new AssertionError("the folder picker was not started");
            request = next.intent;
        } while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction()));
        // Carries read, write and persistable access, so app code that checks or keeps the grant
        // finds the flags a picker result has.
        Intent result = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivers RESULT_OK with the tree for the very intent the activity started, so its
        // request code matches.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /**
     * The shared storage's documents provider: document ids "primary:<relative path>", the
     * DocumentsContract query, create and open calls. (Android's DocumentsProvider base class
     * answers only the platform resolver's query form, not the one Robolectric's resolver makes.)
     */
    public static class Storage extends ContentProvider {
        /**
         * The default projection; its column order must match the values array built in row.
         */
        private static final String[] DOC = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED};

        @Override
        public boolean onCreate() {
            // Nothing to set up, since all state is the static root.
            return true;
        }

        /**
         * Drops everything up to the first colon and resolves the rest under root, so
         * "primary:Docs/a.pdf" gives root/Docs/a.pdf. An id with no colon is used whole, because
         * indexOf gives -1 and the cut then starts at 0.
         */
        private static File file(String id) {
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        private static String id(File f) {
            // Relativizing the file's URI against root's gives the path below root. Directory URIs
            // end in "/", which is cut so folder ids have no trailing slash; for example,
            // root/Docs/ becomes "primary:Docs".
            String rel = root.toURI().relativize(f.toURI()).getPath();
            if (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
            return "primary:" + rel;
        }

        private static void row(MatrixCursor c, File f) {
            // Every document allows write and delete; only folders allow creating children.
            int flags = DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                    | (f.isDirectory() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : 0);
            Object[] all = {id(f), f.getName(), mime(f), flags, f.length(), f.lastModified()};
            MatrixCursor.RowBuilder r = c.newRow();
            // Values are added by column name, so a caller's narrower projection keeps only the
            // columns it named and drops the rest.
            for (int i = 0; i < DOC.length; i++) r.add(DOC[i], all[i]);
        }

        private static String mime(File f) {
            if (f.isDirectory()) return DocumentsContract.Document.MIME_TYPE_DIR;
            // Spaces become underscores first, so a display name with spaces still yields its
            // extension from getFileExtensionFromUrl.
            String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName().replace(" ", "_"));
            String m = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // No extension, or one the map does not know, falls back to the generic binary type.
            return m != null ? m : "application/octet-stream";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            // A null projection means all the columns of DOC.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC);
            File f = file(id);
            // A children Uri lists the folder's entries. listFiles gives null for a missing folder
            // or a plain file, which leaves the cursor empty.
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = f.listFiles();
                if (children != null) for (File child : children) row(c, child);
            } else if (f.exists()) {
                row(c, f);
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only document creation is handled here; other calls go to the base provider.
            if (!"android:createDocument".equals(method)) return super.call(method, arg, extras);
            Uri parentUri = extras.getParcelable("uri");
            String mimeType = extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE);
            String displayName = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            File parent = file(DocumentsContract.getDocumentId(parentUri));
            File f;
            // A folder is made with any missing parents, and an existing folder is left as it is.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                f = new File(parent, displayName);
                f.mkdirs();
            } else {
                // As the platform does: the extension of the MIME type is added when missing.
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                // For example, "report" with application/pdf becomes "report.pdf", while
                // "report.pdf" is kept. A MIME type with no known extension leaves the name
                // unchanged.
                f = new File(parent, ext != null && !displayName.endsWith("." + ext) ? displayName + "." + ext : displayName);
                try {
                    // If the file already exists, this returns false and the existing file's Uri
                    // is returned below.
                    f.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle out = new Bundle();
            // The document Uri is built under the parent's tree, from the id that id(f) derives
            // from the file's path.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parentUri, id(f)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns modes such as "r", "w" or "rwt" into open flags. Opening a missing
            // file for reading throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Uses the same MIME rule as the query rows.
            return mime(file(DocumentsContract.getDocumentId(uri)));
        }

        /**
         * Required by ContentProvider; it adds nothing and returns no Uri.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Removes nothing and reports no rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
