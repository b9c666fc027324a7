/*
 * Lets the user view and edit a name, up to three emergency contact numbers, an alert message and
 * the SMS/WhatsApp delivery choices, all kept in the "MY_PREF" shared preferences. onCreate copies
 * the stored values into the views, shows one to three contact rows based on NUMBER_OF_CONTACTS,
 * and wires the listeners. A contact button passes its row number to getContact, and that number
 * is used both as the permission request code and as the picker's result code. Because of this,
 * onRequestPermissionsResult and onActivityResult know which field to fill; the picked contact is
 * turned into its mobile number by retrieveContactNumber. Save writes the fields first and then
 * checks them, while Cancel and Back restart MainActivity in a cleared task.
 */
package com.dorvevio.aman.womenssafety;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Set in onActivityResult just before retrieveContactNumber runs; that method reads this field
     * instead of taking a parameter, so it must be assigned first.
     */
    Uri uriContact;
    /**
     * Filled by the first query in retrieveContactNumber and passed as the selection argument of
     * the second query; when the first query returns no row, it keeps the ID from the previous
     * pick.
     */
    String contactID;

    TextInputEditText nameField, eContactField1, eContactField2, eContactField3;
    EditText messageField;

    ImageButton contactButton1, contactButton2, contactButton3, addContactButton;
    Switch smsSwitch, whatsappSwitch;

    ConstraintLayout eContactLayout2, eContactLayout3, settingsScreenLayout;
    /**
     * Number of contact rows shown, kept in 1..3 by the add button; it is static, so every
     * instance shares it, and the save handler stores it as NUMBER_OF_CONTACTS.
     */
    public static int numOfContacts;

    Button cancelButton, saveButton;

    static final String WHATSAPP_OPTION_SELECTED = "Location will be sent via WhatsApp.";
    static final String SMS_OPTION_SELECTED = "Location will be sent via SMS.";
    static final String INFO_SAVED_MSG = "Information Saved.";
    static final String PERMISSION_DENIED_MSG = "Permission Required!";

    /**
     * Updated only by the switch click listeners; the save handler reads the switches directly
     * instead of these values.
     */
    static boolean smsSwitchValue, whatsappSwitchValue;

    /**
     * Hold the text last read by the save handler; contact2 and contact3 change only when their
     * fields are read.
     */
    static String name,
            contact1,
            contact2,
            contact3,
            message;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Last numbers returned by the contact picker for each row; a value is null when the picked
     * contact has no mobile number.
     */
    static String ContactNumber1, ContactNumber2, ContactNumber3;

    /**
     * Each value names one contact row, so a permission or picker callback can tell which field it
     * belongs to.
     */
    static final int PICK_CONTACT_1 = 1, PICK_CONTACT_2 = 2, PICK_CONTACT_3 = 3;

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // initializing shared preferences
        sharedPreferences = getSharedPreferences("MY_PREF", MODE_PRIVATE);
        // One editor is created here and reused for every save; each put is followed by its own
        // apply().
        editor = sharedPreferences.edit();

        // initializing different views
        nameField = findViewById(R.id.nameField);
        eContactField1 = findViewById(R.id.emergencyContactField1);
        eContactField2 = findViewById(R.id.emergencyContactField2);
        eContactField3 = findViewById(R.id.emergencyContactField3);
        contactButton1 = findViewById(R.id.contactButton1);
        contactButton2 = findViewById(R.id.contactButton2);
        contactButton3 = findViewById(R.id.contactButton3);
        addContactButton = findViewById(R.id.addEmergencyContactFieldButton);
        messageField = findViewById(R.id.messageField);

        eContactLayout2 = findViewById(R.id.eContactLinearLayout2);
        eContactLayout3 = findViewById(R.id.eContactLinearLayout3);
        settingsScreenLayout = findViewById(R.id.settingsScreenLayout);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setText("Cancel");
        saveButton = findViewById(R.id.saveButton);

        smsSwitch = findViewById(R.id.smsSwitch);
        whatsappSwitch = findViewById(R.id.whatsappSwitch);

        // getting stored contact information
        numOfContacts = sharedPreferences.getInt("NUMBER_OF_CONTACTS", 1);

        // A stored count outside 1..3 matches none of these branches, so the rows keep their
        // layout-defined visibility while numOfContacts holds that value.
        if (sharedPreferences.getInt("NUMBER_OF_CONTACTS", 1) == 1){
            eContactLayout2.setVisibility(View.GONE);
            eContactLayout3.setVisibility(View.GONE);
            addContactButton.setVisibility(View.VISIBLE);
        }

        if (sharedPreferences.getInt("NUMBER_OF_CONTACTS", 1) == 2){
            eContactLayout2.setVisibility(View.VISIBLE);
            eContactLayout3.setVisibility(View.GONE);
            addContactButton.setVisibility(View.VISIBLE);
        }

        if (sharedPreferences.getInt("NUMBER_OF_CONTACTS", 1) == 3){
            eContactLayout2.setVisibility(View.VISIBLE);
            eContactLayout3.setVisibility(View.VISIBLE);
            addContactButton.setVisibility(View.GONE);
        }

        // With the null defaults, fields that were never saved stay empty.
        nameField.setText (sharedPreferences.getString("USERNAME", null));
        eContactField1.setText(sharedPreferences.getString("EMERGENCY_CONTACT_1", null));
        eContactField2.setText(sharedPreferences.getString("EMERGENCY_CONTACT_2", null));
        eContactField3.setText(sharedPreferences.getString("EMERGENCY_CONTACT_3", null));

        messageField.setText(sharedPreferences.getString("MESSAGE", null));

        // Before the first save, SMS is on and WhatsApp is off.
        smsSwitch.setChecked(sharedPreferences.getBoolean("SEND_SMS", true));
        whatsappSwitch.setChecked(sharedPreferences.getBoolean("SEND_WHATSAPP", false));

        // getting option to add a adding another emergency contact number
        addContactButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click shows the next hidden row. Going from 2 to 3 also hides the button
                // because there is no fourth row, so 1 → 2 → 3 takes two clicks. An out-of-range
                // count falls to default and resets to 1 without changing any visibility.
                switch (numOfContacts){
                    case 1:
                        numOfContacts = 2;
                        eContactLayout2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        numOfContacts = 3;
                        eContactLayout3.setVisibility(View.VISIBLE);
                        addContactButton.setVisibility(View.GONE);
                        break;
                    case 3:
                        numOfContacts = 3;
                        eContactLayout3.setVisibility(View.VISIBLE);
                        addContactButton.setVisibility(View.GONE);
                        break;
                    default:
                        numOfContacts = 1;
                }
            }
        });

        // launching the contact activity on the click of the contact button
        contactButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContact(PICK_CONTACT_1);
            }
        });
        contactButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContact(PICK_CONTACT_2);
            }
        });
        contactButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContact(PICK_CONTACT_3);
            }
        });

        // getting the option to send via sms
        smsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A snackbar appears only when the option is switched on; switching it off is
                // silent.
                smsSwitchValue = smsSwitch.isChecked();
                if (smsSwitch.isChecked()){
                    showSnackBar(SMS_OPTION_SELECTED);
                }
            }
        });

        // getting the option to send via whatsapp
        whatsappSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whatsappSwitchValue = whatsappSwitch.isChecked();
                if (whatsappSwitch.isChecked()) {
                    showSnackBar(WHATSAPP_OPTION_SELECTED);
                }
            }
        });

        // propmting the main menu on click of the button
        cancelButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NEW_TASK together with CLEAR_TASK discards the current task, so MainActivity
                // becomes the only activity and unsaved edits are lost.
                Intent intent = new Intent (SettingsActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // storing the contact entered by the user
        saveButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each text value is written only when it is non-empty, so clearing a field keeps
                // the old stored value instead of erasing it.
                name = nameField.getText().toString();
                if (name.length() > 0)
                    editor.putString("USERNAME", name).apply();

                contact1 = eContactField1.getText().toString();
                if (contact1.length() > 0)
                    editor.putString("EMERGENCY_CONTACT_1", contact1).apply();

                // The second and third fields are read only when their own visibility flag is
                // VISIBLE, and each is stored only when non-empty.
                if (eContactField2.getVisibility() == View.VISIBLE) {
                    contact2 = eContactField2.getText().toString();
                    if (contact2.length() > 0)
                        editor.putString("EMERGENCY_CONTACT_2", contact2).apply();
                }

                if (eContactField3.getVisibility() == View.VISIBLE) {
                    contact3 = eContactField3.getText().toString();
                    if (contact3.length() > 0)
                        editor.putString("EMERGENCY_CONTACT_3", contact3).apply();
                }

                message = messageField.getText().toString();
                if (message.length() > 0)
                    editor.putString("MESSAGE", message).apply();

                // The switches and the row count are written on every save, even when a check
                // below then shows an error dialog.
                editor.putBoolean("SEND_SMS", smsSwitch.isChecked()).apply();
                editor.putBoolean("SEND_WHATSAPP", whatsappSwitch.isChecked()).apply();
                editor.putInt("NUMBER_OF_CONTACTS", numOfContacts).apply();

                // alerting the user if neither sending option is selected
                if (!smsSwitch.isChecked() && !whatsappSwitch.isChecked()){

                    AlertDialog.Builder selectOneAlertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

                    selectOneAlertDialogBuilder.setTitle("Select atleast One");
                    selectOneAlertDialogBuilder.setMessage("-Send SMS Message \n" +
                            "-Send WhatsApp Message");

                    selectOneAlertDialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Closes the dialog; no state is changed.
                            dialogInterface.cancel();
                        }
                    });

                    selectOneAlertDialogBuilder.show();
                }

                else if (eContactField1.getText().toString().length() == 0){

                    AlertDialog.Builder selectOneAlertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

                    selectOneAlertDialogBuilder.setTitle("Select atleast One Emergency Contact");
                    selectOneAlertDialogBuilder.setMessage("Emergency contact number field cannot be left empty, please select a contact from your phone.");

                    selectOneAlertDialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    selectOneAlertDialogBuilder.show();
                }

                else {

                    // The new label and the snackbar appear only when both checks pass.
                    cancelButton.setText ("Back");
                    showSnackBar(INFO_SAVED_MSG);
                }
            }
        });
    }

    // phone contact operatons

    // obtaining permission of contact to be imported
    public void getContact(int contactIndex){
        // Without READ_CONTACTS, this asks for it using contactIndex as the request code, and
        // onRequestPermissionsResult calls this method again on grant. With the permission, it
        // opens the contacts picker under the same code, and the result arrives in
        // onActivityResult.
        if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(SettingsActivity.this,
                    new String[]{Manifest.permission.READ_CONTACTS}, contactIndex);
        }

        else{
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                    contactIndex);
        }
    }

    // putting the retrieved number into the edit text
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Every branch requires RESULT_OK, so a cancelled pick, whose data is null, leaves the
        // fields unchanged. For example, request code 2 with RESULT_OK fills only the second
        // field.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT_1 && resultCode == RESULT_OK) {
            // uriContact is assigned first because retrieveContactNumber reads it.
            uriContact = data.getData();
            ContactNumber1 = retrieveContactNumber();
            eContactField1.setText(ContactNumber1);
        }

        if (requestCode == PICK_CONTACT_2 && resultCode == RESULT_OK) {
            uriContact = data.getData();
            ContactNumber2 = retrieveContactNumber();
            eContactField2.setText(ContactNumber2);
        }

        if (requestCode == PICK_CONTACT_3 && resultCode == RESULT_OK) {
            uriContact = data.getData();
            ContactNumber3 = retrieveContactNumber();
            eContactField3.setText(ContactNumber3);
        }
    }

    // retrieving the phone number from the data imported
    private String retrieveContactNumber(){

        // Takes two queries: the picked contact URI gives the contact _ID, then the phone table
        // gives the numbers of TYPE_MOBILE for that ID. It returns the first such number, or null
        // when there is none.
        String contactNumber = null;

        Cursor cursorID = getContentResolver().query(uriContact,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        // contactID is updated only when the contact row exists.
        if (cursorID.moveToFirst())
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));

        cursorID.close();

        // The contact ID is bound through the ? placeholder, and the TYPE_MOBILE constant is
        // joined into the selection text.
        Cursor cursorPhone = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                        ContactsContract.CommonDataKinds.Phone.TYPE+ " = " +
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{ contactID }, null);

        // Only the first mobile number is taken when the contact has several; with none, the
        // result stays null and the field is shown empty.
        if (cursorPhone.moveToFirst())
            contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

        cursorPhone.close();

        return contactNumber;
    }

    // getting the permission of reading contacts if not given previously and alerting the user on denial
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // requestCode is the contactIndex that getContact passed. On grant, calling getContact
        // again passes the permission check and opens the picker. An empty grantResults is treated
        // the same as a denial.
        switch (requestCode) {
            case PICK_CONTACT_1:
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)

                    getContact(PICK_CONTACT_1);

                else
                    showSnackBar(PERMISSION_DENIED_MSG);

                break;

            case PICK_CONTACT_2:
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)

                    getContact(PICK_CONTACT_2);

                else
                    showSnackBar(PERMISSION_DENIED_MSG);

                break;

            case PICK_CONTACT_3:
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)

                    getContact(PICK_CONTACT_3);
                else
                    showSnackBar(PERMISSION_DENIED_MSG);

                break;
        }
    }

    // getting back to MainActivity on back press
    @Override
    public void onBackPressed() {

        // Replaces the default back behaviour with the same cleared-task restart of MainActivity
        // that Cancel uses.
        Intent intent = new Intent (SettingsActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // showing SnackBar Message
    public void showSnackBar (String message){

        // Anchored to the root layout of the screen, so every message from this screen appears
        // there for the long duration.
        Snackbar.make(settingsScreenLayout, message, Snackbar.LENGTH_LONG).show();
    }
}
