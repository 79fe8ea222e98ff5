/*
 * Shares files from the app's external "Recordings" directory with other apps through content URIs
 * whose authority is the package name plus ".vuforia.share". getUriForFile builds such a URI from
 * a file's name. query, openFile and getType then serve it, with query and openFile mapping the
 * last path segment back to a file through getFileForUri. onCreate must run first, because it sets
 * the base directory and registers the only URI pattern the matcher knows. insert, update and
 * delete always throw.
 */
package com.vuforia.engine.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VuforiaContentProvider extends ContentProvider {
    private static final String TAG = "VuforiaContentProvider";
    private static final int RECORDING_ID = 1;

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private File mBaseDir;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        String packageName = context.getPackageName();
        String authority = packageName + ".vuforia.share";
        mBaseDir = new File(context.getExternalFilesDir(null), "Recordings");
        mUriMatcher.addURI(authority, "recordings/*", RECORDING_ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionArg, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, selection arguments and sort order are ignored, and a matching URI always
        // yields exactly one row, even for a missing file, whose length() is 0.
        switch (mUriMatcher.match(uri)) {
            case RECORDING_ID: {
                String[] projection = resolveRecordingsProjection(projectionArg);
                MatrixCursor outCursor = new MatrixCursor(projection);
                File requestedFile = getFileForUri(uri);
                MatrixCursor.RowBuilder row = outCursor.newRow();
                // RowBuilder.add ignores columns that are not in the projection, so a caller
                // asking only for SIZE gets no name column.
                row.add(OpenableColumns.DISPLAY_NAME, requestedFile.getName());
                row.add(OpenableColumns.SIZE, requestedFile.length());
                return outCursor;
            }
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // For ".../recordings/clip.mp4" the extension is "mp4", which maps to "video/mp4"; an
        // unknown or absent extension falls back to the generic binary type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (mime != null) ? mime : "application/octet-stream";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        throw new UnsupportedOperationException("no external inserts");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("no external delete");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("no external updates");
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The same containment check as query applies here; parseMode turns "r" into read-only
        // access and throws IllegalArgumentException on an unknown mode string.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    public static Uri getUriForFile(Context context, File file) {
        String authority = context.getPackageName() + ".vuforia.share";
        String uriString = String.format("content://%s/recordings", authority);
        // Only the name is kept, encoded as getFileForUri decodes it, so the URI always points at a
        // file directly inside the recordings directory.
        return Uri.parse(uriString + "/" + Uri.encode(file.getName()));
    }

    @NonNull
    private static String[] resolveRecordingsProjection(@Nullable String[] projection) {
        // A null projection means every column, as ContentProvider callers expect.
        return (projection != null) ? projection : VuforiaRecordingContract.PROJECTION_ALL;
    }

    private File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        // With no '/', lastIndexOf gives -1 and substring(0) keeps the whole path;
        // "/recordings/a%20b.mp4" decodes to "a b.mp4".
        int splitIndex = path.lastIndexOf('/');
        String filename = Uri.decode(path.substring(splitIndex + 1));

        File requestedFile = new File(mBaseDir, filename);
        try {
            File canonicalFile = requestedFile.getCanonicalFile();
            // The decoded name may contain "../", so keep the result inside the recordings directory
            String basePath = mBaseDir.getCanonicalPath();
            // The added separator rejects siblings such as "Recordings2" and the base directory
            // itself, which an empty file name would resolve to.
            if (!canonicalFile.getPath().startsWith(basePath + File.separator)) {
                throw new SecurityException("Resolved path is outside of the recordings directory");
            }
            return canonicalFile;
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + requestedFile);
        }
    }
}
