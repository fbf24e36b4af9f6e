/*
 * Shows a contact's details as rows stacked in a vertical LinearLayout inside a card. initialize
 * builds either phone and email rows, or a web header with URL rows plus company, birthday,
 * address and notes rows. One touch listener on the container hit-tests each event's coordinates,
 * first to a row and then to a control within that row, and stores the touched view and entry in
 * fields that the gesture callbacks also use. Tap, double tap and long press each read a
 * configured dial action and dispatch it: a call or message for phones, a mail composer for
 * emails, a browser for URLs. initialize must run before touches arrive, since it creates the
 * gesture detector.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
* View that displays all information about a contact in a nice layout
*/
public class ContactCardView extends CardView {

    /**
     * A row entry tagged with its TYPE_ code; first marks the first row of its group, the only one
     * whose leading icon is visible.
     */
    public static class ContactEntry extends Contact.Entry  {
        public int type;
        public boolean first;

        public ContactEntry(@NonNull Contact.Entry entry, int type, boolean first) {
            super(entry);
            this.type = type;
            this.first = first;
        }
    }

    /**
     * Codes 1 to 3 tag entry rows that react to gestures; 4 to 7 choose the title and icon of the
     * plain information rows.
     */
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_URL = 3;
    public static final int TYPE_COMPANY = 4;
    public static final int TYPE_ADDRESS = 5;
    public static final int TYPE_BIRTHDAY = 6;
    public static final int TYPE_NOTES = 7;

    private static final int VIEW_TAG_TOUCHABLE = 1;
    private Contact mContactData;

    private LinearLayout mContainer;
    private int mColorCode;
    private LayoutInflater mInflater;


    /**
     * Set by findRowChild and cleared by resetTouchedView; shared between the touch listener and
     * the gesture callbacks.
     */
    private GestureDetector mGestureDetector;
    private View mTouchedView = null;
    private ContactEntry mTouchedEntry = null;

    public ContactCardView(Context context) {
        this(context, null);
    }

    /**
     * The container fills the card's width, wraps its height and stacks every row vertically.
     */
    public ContactCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new LinearLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mContainer.setLayoutParams(lp);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Views are appended to the container without removing existing ones; containsDetails selects
     * which of the two row sets is built.
     */
    public void initialize(Contact contact, int colorCode, boolean containsDetails) {

        mContactData = contact;
        mColorCode = colorCode;
        ArrayList<ContactEntry> entries = new ArrayList<>();
        if (!containsDetails) {
            for (Contact.Entry item : contact.getPhones()) {
                entries.add(new ContactEntry(item, TYPE_PHONE, false));
            }
            // Index of the first email row. Example: two phones and one email give firstMail 2, so
            // rows 0 and 2 are marked first.
            int firstMail = entries.size();
            for (Contact.Entry item : contact.getEmails()) {
                entries.add(new ContactEntry(item, TYPE_EMAIL, false));
            }
            // With no emails firstMail equals the size, and nothing is marked.
            if (firstMail != entries.size()) entries.get(firstMail).first = true;
            if (entries.size() > 0) entries.get(0).first = true;
        } else {
            for (Contact.Entry item : contact.getUrls()) {
                entries.add(new ContactEntry(item, TYPE_URL, false));
            }
            if (entries.size() > 0) {
                entries.get(0).first = true;
                // The web header is added only when there is at least one URL, and before the
                // information rows; the URL rows themselves are added later by the loop below.
                View header = mInflater.inflate(R.layout.contact_detail_web_header, this, false);
                TextView tv = header.findViewById(R.id.cd_header_text);
                tv.setTextColor(mColorCode);
                mContainer.addView(header);
            }
            List<String> companyInfo = new ArrayList<>();
            String company = mContactData.getCompany();
            String jobTitle = mContactData.getJobTitle();
            String department = mContactData.getDepartment();

            // The company is left out when it equals the display name, so a contact named after
            // its company does not repeat it.
            if (!TextUtils.isEmpty(company) && !TextUtils.equals(company, mContactData.getDisplayName()))
                companyInfo.add(company);
            if (!TextUtils.isEmpty(jobTitle)) companyInfo.add(jobTitle);
            if (!TextUtils.isEmpty(department)) companyInfo.add(department);

            if (!companyInfo.isEmpty()) {
                // Company, job title and department share one information row, one per line.
                String data = TextUtils.join("\n", companyInfo);
                mContainer.addView(generateMiscView(data, TYPE_COMPANY));
            }
            if (!TextUtils.isEmpty(mContactData.getBirthday())) {
                mContainer.addView(generateMiscView(mContactData.getBirthday(), TYPE_BIRTHDAY));
            }
            if (!TextUtils.isEmpty(mContactData.getAddress())) {
                mContainer.addView(generateMiscView(mContactData.getAddress(), TYPE_ADDRESS));
            }
            if (!TextUtils.isEmpty(mContactData.getNotes())) {
                mContainer.addView(generateMiscView(mContactData.getNotes(), TYPE_NOTES));
            }
        }

        for (int i = 0; i < entries.size(); i++) {
            ContactEntry entry = entries.get(i);
            // A divider appears only where the type changes from the previous row, such as between
            // the last phone and the first email; the first row never gets one.
            mContainer.addView(generateEntryView(entry, i > 0 && entries.get(i - 1).type != entry.type));
        }

        // Passes the event to the container itself, shows the pressed state on the control hit at
        // ACTION_DOWN and clears it on up, cancel or outside, then feeds the gesture detector.
        // Returning true keeps the rest of the gesture coming here.
        mContainer.setOnTouchListener(
                (View v, MotionEvent event) -> {

                    v.onTouchEvent(event);
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            resetTouchedView();
                            findTouchedView(event);
                            if (mTouchedView != null)
                                mTouchedView.setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            resetTouchedView();
                            break;
                        default:
                            break;
                    }
                    // The field is read when the event arrives, so it refers to the detector
                    // assigned at the end of initialize.
                    mGestureDetector.onTouchEvent(event);
                    return true;
                }
        );

        // Each gesture reads its dial action setting at the moment it fires, so a changed setting
        // applies without rebuilding the view.
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                String dialAction = SoftphoneGuiContext.instance().dialActionOnLongPress.get();
                performAction(e, dialAction);
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                String dialAction = SoftphoneGuiContext.instance().dialActionOnDoubleTap.get();
                performAction(e, dialAction);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                String dialAction = SoftphoneGuiContext.instance().dialActionOnTap.get();
                performAction(e, dialAction);
                return true;
            }
        };
        mGestureDetector = new GestureDetector(getContext(), listener);
        requestLayout();
    }

    /**
     * Fills an information row by type; the birthday icon is made invisible but still takes up
     * space, and an unknown type leaves the layout defaults.
     */
    private View generateMiscView(String data, int type) {
        View entryView = mInflater.inflate(R.layout.contact_misc_view, this, false);
        TextView label = entryView.findViewById(R.id.txt_label);
        label.setText(data);
        TextView title = entryView.findViewById(R.id.txt_title);
        ImageView image = entryView.findViewById(R.id.location_image);
        switch (type) {
            case TYPE_COMPANY:
                title.setText(AndroidUtil.getString(R.string.contact_company));
                image.setVisibility(View.VISIBLE);
                image.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_business_black_24px));
                DrawableUtil.setDrawableColor(image.getDrawable(), mColorCode);
                break;
            case TYPE_ADDRESS:
                title.setText(AndroidUtil.getString(R.string.contact_address));
                image.setVisibility(View.VISIBLE);
                image.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_room_black_24px));
                DrawableUtil.setDrawableColor(image.getDrawable(), mColorCode);
                break;
            case TYPE_BIRTHDAY:
                title.setText(AndroidUtil.getString(R.string.contact_birthday));
                image.setVisibility(View.INVISIBLE);
                break;
            case TYPE_NOTES:
                title.setText(AndroidUtil.getString(R.string.contact_notes));
                image.setVisibility(View.VISIBLE);
                image.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_note_black_24px));
                DrawableUtil.setDrawableColor(image.getDrawable(), mColorCode);
                break;
        }
        return entryView;
    }


    /**
     * The leading icon is INVISIBLE rather than GONE on rows that are not first, which keeps the
     * text of all rows aligned. The message icon shows only on phone rows, and only when messaging
     * is enabled.
     */
    private View generateEntryView(ContactEntry entry, boolean showDivider) {
        View entryView = mInflater.inflate(R.layout.contact_phone_row, this, false);
        ImageView callPhone = entryView.findViewById(R.id.call_phone);

        TextView phoneNumber = entryView.findViewById(R.id.txt_phone);
        TextView phoneLabel = entryView.findViewById(R.id.txt_label);

        ImageView messagePhone = entryView.findViewById(R.id.message_phone);
        if (showDivider) {
            entryView.findViewById(R.id.type_divider).setVisibility(VISIBLE);
        } else {
            entryView.findViewById(R.id.type_divider).setVisibility(GONE);
        }
        switch (entry.type) {
            case TYPE_EMAIL:
                phoneNumber.setText(entry.uri);
                phoneLabel.setText(entry.label);
                callPhone.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_email_black_24px));
                DrawableUtil.setDrawableColor(callPhone.getDrawable(), mColorCode);
                callPhone.setVisibility(entry.first ? View.VISIBLE : View.INVISIBLE);
                messagePhone.setVisibility(View.INVISIBLE);
                break;
            case TYPE_PHONE:
                phoneNumber.setText(entry.uri);
                phoneLabel.setText(entry.label);
                callPhone.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_call_black_24px));
                DrawableUtil.setDrawableColor(callPhone.getDrawable(), mColorCode);
                DrawableUtil.setDrawableColor(messagePhone.getDrawable(), mColorCode);
                callPhone.setVisibility(entry.first ? View.VISIBLE : View.INVISIBLE);
                messagePhone.setVisibility(MessageUtil.isEnabled() ? View.VISIBLE : View.GONE);
                // A number known to the smart contacts lookup, searched by cUri rather than by the
                // displayed uri, is drawn in the theme's smart-contact color.
                Json.Dict smart = Instance.Contacts.Smart.find(entry.cUri);
                phoneNumber.setTextColor(smart != null ?
                                Theme.getColorInt("@contact_smart") :
                                AndroidUtil.getColor(R.color.contact_text_color));
                break;
            case TYPE_URL:
                phoneNumber.setText(entry.uri);
                phoneLabel.setText(entry.label);
                messagePhone.setVisibility(View.INVISIBLE);
                callPhone.setImageDrawable(AndroidUtil.getDrawable(R.drawable.web));
                DrawableUtil.setDrawableColor(callPhone.getDrawable(), mColorCode);
                callPhone.setVisibility(entry.first ? View.VISIBLE : View.INVISIBLE);
                break;
        }
        // The tag lets findRowChild map a touched row back to its entry; rows without a
        // ContactEntry tag ignore gestures.
        entryView.setTag(entry);
        return entryView;
    }

    /**
     * Runs the hit test again with the gesture's own event, because ACTION_UP clears the touched
     * state before a confirmed single tap arrives. A phone row's message icon sends a message; any
     * other part of a phone row runs the dial action.
     */
    private void performAction(MotionEvent e, String dialActionString) {
        findTouchedView(e);
        if (null != mTouchedEntry) {
            switch (mTouchedEntry.type) {
                case TYPE_PHONE:
                    if (mTouchedView != null && mTouchedView.getId() == R.id.message_phone) {
                        sendMessage(mTouchedEntry);
                    } else {
                        performCallActionForNumber(dialActionString, mTouchedEntry);
                    }
                    break;
                case TYPE_EMAIL:
                    sendEmail(mTouchedEntry);
                    break;
                case TYPE_URL:
                    openUrl(mTouchedEntry);
                    break;
                default:
                    return;
            }
            resetTouchedView();
        }
    }


    private void resetTouchedView() {
        if (mTouchedView != null) {
            mTouchedView.setPressed(false);
            mTouchedView = null;
        }
        mTouchedEntry = null;
    }

    private void findTouchedView(MotionEvent event) {
        // The coordinates are relative to the container, which carries the listener, as are the
        // rows' top and bottom.
        int row = findChildRow((int) event.getY());
        findRowChild(row, (int) event.getX());
    }

    /**
     * Returns the index of the first row whose top is at or above y and whose bottom is below it,
     * or -1 when none matches.
     */
    private int findChildRow(int y) {
        if (null != mContainer) {
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                View v = mContainer.getChildAt(i);
                //check if motion event is inside this v
                if (y >= v.getTop() && y < v.getBottom()) return i;
            }
        }
        return -1;
    }

    /**
     * getChildAt returns null for an index out of range, so -1 finds nothing. The first control
     * whose left-right span contains x wins; when none does, the touched fields are left
     * unchanged.
     */
    private void findRowChild(int rowInd, int x){
        if (null != mContainer) {
            ViewGroup rowCont = (ViewGroup) mContainer.getChildAt(rowInd);
            if (rowCont != null && rowCont.getTag() != null && rowCont.getTag() instanceof ContactEntry) {
                ContactEntry entry = (ContactEntry) rowCont.getTag();
                LinearLayout row = rowCont.findViewById(R.id.controls_container);
                if (row != null) {
                    for (int i = 0; i < row.getChildCount(); i++) {
                        View v = row.getChildAt(i);
                        //check if motion event is inside this v
                        if (x >= v.getLeft() && x < v.getRight()) {
                            mTouchedView = v;
                            mTouchedEntry = entry;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The same dial action is stored under the "" and "gsm" keys, and the party is matched against
     * the default account before the action runs.
     */
    private void performCallActionForNumber(String dialActionString, ContactEntry entry) {
        StreamParty party = new StreamParty();
        DialAction dialAction = DialAction.fromString(dialActionString);
        DialActionSet das = new DialActionSet();
        das.put("", dialAction);
        das.put("gsm", dialAction);
        party.genericUri = entry.uri;
        party.currentTransportUri = entry.uri;
        party.displayName = mContactData.getDisplayName();
        party.contactId = mContactData.getContactId();
        party.contactLabel = entry.label;
        party.match(Instance.Registration.getDefaultAccountId());
        Utils.performCallAction(party, das, DA_SOURCE_TAG, null);
    }

    private static final String DA_SOURCE_TAG = "contact_detail";

    /**
     * Sends the message by running the Text dial action on the entry's uri.
     */
    private void sendMessage(@Nullable ContactEntry entry) {
        if (entry != null) {
            Utils.performCallAction(entry.uri, DialActionSet.dialActionSetForDialAction(DialAction.Text.toString()), DA_SOURCE_TAG, null);
        }
    }

    /**
     * Opens a composer for a mailto: URI with the address in EXTRA_EMAIL; if no activity can
     * handle it, nothing happens.
     */
    private void sendEmail(@Nullable ContactEntry entry) {
        if (entry != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{entry.uri});
            Context ctx = AndroidUtil.getContext();
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(intent);
            }
        }
    }


    public void openUrl(@Nullable ContactEntry entry) {
        if (entry != null) {
            String url = entry.uri;
            if (url.indexOf(':') < 0) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Context ctx = AndroidUtil.getContext();
            if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                ctx.startActivity(intent);
            }
        }
    }
}
