/*
 * Tests the contacts tab of HomeActivity over a device address book served by a content provider
 * registered under the contacts authority. setUp clears history, marks the wizard done, grants the
 * permissions, registers the provider, starts HomeActivity and moves its pager to the contacts
 * tab, and tearDown takes the activity through pause, stop and destroy. The tests check the list
 * and its search filter, the contact card and a dial by tapping a number row, and how a Contact is
 * built from intent extras.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.History;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.GuiContactSource;

/** The contacts tab over the device address book: list, search, the contact card and its dial rows. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private ActivityController<HomeActivity> mHome;
    private View mRoot;
    /**
     * The list on the contacts tab; mRoot is its grandparent, which also holds the search field
     * and the contact card.
     */
    private ContactListView mList;

    /** The address book: Alice with a number, a mail and a web page; Bob with a number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns the same four rows whatever the URI or selection, and each row's
            // five values fill the caller's projection in order; MatrixCursor.addRow rejects a row
            // whose length differs from the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"1", "Alice", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "123", "mobile"});
            cursor.addRow(new Object[]{"1", "Alice", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "a@example.org", null});
            cursor.addRow(new Object[]{"1", "Alice", CommonDataKinds.Website.CONTENT_ITEM_TYPE, "example.org", null});
            cursor.addRow(new Object[]{"2", "Bob", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "456", "work"});
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods do nothing, because the
         * tests only read.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // History is cleared so that the tap test's fetch finds only the single call it makes.
        History.clear();
        SoftphoneGuiContext.instance().wizardDone.set(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // Registered before the activity is built so the tab's first load already reads these
        // rows.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        mHome.get().<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(Tab.CONTACTS.ordinal());
        // Idling lets the pager create the contacts fragment and fill the list before the fields
        // below are looked up.
        idle();
        mList = mHome.get().findViewById(R.id.contactListView);
        mRoot = (View) mList.getParent().getParent();
    }

    @After
    public void tearDown() {
        mHome.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabListsAddressBookAndSearchFilters() {
        assertTrue(ContactsFragment.isAddressBookEnabled());
        // Four rows group into two contacts, with Alice listed first.
        assertEquals(2, mList.getCount());
        assertEquals("Alice", ((Contact) mList.getItemAtPosition(0)).getDisplayName());

        ((EditText) mRoot.findViewById(R.id.contacts_search)).setText("45");
        assertEquals(1, mList.getCount());
        assertEquals("Bob", ((Contact) mList.getItemAtPosition(0)).getDisplayName());
    }

    @Test
    public void tapShowsCardWhoseNumberRowDials() {
        mList.performItemClick(null, 0, 0);
        idle();
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.contact_card_layout).getVisibility());
        // The card container holds one child, whose first child is the group of detail rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) mRoot.findViewById(R.id.contact_card_container)).getChildAt(0)).getChildAt(0);
        // Number, mail, web header, web address.
        assertEquals(4, rows.getChildCount());
        assertEquals("123", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_phone)).getText().toString());
        // The first row has no type divider and the second one does.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.type_divider).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.type_divider).getVisibility());

        View row = rows.getChildAt(0);
        View label = row.findViewById(R.id.call_layout);
        // The label's left and right are in the row's coordinates and the row's top and bottom are
        // in the group's, so the point hits the label only while the row starts at x 0 of the
        // group.
        float x = (label.getLeft() + label.getRight()) / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Waiting past the double-tap timeout lets a single-tap handler that waits for a second
        // tap fire, which places the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        Event[] calls = Instance.Events.fetch(new EventQuery()).events;
        assertEquals(1, calls.length);
        // The one history event is the call to Alice's number.
        assertEquals("123", calls[0].getRemoteUser(0).getTransportUri());

        // Back closes the card and shows the list again instead of leaving the activity.
        mHome.get().onBackPressed();
        assertEquals(View.VISIBLE, mList.getVisibility());
        assertFalse(mHome.get().isFinishing());
    }

    @Test
    public void contactFromExtrasIsRealOrFake() {
        Bundle extras = new Bundle();
        // An address-book id resolves through the provider to Bob's real contact and number.
        extras.putParcelable(Contact.INTENT_EXTRA_CONTACT, new ContactId(ContactSource.ADDRESS_BOOK, "2"));
        Contact bob = Contact.from(extras);
        assertFalse(bob.isFake());
        assertEquals("456", bob.getFirstPhone().uri);

        extras = new Bundle();
        // A name and a URI with no id give a fake contact whose first phone is that URI; an empty
        // bundle gives null.
        extras.putString(Contact.INTENT_EXTRA_DISPLAY_NAME, "Carol");
        extras.putString(Contact.INTENT_EXTRA_URI, "789");
        Contact carol = Contact.from(extras);
        assertTrue(carol.isFake());
        assertEquals("789", carol.getFirstPhone().uri);
        assertNull(Contact.from(new Bundle()));

        assertEquals(GuiContactSource.SMART_CONTACT, GuiContactSource.from("smart_contacts"));
        assertEquals("Smart contacts", GuiContactSource.SMART_CONTACT.getLabel());
    }
}
