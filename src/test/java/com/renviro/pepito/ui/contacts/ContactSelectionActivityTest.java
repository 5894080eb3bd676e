/*
 * Tests ContactSelectionActivity against a contacts provider registered for the contacts
 * authority, which holds Ana and Luis. Only Ana is registered on the message server. launch builds
 * the activity in single or multi-select mode, finds the list and the search field, and waits for
 * both contacts to load. The tests cover refresh with permissions granted and denied, a fragment
 * refresh that fails and then succeeds, and toggling picks in multi-select mode.
 */
package com.renviro.pepito.ui.contacts;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.PepitoTest;
import com.renviro.pepito.R;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.RecipientDatabase.RegisteredState;
import com.renviro.pepito.recipients.Recipient;
import com.renviro.pepito.ui.contacts.fragment.ContactSelectionFragment;
import com.renviro.pepito.util.TextSecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class ContactSelectionActivityTest extends PepitoTest {

    private static final String FRIEND = "+34600000002";
    private static final String OTHER  = "+34600000003";

    /** The host's contacts: Ana uses the app, Luis does not. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[] {"+34 600 000 002", "Ana"});
            cursor.addRow(new Object[] {"+34 600 000 003", "Luis"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        /**
         * Nothing is written to this provider: insert answers null, and delete and update report 0
         * rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ContactSelectionActivity activity;
    private ListView list;
    private EditText search;

    @Before
    public void setUpContacts() {
        // Routes queries for ContactsContract URIs to the provider above.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // With only Ana registered, a refresh must mark her REGISTERED and Luis NOT_REGISTERED.
        ApplicationContext.getInstance(context).getMessageServer().register(FRIEND);
    }

    private void launch(boolean multiSelect) throws InterruptedException {
        Intent intent = new Intent(context, ContactSelectionActivity.class).putExtra("multi_select", multiSelect);
        activity = Robolectric.buildActivity(ContactSelectionActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.contact_selection_list);
        // The search field is the action bar's custom view. Loading is asynchronous, so launch
        // waits for both rows.
        search = (EditText) activity.getSupportActionBar().getCustomView();
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    private RegisteredState registered(String number) {
        return Recipient.from(context, Address.fromSerialized(number), false).getRegistered();
    }

    @Test
    public void refreshWithPermissionsMarksRegisteredClearsFilterAndPicksOne() throws Exception {
        // Both contact permissions are granted up front, so the refresh runs without asking for
        // them.
        shadowOf(ApplicationContext.getInstance(context)).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        launch(false);
        search.setText("ana");
        waitFor(() -> list.getAdapter().getCount() == 1);

        shadowOf(activity).clickMenuItem(R.id.contact_selection_refresh);
        // A successful refresh empties the search field and brings both rows back.
        waitFor(() -> search.length() == 0 && list.getAdapter().getCount() == 2);
        assertEquals(RegisteredState.REGISTERED, registered(FRIEND));
        assertEquals(RegisteredState.NOT_REGISTERED, registered(OTHER));
        // Each row shows the name, then on a second line the number without spaces and a note that
        // the contact uses the app.
        assertEquals("Ana\n" + FRIEND + " · usa Pepito", list.getItemAtPosition(0).toString());

        // In single-select mode one click finishes with RESULT_OK and the picked address in the
        // "addresses" extra.
        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList(Address.fromSerialized(FRIEND)),
                shadowOf(activity).getResultIntent().getParcelableArrayListExtra("addresses"));
    }

    @Test
    public void refreshWithPermissionsDeniedChangesNothing() throws Exception {
        // No permissions are granted here, so the refresh asks for them, and both are answered
        // with denied.
        launch(false);
        shadowOf(activity).clickMenuItem(R.id.contact_selection_refresh);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PERMISSION_DENIED, PERMISSION_DENIED});

        // A refresh started by mistake would run before this filter's load and clear the field.
        search.setText("luis");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("luis", search.getText().toString());
        // With no refresh run, Ana's state stays UNKNOWN.
        assertEquals(RegisteredState.UNKNOWN, registered(FRIEND));
    }

    @Test
    public void fragmentRefreshReportsTrueAndFalseWhenServerRefuses() throws Exception {
        launch(false);
        ContactSelectionFragment fragment = (ContactSelectionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contact_selection_fragment);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment.getView();

        // Switching to a local number the server doesn't know makes the refresh fail.
        TextSecurePreferences.setLocalNumber(context, "+34699999999");
        fragment.onRefresh();
        // The spinner is on at once and off when the refresh ends. The failure shows its toast and
        // changes no state.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(activity.getString(R.string.ContactSelectionFragment_refresh_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(RegisteredState.UNKNOWN, registered(FRIEND));

        // With the registered number back the refresh succeeds. The toast count stays at one and
        // Ana becomes REGISTERED.
        TextSecurePreferences.setLocalNumber(context, LOCAL_NUMBER);
        fragment.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(RegisteredState.REGISTERED, registered(FRIEND));
    }

    @Test
    public void multiSelectTogglesAndReturnsThePicksOnDone() throws Exception {
        launch(true);
        // In multi-select mode clicks toggle: Ana on, Luis on, then Ana off, leaving only Luis.
        // The activity does not finish on a click.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        assertFalse(activity.isFinishing());

        // Done finishes with RESULT_OK and returns only the picks still selected.
        shadowOf(activity).clickMenuItem(R.id.contact_selection_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList(Address.fromSerialized(OTHER)),
                shadowOf(activity).getResultIntent().getParcelableArrayListExtra("addresses"));
    }
}
