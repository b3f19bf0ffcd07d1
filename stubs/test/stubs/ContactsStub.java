// Stand-in for the phone's contacts, a device part: a provider for the authority com.android.contacts
// that answers the two queries AppActivity.getContacts makes (the contacts, and the numbers of one
// contact) from the rows put into it with add(). It keeps the cursors it hands out in cursors.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsStub extends ContentProvider {
    private final List<String[]> contacts = new ArrayList<>();
    private final Map<String, List<String>> numbers = new HashMap<>();
    public final List<Cursor> cursors = new ArrayList<>();

    public void add(String name, String photo, String... phones) {
        String id = String.valueOf(contacts.size() + 1);
        contacts.add(new String[]{id, name, phones.length > 0 ? "1" : "0", photo});
        numbers.put(id, Arrays.asList(phones));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (Contacts.CONTENT_URI.equals(uri)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME,
                    Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_THUMBNAIL_URI});
            List<String[]> rows = new ArrayList<>(contacts);
            // In this stub, any non-null sortOrder sorts by display name ascending whatever its
            // text, whereas the contacts provider applies the ORDER BY it is given.
            if (sortOrder != null) rows.sort(Comparator.comparing(row -> row[1])); // by display_name
            for (String[] row : rows) cursor.addRow(row);
            cursors.add(cursor);
            return cursor;
        }
        // Every URI other than Contacts.CONTENT_URI is answered as the numbers of the contact in
        // selectionArgs[0], ignoring uri, selection and projection, unlike the contacts provider.
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER});
        for (String number : numbers.getOrDefault(selectionArgs[0], Collections.emptyList()))
            cursor.addRow(new String[]{selectionArgs[0], number});
        cursors.add(cursor);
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
