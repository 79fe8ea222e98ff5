/*
 * Robolectric tests that drive VuforiaContentProvider through the app's ContentResolver. Tests
 * that need a file write it under the Recordings folder of the external files directory, turn it
 * into a content URI with getUriForFile, then query, type or open that URI. The tests check the
 * name and size columns, the MIME type chosen by extension, reads of the stored bytes, names with
 * reserved characters, refusal of paths that leave Recordings, and refusal of every write
 * operation.
 */
package com.vuforia.engine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.branodex.ElectoriarCode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VuforiaContentProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Files written here get their URIs from the provider, so each test goes through the
     * provider's own file-to-URI mapping.
     */
    private final File recordings = new File(context.getExternalFilesDir(null), "Recordings");

    private Uri write(File file, String content) throws IOException {
        // Creates the Recordings folder on first use, since a fresh test environment may not have
        // it.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return VuforiaContentProvider.getUriForFile(context, file);
    }

    /**
     * Passes a null projection and relies on column 0 holding the display name and column 1 the
     * size.
     */
    private void assertNameAndSize(Uri uri, String name, long size) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(name, cursor.getString(0));
            assertEquals(size, cursor.getLong(1));
        }
    }

    private String read(Uri uri) throws IOException {
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")) {
            // Reads through the returned descriptor, so "recorded" comes back as the same eight
            // bytes.
            return new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
        }
    }

    @Test
    public void queryGivesNameAndSize() throws IOException {
        assertNameAndSize(write(new File(recordings, "clip.mp4"), "12345"), "clip.mp4", 5);
        // This URI uses the provider's authority but no recording path, so the query is expected
        // to return null.
        assertNull(resolver.query(Uri.parse("content://" + context.getPackageName() + ".vuforia.share/other"),
                null, null, null, null));
    }

    @Test
    public void getTypeFollowsExtension() {
        // The files need not exist for getType; an unknown extension such as "zzq" falls back to
        // octet-stream.
        assertEquals("video/mp4", resolver.getType(VuforiaContentProvider.getUriForFile(context, new File("a.mp4"))));
        assertEquals("application/octet-stream",
                resolver.getType(VuforiaContentProvider.getUriForFile(context, new File("a.zzq"))));
    }

    @Test
    public void openFileDescriptorReadsBytes() throws IOException {
        assertEquals("recorded", read(write(new File(recordings, "clip.mp4"), "recorded")));
    }

    @Test
    public void namesWithReservedCharactersReachTheirFile() throws IOException {
        // '#' and the space must be encoded in the URI, so this checks that the name still maps
        // back to the same file.
        Uri uri = write(new File(recordings, "a#b c.mp4"), "abc");
        assertNameAndSize(uri, "a#b c.mp4", 3);
        assertEquals("video/mp4", resolver.getType(uri));
        assertEquals("abc", read(uri));
    }

    @Test
    public void pathsOutsideRecordingsAreRefused() throws IOException {
        write(new File(recordings.getParentFile(), "secret.txt"), "secret");
        // %2F decodes to a slash, giving "../secret.txt", which points outside Recordings.
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".vuforia.share/recordings/..%2Fsecret.txt");
        assertThrows(SecurityException.class, () -> resolver.query(uri, null, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(uri, "r"));
    }

    @Test
    public void writesAreRefused() {
        // No file is written here, so refusal does not depend on the file existing.
        Uri uri = VuforiaContentProvider.getUriForFile(context, new File(recordings, "clip.mp4"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void appNameComesFromResources() {
        assertEquals("ElectoriarCode", context.getString(R.string.app_name));
    }
}
