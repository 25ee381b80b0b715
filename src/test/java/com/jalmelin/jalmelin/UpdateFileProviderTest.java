/*
 * Writes an update file into the app's cache under updates/, then reads it through a
 * ContentResolver as another app would. It checks the MIME type, the full contents, and the name
 * and size columns. It also checks that a missing file gives FileNotFoundException.
 */
package com.jalmelin.jalmelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Another app reads an update file through the provider that the manifest registers.
@RunWith(RobolectricTestRunner.class)
public final class UpdateFileProviderTest {

    @Test
    public void updateFileIsReadWholeWithItsNameAndSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "updates/app.apk");
        // mkdirs, because the updates subfolder of the cache may not exist yet.
        file.getParentFile().mkdirs();
        byte[] bytes = "update bytes".getBytes();
        Files.write(file.toPath(), bytes);
        ContentResolver resolver = context.getContentResolver();
        // The authority picks the provider that the manifest registers. The path updates/app.apk
        // must map to the file just written under the cache directory.
        Uri uri = Uri.parse("content://com.jalmelin.jalmelin.updates/updates/app.apk");
        // The type Android uses for package archives.
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // A null projection asks for the provider's default columns, which must include the
        // display name and the size.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("app.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        Uri missing = Uri.parse("content://com.jalmelin.jalmelin.updates/updates/none.apk");
        // A path with no file behind it must fail when opened, not give an empty stream.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
    }
}
