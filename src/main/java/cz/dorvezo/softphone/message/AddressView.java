/*
 * A recipient picker bar with three views: an input inside a bubble row, a contact list filtered
 * by the typed text, and a collapsed one-line text summary. Text becomes a recipient when a ", "
 * is typed, when the input loses focus, or when a contact is picked. Each recipient is kept three
 * ways at one shared position: a canonical address in mListCanonical, a label in
 * mListHumanReadable, and a bubble in mAddressLayout one child after the input. Adding an address
 * that is already present removes it instead. Delete on an empty input first marks the last
 * bubble, then focuses it, then removes it, with mDelCount tracking the step.
 */
package cz.dorvezo.softphone.message;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.PhoneNumberAdapter;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.softphone.widget.TopBar;
import cz.dorvezo.util.Units;

import java.util.ArrayList;
import java.util.List;

public class AddressView extends RelativeLayout implements ContactAdapter.OnContactClicked {

	/**
	 * Used both to split typed text into recipients and to detect that one has just been finished
	 * while typing.
	 */
	public static final String RECIPIENT_SEPARATE_SHOW = ", ";
	private Activity mActivity;

	/**
	 * Canonical addresses from ResolvedPeerAddress, used for duplicate checks and returned to
	 * callers; index i matches mListHumanReadable index i and bubble child i + 1.
	 */
	private List<String> mListCanonical;
	private List<String> mListHumanReadable;

	private TopBar.OnBackClickListener mOnBackClickListener;
	private OnAddressListener mOnAddressListener;

	private ImageButton mBackButton;
	private FloatActionButton mDeleteButton;
	private AddressEditText mAddressInput;
	private AddressLayout mAddressLayout;
	private ContactListView mContactList;
	private TextView mRecipientsView;
	private View mAddressView;

	private InputMethodManager mInputMethodManager;

	private int mColor;
    Permission mContactPermission = Permission.fromStrings(
            Manifest.permission.READ_CONTACTS);

	public AddressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.address_layout, this);
		// The hosting context must be a cz.dorvezo.app.Activity, or this cast throws.
		mActivity = (Activity) getContext();
		mListCanonical = new ArrayList<String>();
		mListHumanReadable = new ArrayList<String>();
		mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mAddressView = findViewById(R.id.address_layout);
		mBackButton = findViewById(R.id.back_btn);
		mDeleteButton = findViewById(R.id.delete_btn);
		mAddressInput = findViewById(R.id.address_input);
		mAddressLayout = findViewById(R.id.addressbar);
		mContactList = findViewById(R.id.contactListView);
		mRecipientsView = findViewById(R.id.address_text);
		mColor = AndroidUtil.getColor(R.color.address_bubble_bg);
		Drawable drawable;
		int rippleColor = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);
		mBackButton.setButtonBackground(Color.TRANSPARENT);
		mBackButton.setBackgroundRippleColor(rippleColor, ValueAnimator.RESTART);
		drawable = DrawableUtil.getRtlDrawable(AndroidUtil.getDrawable(R.drawable.ic_arrow_back_24dp));
		mBackButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mBackButton.setIconDrawable(drawable);
		mDeleteButton.setBackgroundRippleColor(rippleColor, ValueAnimator.RESTART);
		drawable = AndroidUtil.getDrawable(R.drawable.ic_close_24dp);
		mDeleteButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mDeleteButton.setIconDrawable(drawable);
		mBackButton.setOnClickListener(mBackClickListener);
		mDeleteButton.setOnClickListener(mDeleteKeyClickListener);
		Utils.setEditTextCursorColor(mAddressInput, AndroidUtil.getColor(R.color.address_hint_color));
		mRecipientsView.setOnClickListener(view -> showRecipientsInBubble());
		mAddressInput.setOnFocusChangeListener((view, hasFocus) -> {
			if (!hasFocus) {
				final String address = getInputAddress();
				if (!TextUtils.isEmpty(address)) {
					// Everything left in the input is split on ", ", and each piece becomes its
					// own recipient, so "123, 456" yields two bubbles.
					final String[] numbers = address.split(RECIPIENT_SEPARATE_SHOW);
					for (String number : numbers) {
						addNumberToListRecipients(number);
					}
					mAddressInput.setText("");
				}
			} else {
				// Posted so the keyboard is requested after the focus change has completed.
				mAddressInput.post(() -> mInputMethodManager.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT));
			}
		});
		mAddressInput.requestFocus();
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mAddressInput.setOnSoftKeyListener(event -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				handleDelKey();
			}
		});
		mAddressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The last separator is used, so on "123, " the index is 3 and "123" becomes one
				// recipient. Clearing the input fires this watcher again with empty text, which
				// has no separator, so the contact filter is reset to "".
				final int index = s.toString().lastIndexOf(RECIPIENT_SEPARATE_SHOW);
				if (index == -1) {
					mContactList.updateQueryString(s.toString());
				} else {
					String number = s.toString().substring(0, index);
					if (!TextUtils.isEmpty(number)) {
						addNumberToListRecipients(number);
					}
					mAddressInput.setText("");
				}
			}
		});
		mContactList.setOnContactClicked(this);
	}

	public void setOnAddressListener(OnAddressListener listener) {
		mOnAddressListener = listener;
	}

	/**
	 * The back click is forwarded only when a listener was set; otherwise it does nothing.
	 */
	View.OnClickListener mBackClickListener = v -> {
		if (mOnBackClickListener != null) {
			mOnBackClickListener.onBackClicked();
		}
	};

	/**
	 * Counts Delete presses on an empty input: 0 means none yet, 1 means the last bubble is
	 * marked, and 2 or more means it has been focused. Every bubble removal resets it to 0.
	 */
	private int mDelCount;

	/**
	 * The on-screen delete button shares handleDelKey with the soft keyboard. With text in the
	 * input, or no bubbles, handleDelKey returns false and a synthetic Delete down and up pair is
	 * sent so the EditText deletes one character as it would for a real key. On the second press
	 * handleDelKey raises mDelCount from 1 to 2, and the last bubble is removed in the same click.
	 */
	View.OnClickListener mDeleteKeyClickListener = v -> {
		boolean result = handleDelKey();
		if (!result) {
			mAddressInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
			mAddressInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
		} else {
			if (mDelCount > 1) {
				final View view = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
				final String number = (String)view.getTag();
				// The bubble's child index minus one is its position in the two recipient lists.
				int index = mAddressLayout.indexOfChild(view) - 1;
				removeChild(index, number);
				mDelCount = 0;
			}
		}
	};

	/**
	 * Builds one recipient bubble: a rounded background, a contact photo when contactId is not
	 * null or a generated drawable otherwise, and the label. The tag holds the canonical number,
	 * which the delete button reads back.
	 */
	private View createRecipientsBubble(ContactId contactId, String address, final String number, int identifier) {
		final View view = mActivity.getLayoutInflater().inflate(R.layout.address_bubble, null);
		final TextView bubbleAddress = view.findViewById(R.id.name_view);
		final ImageView photoView = view.findViewById(R.id.photo_view);
		view.setBackground(DrawableUtil.getRoundRect(mColor, Units.dp(15f)));

		Bitmap photo = null;

		if (contactId != null) {
			photo = DrawableUtil.getContactPhoto(contactId);
		}

		Drawable drawable = ContactDrawable.getContactDrawable(photo, mActivity.getResources(), contactId, address, identifier);

		photoView.setImageDrawable(drawable);
		bubbleAddress.setText(address);
		view.setTag(number);
		// Every Delete key-down reaching a bubble is consumed, but the bubble is removed only when
		// it has focus. Its index is looked up at key time, so it stays correct after earlier
		// bubbles are removed.
		view.setOnKeyListener((bubble, keycode, event) -> {
			boolean result = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_DEL) {
				if (bubble.isFocused()) {
					int index = mAddressLayout.indexOfChild(bubble) - 1;
					removeChild(index, number);
					mDelCount = 0;
				}
				result = true;
			}
			return result;
		});
		view.setClickable(true);
		return view;
	}

	/**
	 * Input is trimmed and passed through Utils.stripNumber. When that leaves nothing, no
	 * recipient is added. The label is the StreamParty displayName when it is non-empty, and
	 * otherwise the raw text. The canonical address from ResolvedPeerAddress is what gets stored
	 * and compared, so two spellings that resolve to the same address count as duplicates.
	 */
	public void addNumberToListRecipients(String text) {
		String testNumber = text.trim();
		testNumber = Utils.stripNumber(testNumber, testNumber);
		if (!TextUtils.isEmpty(testNumber)) {
			final StreamParty party = new StreamParty();
			party.currentTransportUri = text;
			party.match(null);
			String contactName = text;
			if (!TextUtils.isEmpty(party.displayName)) {
				contactName = party.displayName;
			}
			final ResolvedPeerAddress streamUri = new ResolvedPeerAddress(testNumber);
			// The resolved address is closed in finally, so it is released on every path,
			// including the early return for a duplicate.
			try {
				testNumber = streamUri.get();
				// Adding a recipient that is already present removes it instead
				if (mListCanonical.contains(testNumber)) {
					// Finds the first matching position so that removeChild drops the same entry
					// from both lists and the bubble at position + 1.
					int index = -1;
					for (int i = 0; i < mListCanonical.size(); i++) {
						if (mListCanonical.get(i).equals(testNumber)) {
							index = i;
							break;
						}
					}
					removeChild(index, testNumber);
					return;
				}
				if (TextUtils.isEmpty(contactName)) {
					contactName = streamUri.getHumanReadable();
				}
				mAddressLayout.addView(createRecipientsBubble(party.contactId, contactName, testNumber, party.hashCode()));

				// Child 0 is the input, so a count above 1 means at least one bubble exists and
				// the hint can be hidden.
				if (mAddressLayout.getChildCount() > 1) {
					mAddressInput.setHint("");
				}

				mListCanonical.add(testNumber);
				mListHumanReadable.add(contactName);

				// Notified after every successful add, but not when a duplicate removes a
				// recipient.
				if (mOnAddressListener != null) {
					mOnAddressListener.onAddressClicked();
				}
			} finally {
				if (streamUri != null) {
					streamUri.close();
				}
			}
		}

	}

	private void showRecipientsInBubble() {
		mAddressLayout.setVisibility(VISIBLE);
		mAddressInput.requestFocus();
		mRecipientsView.setVisibility(GONE);
		mContactList.setVisibility(VISIBLE);
	}

	/**
	 * Collapses the picker into a text line listing the recipient labels, or shows the "to" hint
	 * when there are none.
	 */
	public void showRecipientsInText() {
		mAddressLayout.setVisibility(GONE);
		final String recipients = getRecipients();
		mRecipientsView.setHint(TextUtils.isEmpty(recipients) ? mActivity.getString(R.string.lbl_to) : recipients);
		mRecipientsView.setVisibility(VISIBLE);
		mContactList.setVisibility(GONE);
	}

	private String getInputAddress() {
		return mAddressInput.getText().toString().trim();
	}

	public void onDestroy() {

	}

	public void setAddressViewBackgroundColor(@ColorInt int color) {
		mAddressView.setBackgroundColor(color);
	}

	// Child 0 of the address layout is the input, so bubble views are offset by one
	private void removeChild(int index, String number) {
		mListCanonical.remove(index);
		mListHumanReadable.remove(index);
		mAddressLayout.removeView(mAddressLayout.getChildAt(index + 1));
		if (mAddressLayout.getChildCount() == 1) {
			mAddressInput.setHint(mActivity.getString(R.string.lbl_to));
		}
	}

	/**
	 * Returns false, without touching mDelCount, when the input has text or there are no bubbles.
	 * Otherwise the first press tints the last bubble with the delete colour, and the next press,
	 * or any press while it is focused, moves focus to it. Further Delete presses then reach the
	 * bubble's own key listener.
	 */
	private boolean handleDelKey() {
		boolean result = true;
		final View v = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
		if (TextUtils.isEmpty(getInputAddress()) && mAddressLayout.getChildCount() > 1) {
			if (mDelCount == 1 || v.hasFocus()) {
				v.requestFocus();
			} else {
				v.setBackground(DrawableUtil.getRoundRect(AndroidUtil.getColor(R.color.address_bubble_del_bg),
						Units.dp(15f)));
			}
			mDelCount++;
		} else {
			result = false;
		}
		return result;
	}

	private String getRecipients() {
		// Joins the labels with ", " and trims the trailing separator, so ["Ann", "Bob"] gives
		// "Ann, Bob" and an empty list gives "".
		StringBuilder ret = new StringBuilder();
		for (String s : mListHumanReadable) {
			ret.append(s).append(", ");
		}
		if (ret.length() > 2) {
			ret.delete(ret.length() - 2, ret.length());
		}
		return ret.toString();
	}

	public interface OnAddressListener {
		void onAddressClicked();
	}

	public void setOnBackClickListener(TopBar.OnBackClickListener listener) {
		mOnBackClickListener = listener;
	}

	/**
	 * Returns the internal list itself, not a copy, so later adds and removals show up in the
	 * caller's reference.
	 */
	public List<String> getRecipientsList() {
		return mListCanonical;
	}

	/**
	 * Replaces the recipients. Their bubbles and display names are rebuilt too, because removeChild
	 * indexes all three together.
	 */
	public void setRecipientsList(List<String> list) {
		// A copy is taken first because the argument may be the live list from getRecipientsList,
		// which the loop below empties.
		final List<String> numbers = new ArrayList<>(list);
		while (!mListCanonical.isEmpty()) {
			removeChild(0, mListCanonical.get(0));
		}
		for (String number : numbers) {
			addNumberToListRecipients(number);
		}
	}

	public void setNextFocusDown(int id) {
		mAddressInput.setNextFocusDownId(id);
	}

	@Override
	public void onContactClicked(@NonNull Contact selectedContact, @NonNull ContactAdapter.ClickType clickType) {
		// Contacts with no phones are ignored. With several phones the user picks one in a dialog.
		// With exactly one, it is added directly and the input is cleared and refocused.
		if (selectedContact != null && selectedContact.getPhones() != null && selectedContact.getPhones().size() != 0) {
			if (selectedContact.getPhones().size() > 1) {
				displayContactListDialog(selectedContact);
			} else {
				addNumberToListRecipients(selectedContact.getPhones().get(0).uri);
				mAddressInput.setText("");
				mAddressInput.requestFocus();
			}
		}
	}

	/**
	 * Shows the contact's name above its phone list. A tap adds that phone's uri as a recipient,
	 * clears and refocuses the input, and closes the dialog.
	 */
	private void displayContactListDialog(@NonNull Contact selectedContact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View convertView = inflater.inflate(R.layout.contact_select, null);
		builder.setView(convertView);

		ListView listView = convertView.findViewById(R.id.phone_list);
		TextView contactName = convertView.findViewById(R.id.contact_name);
		contactName.setText(selectedContact.getDisplayName());

		PhoneNumberAdapter phoneNumberAdapter = new PhoneNumberAdapter(mActivity, selectedContact);
		listView.setAdapter(phoneNumberAdapter);

		AlertDialog dialog = builder.create();
		listView.setOnItemClickListener((adapter, view, position, l) -> {
			addNumberToListRecipients(selectedContact.getPhones().get(position).uri);
			mAddressInput.setText("");
			mAddressInput.requestFocus();
			dialog.dismiss();
		});

		dialog.show();
	}
}
