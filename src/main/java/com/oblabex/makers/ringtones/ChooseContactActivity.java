/*
 * Queries every contact's id and display name, sorted by name, into one cursor that backs the list
 * for the screen's whole life. A click writes the URI string from the launching intent into the
 * clicked contact's custom ringtone column. It then reads the name from that same cursor for a
 * toast and finishes; onDestroy closes the cursor.
 */
package com.oblabex.makers.ringtones;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Opened with ACTION_EDIT and a tone's content URI (request code 2). Lists the contacts by name;
 * the one picked gets the URI as its custom ringtone, and the screen finishes with RESULT_OK.
 */
public class ChooseContactActivity extends ListActivity {

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        // The _ID column has to be in the projection: the cursor adapter needs it, and it becomes
        // the id that onListItemClick receives.
        cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null,
                Contacts.DISPLAY_NAME);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // The row id is the contact's _ID, so this URI addresses exactly the clicked contact.
        Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, getIntent().getDataString());
        getContentResolver().update(contact, values, null, null);
        // Moves the shared list cursor to the clicked row so the toast can name the contact.
        cursor.moveToPosition(position);
        String name = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
        Toast.makeText(this, getString(R.string.contact_ringtone_set, name), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) cursor.close();
        super.onDestroy();
    }
}
