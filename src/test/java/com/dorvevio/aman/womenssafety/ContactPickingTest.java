/*
 * Tests the emergency-contact picker of SettingsActivity against ContactsProviderStub, which is
 * registered again before each test. A contact button is expected to ask for READ_CONTACTS with
 * its row number as the request code, unless the permission is already granted. Once granted, the
 * button should start ACTION_PICK on the contacts URI with that same row number, and the picked
 * contact's mobile number should land in that row's field. addContact writes through the content
 * resolver, so it works only after the provider is registered.
 */
package com.dorvevio.aman.womenssafety;

import static com.dorvevio.aman.womenssafety.SettingsActivityTest.openSettings;
import static com.dorvevio.aman.womenssafety.SettingsActivityTest.snackbarText;
import static com.dorvevio.aman.womenssafety.SettingsActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import contacts.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactPickingTest {

    /**
     * Serves both as the expected permission request and as what the shadow application grants.
     */
    private static final String[] READ_CONTACTS = {Manifest.permission.READ_CONTACTS};

    @Before
    public void installContactsProvider() {
        // A new provider instance is made for each test, so its in-memory database starts empty
        // and the first contact gets ID 1.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    private static Uri addContact(String name, String number, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        // The provider splits these values into a contact row and one phone row and returns the
        // contact URI ending in the new ID, e.g. .../contacts/2 for the second contact of a test.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /** Plays the phone's contacts picker: checks what the activity asked for, hands back the contact. */
    private static void pick(SettingsActivity settings, int row, Uri contact) {
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        assertEquals(row, picker.requestCode);
        // receiveResult finds the request code by matching picker.intent, so onActivityResult gets
        // the same row number, with the contact URI as the returned data.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    @Test
    public void contactButtonAsksPermissionThenFillsMobileNumber() {
        Uri asha = addContact("Asha", "+15550001", Phone.TYPE_MOBILE);
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.contactButton1).performClick();
        assertArrayEquals(READ_CONTACTS, shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(settings).getLastRequestedPermission().requestCode);

        // Granting in the shadow application as well as reporting GRANTED keeps the permission
        // state and the delivered result in agreement.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        settings.onRequestPermissionsResult(1, READ_CONTACTS, new int[]{PackageManager.PERMISSION_GRANTED});
        pick(settings, 1, asha);

        assertEquals("+15550001", text(settings, R.id.emergencyContactField1));
    }

    @Test
    public void grantedPermissionOpensPickerForRowThree() {
        addContact("Asha", "+15550001", Phone.TYPE_MOBILE);
        // Bina is contact 2, so seeing +15550002 shows that the activity reads the picked URI
        // rather than the first contact.
        Uri bina = addContact("Bina", "+15550002", Phone.TYPE_MOBILE);
        // Granted before opening, so the click is expected to go straight to the picker with no
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.addEmergencyContactFieldButton).performClick();
        settings.findViewById(R.id.addEmergencyContactFieldButton).performClick();

        settings.findViewById(R.id.contactButton3).performClick();
        pick(settings, 3, bina);

        assertEquals("+15550002", text(settings, R.id.emergencyContactField3));
    }

    @Test
    public void deniedPermissionShowsPermissionRequired() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.addEmergencyContactFieldButton).performClick();

        settings.findViewById(R.id.contactButton2).performClick();
        assertEquals(2, shadowOf(settings).getLastRequestedPermission().requestCode);
        settings.onRequestPermissionsResult(2, READ_CONTACTS, new int[]{PackageManager.PERMISSION_DENIED});

        // After a denial, the next activity started for a result is expected to carry the
        // permission request action, and the denied message is expected in a snackbar.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        assertEquals(SettingsActivity.PERMISSION_DENIED_MSG, snackbarText(settings));
    }

    @Test
    public void contactWithOnlyHomeNumberLeavesFieldEmpty() {
        Uri home = addContact("Chitra", "+15550003", Phone.TYPE_HOME);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.contactButton1).performClick();
        pick(settings, 1, home);

        // A contact with only a TYPE_HOME number must leave the field empty: only a mobile number
        // is taken.
        assertEquals("", text(settings, R.id.emergencyContactField1));
    }
}
