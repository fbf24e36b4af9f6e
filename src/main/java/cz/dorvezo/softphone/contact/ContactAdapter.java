/*
 * Lists the SDK's contacts filtered by a lower-cased query. reload rebuilds the list from
 * Instance.Contacts.list() at construction, on each setQuery and whenever it is called from
 * outside. It keeps only the contacts that matches accepts, then tells the list view to refresh.
 * getView fills the platform's two-line row with the name and the first number, or leaves the
 * second line empty when the contact has no number.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's contacts whose name or one of whose numbers contains the query, as name and first
 * number rows.
 */
public class ContactAdapter extends BaseAdapter {

    public enum ClickType {
        Click
    }

    public interface OnContactClicked {
        void onContactClicked(@NonNull Contact contact, @NonNull ClickType type);
    }

    private final LayoutInflater mInflater;
    private final List<Contact> mContacts = new ArrayList<>();
    private String mQuery = "";

    public ContactAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        reload();
    }

    public void setQuery(String query) {
        // Null becomes the empty query. Trimming and lower-casing with the root locale make the
        // name test case-insensitive; for example "  Ann " becomes "ann".
        mQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        reload();
    }

    public void reload() {
        // Rows are rebuilt from scratch, so a contact dropped by the SDK or by the new query
        // disappears.
        mContacts.clear();
        for (Json.Dict dict : Instance.Contacts.list()) {
            Contact contact = new Contact(dict);
            if (matches(contact)) {
                mContacts.add(contact);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The empty query is contained in every string, so it keeps every contact. Names are
     * lower-cased before the test, while numbers are tested as they stand.
     */
    private boolean matches(Contact contact) {
        if (contact.getDisplayName().toLowerCase(Locale.ROOT).contains(mQuery)) {
            return true;
        }
        for (Contact.Entry entry : contact.getPhones()) {
            if (entry.uri.contains(mQuery)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        Contact contact = getItem(position);
        Contact.Entry phone = contact.getFirstPhone();
        ((TextView) view.findViewById(android.R.id.text1)).setText(contact.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(phone == null ? null : phone.uri);
        return view;
    }
}
