/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks; built with the tests only. It keeps contacts and their phone numbers in an in-memory
 * SQLite database under ContactsContract's column names and answers queries with real SQL.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProviderStub extends ContentProvider {

    private static final int CONTACT = 1, PHONES = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        URI_MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.DISPLAY_NAME + " TEXT)");
        database.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, "
                + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER)");
        return true;
    }

    /** Adds a contact (DISPLAY_NAME) with one phone row (NUMBER, TYPE); returns the contact's URI. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is ignored, and every insert adds a contact with one phone row, whereas the real
        // contacts provider refuses inserts on the contacts URI and builds those contacts itself.
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, values.getAsString(Contacts.DISPLAY_NAME));
        long contactId = database.insert("contacts", null, contact);

        ContentValues phone = new ContentValues();
        phone.put(Phone.CONTACT_ID, contactId);
        phone.put(Phone.NUMBER, values.getAsString(Phone.NUMBER));
        phone.put(Phone.TYPE, values.getAsInteger(Phone.TYPE));
        database.insert("phones", null, phone);

        return ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case CONTACT:
                return database.query("contacts", projection, Contacts._ID + " = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
            case PHONES:
                return database.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // This is always null, whereas the real provider returns a MIME type for contact URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update here change nothing and return 0, whereas the real provider changes
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
