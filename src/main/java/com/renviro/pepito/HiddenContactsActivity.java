package com.renviro.pepito;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renviro.pepito.database.Address;
import com.renviro.pepito.database.DatabaseFactory;
import com.renviro.pepito.database.RecipientDatabase;
import com.renviro.pepito.recipients.Recipient;

import java.util.LinkedList;
import java.util.List;

/**
 * The contacts hidden from the conversation list, by name or number. Opened behind the PIN.
 */
public class HiddenContactsActivity extends PassphraseRequiredActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean ready) {
        setTitle(R.string.HiddenContactsActivity_title);

        List<String> contacts = new LinkedList<>();
        for (Address address : DatabaseFactory.getRecipientDatabase(this)
                .getAddressesWithState(RecipientDatabase.ContactState.HIDDEN)) {
            contacts.add(Recipient.from(this, address, false).toShortString());
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, contacts));
        setContentView(list);
    }
}
