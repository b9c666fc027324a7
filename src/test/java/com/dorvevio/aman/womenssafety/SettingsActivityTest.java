/*
 * Checks SettingsActivity through its views and the MY_PREF shared preferences. A test seeds
 * preferences, opens the screen through openSettings, then either reads fields, switches and row
 * visibility, or taps save and reads the preferences back. Robolectric gives each test a fresh
 * application, so preferences start empty unless a test writes them. ContactPickingTest uses the
 * static helpers too, and every path to the screen goes through MainActivity's settings button.
 */
package com.dorvevio.aman.womenssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static SharedPreferences preferences() {
        // The file name and mode are expected to match what the activity uses; any other name
        // would read a separate, empty store.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREF", Activity.MODE_PRIVATE);
    }

    /** Starts the app at its launcher activity and taps its settings button, as the user does. */
    static SettingsActivity openSettings() {
        // setup() runs create, start and resume, so the button exists and can take the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsButton).performClick();
        // Robolectric records the started intent without launching anything, so the settings
        // activity is then built from that intent, as the system would build it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static String snackbarText(Activity activity) {
        // Idling runs posted work so that a pending Snackbar gets its view; null means none was
        // shown, which the SMS test relies on.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the title view of the latest AppCompat alert; if no dialog was shown, this throws
        // NullPointerException.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    static String text(Activity activity, int viewId) {
        // This also reads EditText fields, since EditText extends TextView.
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static boolean shown(Activity activity, int viewId) {
        // GONE and INVISIBLE both count as not shown.
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherStartsMainActivityWhichOpensSettings() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must list MainActivity as the first launcher activity of the package.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name);

        assertEquals(SettingsActivity.class, openSettings().getClass());
    }

    @Test
    public void showsWhatIsStored() {
        // The count is 2 while a third number is stored: field 3 is still filled but its row stays
        // hidden, so the count alone decides visibility. apply() updates the in-memory preferences
        // at once, so the activity sees them.
        preferences().edit().putString("USERNAME", "Asha").putString("EMERGENCY_CONTACT_1", "111")
                .putString("EMERGENCY_CONTACT_2", "222").putString("EMERGENCY_CONTACT_3", "333")
                .putString("MESSAGE", "Help me").putBoolean("SEND_SMS", false)
                .putBoolean("SEND_WHATSAPP", true).putInt("NUMBER_OF_CONTACTS", 2).apply();

        SettingsActivity settings = openSettings();

        assertEquals("Asha", text(settings, R.id.nameField));
        assertEquals("111", text(settings, R.id.emergencyContactField1));
        assertEquals("222", text(settings, R.id.emergencyContactField2));
        assertEquals("333", text(settings, R.id.emergencyContactField3));
        assertEquals("Help me", text(settings, R.id.messageField));
        assertFalse(((Switch) settings.findViewById(R.id.smsSwitch)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.whatsappSwitch)).isChecked());
        assertTrue(shown(settings, R.id.eContactLinearLayout2));
        assertFalse(shown(settings, R.id.eContactLinearLayout3));
        assertTrue(shown(settings, R.id.addEmergencyContactFieldButton));
    }

    @Test
    public void threeStoredContactsShowAllRowsWithoutAddButton() {
        // At the maximum of three rows, the add button is expected to hide.
        preferences().edit().putInt("NUMBER_OF_CONTACTS", 3).apply();

        SettingsActivity settings = openSettings();

        assertTrue(shown(settings, R.id.eContactLinearLayout2));
        assertTrue(shown(settings, R.id.eContactLinearLayout3));
        assertFalse(shown(settings, R.id.addEmergencyContactFieldButton));
    }

    @Test
    public void nothingStoredShowsRowOneAndSmsOnThenAddButtonShowsRowsTwoAndThree() {
        SettingsActivity settings = openSettings();
        View addButton = settings.findViewById(R.id.addEmergencyContactFieldButton);
        // With nothing stored, SMS defaults to on, WhatsApp to off, and only row 1 shows.
        assertTrue(((Switch) settings.findViewById(R.id.smsSwitch)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.whatsappSwitch)).isChecked());
        assertFalse(shown(settings, R.id.eContactLinearLayout2));
        assertFalse(shown(settings, R.id.eContactLinearLayout3));

        // Each tap reveals the next row: the count goes from 1 to 2, then from 2 to 3, where the
        // button hides.
        addButton.performClick();
        assertTrue(shown(settings, R.id.eContactLinearLayout2));
        assertFalse(shown(settings, R.id.eContactLinearLayout3));
        assertTrue(shown(settings, R.id.addEmergencyContactFieldButton));

        addButton.performClick();
        assertTrue(shown(settings, R.id.eContactLinearLayout3));
        assertFalse(shown(settings, R.id.addEmergencyContactFieldButton));
    }

    @Test
    public void turningSmsOnShowsItsMessage() {
        SettingsActivity settings = openSettings();
        View smsSwitch = settings.findViewById(R.id.smsSwitch);

        // SMS starts on, so the first tap turns it off and shows no snackbar; only turning it on
        // shows the message.
        smsSwitch.performClick();
        assertNull(snackbarText(settings));
        smsSwitch.performClick();
        assertEquals(SettingsActivity.SMS_OPTION_SELECTED, snackbarText(settings));
    }

    @Test
    public void turningWhatsAppOnShowsItsMessage() {
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.whatsappSwitch).performClick();

        assertEquals(SettingsActivity.WHATSAPP_OPTION_SELECTED, snackbarText(settings));
    }

    @Test
    public void saveStoresNonEmptyFieldsAndConfirms() {
        // MESSAGE is seeded and its field is then emptied, so keeping "Help me" shows that empty
        // fields don't overwrite stored values.
        preferences().edit().putString("MESSAGE", "Help me").apply();
        SettingsActivity settings = openSettings();
        type(settings, R.id.nameField, "Asha");
        type(settings, R.id.emergencyContactField1, "111");
        type(settings, R.id.messageField, "");
        settings.findViewById(R.id.addEmergencyContactFieldButton).performClick();
        type(settings, R.id.emergencyContactField2, "222");
        // SMS is already on by default, so after this tap both switches are on; the one add tap
        // gives a count of 2.
        settings.findViewById(R.id.whatsappSwitch).performClick();

        settings.findViewById(R.id.saveButton).performClick();

        SharedPreferences stored = preferences();
        assertEquals("Asha", stored.getString("USERNAME", null));
        assertEquals("111", stored.getString("EMERGENCY_CONTACT_1", null));
        assertEquals("222", stored.getString("EMERGENCY_CONTACT_2", null));
        assertEquals("Help me", stored.getString("MESSAGE", null));
        assertTrue(stored.getBoolean("SEND_SMS", false));
        assertTrue(stored.getBoolean("SEND_WHATSAPP", false));
        assertEquals(2, stored.getInt("NUMBER_OF_CONTACTS", 0));
        assertEquals(SettingsActivity.INFO_SAVED_MSG, snackbarText(settings));
        // After a successful save, the cancel button is expected to read Back.
        assertEquals("Back", text(settings, R.id.cancelButton));
    }

    @Test
    public void saveWithNeitherSwitchOnWarnsButStoresSwitchesAndCount() {
        SettingsActivity settings = openSettings();
        type(settings, R.id.emergencyContactField1, "111");
        // This tap turns the default-on SMS off, leaving neither switch on.
        settings.findViewById(R.id.smsSwitch).performClick();
        settings.findViewById(R.id.addEmergencyContactFieldButton).performClick();

        settings.findViewById(R.id.saveButton).performClick();

        assertEquals("Select atleast One", dialogTitle());
        // Defaults of true make these pass only if false was actually stored, so the switches are
        // saved despite the warning.
        assertFalse(preferences().getBoolean("SEND_SMS", true));
        assertFalse(preferences().getBoolean("SEND_WHATSAPP", true));
        assertEquals(2, preferences().getInt("NUMBER_OF_CONTACTS", 0));
        // The label stays Cancel when the save ends with a warning.
        assertEquals("Cancel", text(settings, R.id.cancelButton));
    }

    @Test
    public void saveWithoutFirstContactWarns() {
        SettingsActivity settings = openSettings();
        type(settings, R.id.nameField, "Asha");

        settings.findViewById(R.id.saveButton).performClick();

        // The save still warns about the missing contact, yet the name, the SMS switch and a count
        // of 1 are expected in storage.
        assertEquals("Select atleast One Emergency Contact", dialogTitle());
        assertEquals("Asha", preferences().getString("USERNAME", null));
        assertTrue(preferences().getBoolean("SEND_SMS", false));
        assertEquals(1, preferences().getInt("NUMBER_OF_CONTACTS", 0));
        assertEquals("Cancel", text(settings, R.id.cancelButton));
    }

    @Test
    public void cancelButtonAndBackKeyLeaveMainActivityAloneInItsTask() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.cancelButton).performClick();
        assertOpensMainActivityAlone(shadowOf(settings).getNextStartedActivity());

        // Both down and up are sent because the back action fires on key up after a tracked key
        // down.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertOpensMainActivityAlone(shadowOf(settings).getNextStartedActivity());
    }

    private static void assertOpensMainActivityAlone(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Compares the whole flag set, so any extra flag fails, as does a missing CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }
}
