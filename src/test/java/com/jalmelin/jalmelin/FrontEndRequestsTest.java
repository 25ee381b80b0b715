/*
 * Drives MainActivity's front-end requests under Robolectric and records every answer in one list:
 * success results as they are, errors as a code, message and details triple. Each test makes a
 * request, then plays the other side itself, answering the permission dialog or the contact picker
 * through Robolectric's shadows. Finally it compares the recorded answers. Each test instance gets
 * a fresh activity and list, but the fake provider's row is static, so a test must set it before
 * each pick.
 */
package com.jalmelin.jalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ReplyCallback;

// The test is the front end (a ReplyCallback), Android's permission dialog and the contacts app.
@RunWith(RobolectricTestRunner.class)
public final class FrontEndRequestsTest {
    /**
     * A phone data row as the picker returns it. Its authority routes the query to the fake
     * provider, and the provider ignores the rest of the URI.
     */
    private static final Uri PICKED = Uri.parse("content://com.android.contacts/data/phones/7");
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<Object> replies = new ArrayList<>();
    private final ReplyCallback frontEnd = new ReplyCallback() {
        @Override
        public void success(Object result) {
            replies.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            // Arrays.asList, not List.of, because details may be null and List.of rejects null
            // elements.
            replies.add(Arrays.asList(code, message, details));
        }
    };

    @Test
    public void permissionRequestIsAnsweredOnce() {
        // The first request must reach the dialog and ask for BLUETOOTH_CONNECT alone.
        activity.requestBluetoothPermission(frontEnd);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT), List.of(request.requestedPermissions));
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // A second answer to the same request must add nothing. Only one true is expected from the
        // first request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        activity.requestBluetoothPermission(frontEnd);
        // Empty arrays, which Android sends when the dialog is interrupted, must count as a denial
        // for the second request. Expected replies: true, then false.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(List.of(true, false), replies);
    }

    @Test
    public void connectPermissionFollowsTheGrant() {
        // hasBluetoothConnectPermission must read the current grant on every call, because the
        // same activity must see the grant and then the denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(activity.hasBluetoothConnectPermission());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(activity.hasBluetoothConnectPermission());
    }

    @Test
    public void pickedContactGivesNameAndPhone() {
        // A null phone column must come back as an empty string, while the name passes through
        // unchanged.
        Contacts.row = new Object[]{"Ada", null};
        assertEquals(List.of(Map.of("name", "Ada", "phone", "")), pick(Activity.RESULT_OK, PICKED));
    }

    @Test
    public void cancelledOrFailedPickIsAnswered() {
        // A cancelled pick must still be answered, with a single null success.
        assertEquals(Arrays.asList((Object) null), pick(Activity.RESULT_CANCELED, null));
        // pick returns this shared list itself, so it is emptied between the two picks.
        replies.clear();
        // With no row the provider throws. The activity must answer with CONTACT_FAILED, the
        // exception's message and null details.
        Contacts.row = null;
        List<Object> failed = pick(Activity.RESULT_OK, PICKED);
        assertEquals(List.of(Arrays.asList("CONTACT_FAILED", "contacts are gone", null)), failed);
    }

    // Starts the picker as the front end does and answers it as the contacts app does.
    private List<Object> pick(int resultCode, Uri picked) {
        // Registers the fake contacts app under the real contacts authority, so the activity's
        // query reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        activity.pickContact(frontEnd);
        // Takes the intent the activity started, which must be a pick from the phone-data list.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, started.getData());
        // Delivers the result as if the contacts app had finished. For a cancel the data URI is
        // null.
        shadowOf(activity).receiveResult(started, resultCode, new Intent().setData(picked));
        return replies;
    }

    // The contacts app: one row, or a failure when there is none.
    public static final class Contacts extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself. Tests set it before
         * each pick.
         */
        static Object[] row;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // This message must reappear as the error message of the failed pick.
            if (row == null) throw new IllegalStateException("contacts are gone");
            // The cursor takes whatever columns the activity asked for. MatrixCursor rejects a row
            // of the wrong length, so the two-value row only fits a query for exactly two columns,
            // read here as name then phone.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
