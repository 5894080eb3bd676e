/*
 * Brings the recipient database in line with the device address book. getSystemContacts collects
 * numbers and names. refreshDirectory then sends those numbers to the message server and writes
 * each contact's name and its REGISTERED or NOT_REGISTERED state. The map's cleaned numbers serve
 * both as the query set and as the serialized addresses written back.
 */
package com.renviro.pepito.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.renviro.pepito.ApplicationContext;
import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.database.RecipientDatabase.RegisteredState;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DirectoryHelper {

    /**
     * Reads the system contacts' numbers and names, asks the server which numbers are registered
     * and stores each contact's name and registered state. IOException when the server refuses.
     */
    public static void refreshDirectory(Context context, boolean notifyOfNewUsers) throws IOException {
        Map<String, String> names = getSystemContacts(context);
        // The server call comes before any database write, so if it throws IOException the
        // database is left unchanged.
        Set<String> registered = ApplicationContext.getInstance(context).getMessageServer()
                .retrieveRegistered(TextSecurePreferences.getLocalNumber(context), names.keySet());
        RecipientDatabase recipientDatabase = DatabaseFactory.getRecipientDatabase(context);
        // Every system contact is written, so a number the server does not return is marked
        // NOT_REGISTERED.
        for (Map.Entry<String, String> contact : names.entrySet()) {
            Address address = Address.fromSerialized(contact.getKey());
            recipientDatabase.setSystemDisplayName(address, contact.getValue());
            recipientDatabase.setRegistered(address, registered.contains(contact.getKey()) ? RegisteredState.REGISTERED : RegisteredState.NOT_REGISTERED);
        }
    }

    /** The system contacts' numbers (digits and '+' only) with their names, by name. */
    public static Map<String, String> getSystemContacts(Context context) {
        Map<String, String> names = new LinkedHashMap<>();
        // Rows are sorted by display name. try-with-resources closes the cursor and skips a null
        // one. A null cursor ends the loop at once and gives an empty map.
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.NUMBER, Phone.DISPLAY_NAME}, null, null, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                // Strips everything but digits and '+', so "+34 600-12-34" becomes "+346001234".
                // Two rows that clean to the same number keep one entry, at its first position,
                // holding the later row's name.
                names.put(cursor.getString(0).replaceAll("[^+0-9]", ""), cursor.getString(1));
            }
        }
        return names;
    }
}
