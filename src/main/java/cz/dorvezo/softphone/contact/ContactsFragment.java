/*
 * Shows the contact list and a contact card in one layout and switches between them by visibility:
 * a tap fills and shows the card, and back hides it again. On creation it asks the SDK to sync the
 * address book when that source is provisioned. After each edit of the search field the list's
 * query is updated, and onContactsChanged reloads the list while keeping the query.
 */
package cz.dorvezo.softphone.contact;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;

/**
 * The contacts tab: the address book's contacts with a search field; a tap shows the contact in a
 * card, whose rows dial, text, mail or open the URL. Back closes the card.
 */
public class ContactsFragment extends HomeFragment implements Listeners.OnContactsChanged, ContactAdapter.OnContactClicked {

    private ContactListView mListView;
    private View mListLayout;
    private View mCardLayout;
    private TextView mCardName;
    private ViewGroup mCardContainer;

    /**
     * Whether the provisioned contact sources include the device's address book.
     */
    public static boolean isAddressBookEnabled() {
        return Instance.preferences.contactSources.get().contains("address_book");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sync starts before any view exists; the list reads whatever contacts the SDK holds
        // when the list is built.
        if (isAddressBookEnabled()) {
            Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        mListLayout = view.findViewById(R.id.contact_list_layout);
        mCardLayout = view.findViewById(R.id.contact_card_layout);
        mCardName = view.findViewById(R.id.contact_name);
        mCardContainer = view.findViewById(R.id.contact_card_container);
        mListView = view.findViewById(R.id.contactListView);
        // The empty view shows whenever the filtered list has no rows, for example when the query
        // matches nothing.
        mListView.setEmptyView(view.findViewById(R.id.contacts_empty));
        mListView.setOnContactClicked(this);
        EditText search = view.findViewById(R.id.contacts_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged sees the whole finished text, and each edit reloads the
                // contacts through setQuery before filtering.
                mListView.updateQueryString(s.toString());
            }
        });
        return view;
    }

    @Override
    public void onContactClicked(@NonNull Contact contact, @NonNull ContactAdapter.ClickType type) {
        // A new card is built on each tap, so the previous one is removed first.
        mCardContainer.removeAllViews();
        mCardName.setText(contact.getDisplayName());
        ContactCardView card = new ContactCardView(getContext());
        int color = AndroidUtil.getColor(R.color.contact_card_color);
        card.initialize(contact, color, false);
        card.initialize(contact, color, true);
        mCardContainer.addView(card);
        mListLayout.setVisibility(View.GONE);
        mCardLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // mCardLayout is null before onCreateView, and then back falls through to the parent's
        // handling.
        if (mCardLayout != null && mCardLayout.getVisibility() == View.VISIBLE) {
            mCardLayout.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
            // Returning true consumes the back press, so the tab stays open with the list showing.
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onContactsChanged(@NonNull ContactSource source) {
        // Changes can arrive before onCreateView has set the list; in that case the reload is
        // skipped.
        if (mListView != null) {
            mListView.reload();
        }
    }

    @Override
    protected int getSoftInputMode() {
        // The window resizes for the keyboard, so the list shrinks instead of being covered.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }
}
