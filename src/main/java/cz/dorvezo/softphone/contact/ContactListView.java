/*
 * Wraps a ContactAdapter in a ListView and forwards each tap, as the tapped contact with
 * ClickType.Click, to the listener set last. With no listener set, taps do nothing. Query changes
 * and reloads pass straight to the adapter.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The contact list, filtered by a query.
 */
public class ContactListView extends ListView {

    private final ContactAdapter mAdapter;
    private ContactAdapter.OnContactClicked mOnContactClicked;

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new ContactAdapter(context);
        setAdapter(mAdapter);
        setOnItemClickListener((parent, view, position, id) -> {
            if (mOnContactClicked != null) {
                // position indexes the adapter's filtered list, so the contact is looked up there.
                mOnContactClicked.onContactClicked(mAdapter.getItem(position), ContactAdapter.ClickType.Click);
            }
        });
    }

    public void updateQueryString(String query) {
        mAdapter.setQuery(query);
    }

    public void setOnContactClicked(ContactAdapter.OnContactClicked listener) {
        mOnContactClicked = listener;
    }

    /**
     * Reads the contacts again, keeping the query.
     */
    public void reload() {
        mAdapter.reload();
    }
}
