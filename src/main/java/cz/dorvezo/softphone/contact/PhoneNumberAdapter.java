/*
 * Adapts one contact's numbers to the platform's two-line row, with the number on top and its
 * label below. Each call reads getPhones() again, so the count and the rows follow the contact's
 * list as it stands at that moment.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A contact's numbers, row i for getPhones().get(i): number and label.
 */
public class PhoneNumberAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final Contact mContact;

    public PhoneNumberAdapter(Context ctx, Contact contact) {
        mInflater = LayoutInflater.from(ctx);
        mContact = contact;
    }

    @Override
    public int getCount() {
        return mContact.getPhones().size();
    }

    @Override
    public Contact.Entry getItem(int position) {
        return mContact.getPhones().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The index serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both of its lines are rewritten, so no old text remains.
        View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).uri);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).label);
        return view;
    }
}
