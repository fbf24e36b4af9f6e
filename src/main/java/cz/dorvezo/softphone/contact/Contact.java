/*
 * Builds a contact either from a dictionary of contact data or as a placeholder from just a name
 * and an optional uri, wrapping most text fields for bidirectional display in the default display
 * locale. Entries under "contactEntries" are sorted by type into phone (tel and sip), email and
 * URL lists. The static from methods read an Intent or Bundle: a parcelable contact id is looked
 * up in the contacts store, otherwise a display-name extra yields a placeholder. create does the
 * same from arguments and falls back to a placeholder when the lookup fails. A placeholder has no
 * contact id, which isFake reports.
 */
package cz.dorvezo.softphone.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.text.BidiFormatter;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Json.Array;
import cz.dorvezo.ali.Json.Dict;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Instance.Contacts;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds a single contact.
 */
public class Contact
{

	private static final Log LOG = new Log(Contact.class);

	@Nullable
	private ContactId mContactId;

	@NonNull
	private String mFirstSortChar;

	@NonNull
	private String mDisplayName;

	@Nullable
	private String mCompany;

	@Nullable
	private String mJobTitle;

	@Nullable
	private String mDepartment;

	@Nullable
	private File mPhotoPath;

	@Nullable
	private File mLargePhotoPath;

	@Nullable
	private String mBirthday;

	@Nullable
	private String mAddress;

	@Nullable
	private String mNotes;

	/**
	 * Filled by parseEntries, or with one entry by the placeholder constructor; the getters hand
	 * out these same lists, so a caller that changes them changes this contact.
	 */
	private final ArrayList<Entry> mPhones = new ArrayList<>();
	private final ArrayList<Entry> mSipAddresses = new ArrayList<>();
	private final ArrayList<Entry> mEmails = new ArrayList<>();
	private final ArrayList<Entry> mUrls = new ArrayList<>();

	/**
	 * Bundle extra keys read by from(Bundle): the contact key holds a parcelable ContactId, the
	 * other two hold strings.
	 */
	public static final String INTENT_EXTRA_CONTACT = "contact";
	public static final String INTENT_EXTRA_URI = "uri";
	public static final String INTENT_EXTRA_DISPLAY_NAME = "displayName";

	/**
	 * Key of the data dictionary read by the constructor into mFirstSortChar.
	 */
	public static final String SORT_KEY = "sortKey";
	public static final String SECTION_NAME = "sectionName";


	/**
	 * @return the contact id or {@code null} in case of a dummy contact.
	 */
	@Nullable
	public ContactId getContactId() {
		return mContactId;
	}

	@NonNull
	public String getFirstSortChar() {
		return mFirstSortChar;
	}

	@NonNull
	public String getDisplayName() {
		return mDisplayName;
	}

	@Nullable
	public String getCompany() {
		return mCompany;
	}

	@Nullable
	public String getJobTitle() {
		return mJobTitle;
	}

	@Nullable
	public String getDepartment() {
		return mDepartment;
	}

	@Nullable
	public File getPhotoPath() {
		return mPhotoPath;
	}

	@Nullable
	public File getLargePhotoPath() {
		return mLargePhotoPath;
	}

	@Nullable
	public String getBirthday() {
		return mBirthday;
	}

	@Nullable
	public String getAddress() {
		return mAddress;
	}

	@Nullable
	public String getNotes() {
		return mNotes;
	}

	public Contact(@NonNull Dict data)
	{
		// An empty-string default keeps the display name non-null even when the dictionary has no
		// "displayName".
		mDisplayName = getLocaleText(Types.asString(data.get("displayName"), ""));
		mCompany = getLocaleText(Types.asString(data.get("company")));
		mJobTitle = getLocaleText(Types.asString(data.get("jobTitle")));
		mDepartment = getLocaleText(Types.asString(data.get("department")));

		// The sort key is kept as given, without the bidi wrapping applied to the other fields.
		mFirstSortChar = Types.asString(data.get(SORT_KEY), "");

		mBirthday = getLocaleText(Types.asString(data.get("birthday")));
		mAddress = getLocaleText(getAddress(data));
		mNotes = getLocaleText(Types.asString(data.get("notes")));

		// With no valid id the failure is logged, both photo paths stay null and the entries are
		// still parsed.
		mContactId = ContactId.from(data);
		if (mContactId == null) {
			LOG.fail("Trying to create a Contact with invalid contact id?");
		}
		else {
			String avatar = Types.asString(data.get("avatar"));
			if (!TextUtils.isEmpty(avatar)) {
				mPhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, avatar);
			}

			// Without its own large avatar the large photo reuses the small photo path, which may
			// itself be null.
			avatar = Types.asString(data.get("largeAvatar"));
			if (!TextUtils.isEmpty(avatar)) {
				mLargePhotoPath = Instance.Contacts.getAvatarPath(mContactId.source, avatar);
			}
			else {
				mLargePhotoPath = mPhotoPath;
			}
		}

		parseEntries(data);
	}

	/**
	 * Placeholder: no contact id, so isFake is true, and its only phone entry is genericUri, or
	 * the name itself when genericUri is null; only that entry is bidi-wrapped, not the name.
	 */
	private Contact(@NonNull String contactName, @Nullable String genericUri) {
		mDisplayName = contactName;
		mFirstSortChar = "";
		String uri = getLocaleText(genericUri != null ? genericUri : contactName);
		mPhones.add(new Entry(uri));
	}

	private Contact(@NonNull String contactName) {
		this(contactName, null);
	}

	/**
	 * Wraps the text with direction marks chosen by the ANYRTL_LTR heuristic: right-to-left if it
	 * contains any right-to-left characters, left-to-right otherwise; the locale is read again on
	 * every call.
	 */
	private String getLocaleText(String text) {
		BidiFormatter bidiFormatter = BidiFormatter.getInstance(LocaleUtil.getDefaultDisplayLocale());
		return bidiFormatter.unicodeWrap(text, TextDirectionHeuristicsCompat.ANYRTL_LTR);
	}

	/**
	 * Items that are not dictionaries or lack a uri or type are skipped, and types other than tel,
	 * sip, email and url (compared case-insensitively) are dropped.
	 */
	private void parseEntries(@NonNull Dict dict) {
		Array entries = Types.asArray(dict.get("contactEntries"));
		if (entries != null) {
			for (Json json : entries) {
				Dict item = json.asDict();
				if (item != null) {
					String uri = getLocaleText(Types.asString(item.get("uri")));
					String type = Types.asString(item.get("type"));

					if (uri != null && type != null) {
						// cUri falls back to the raw "uri" when "curi" is absent; both are wrapped
						// separately from the displayed uri.
						String cUri = getLocaleText(Types.asString(item.get("curi"), Types.asString(item.get("uri"))));
						String label = getLocaleText(Types.asString(item.get("label")));
						Entry entry = new Entry(uri, cUri, label);
						if (type.equalsIgnoreCase("tel") || type.equalsIgnoreCase("sip")) {
							mPhones.add(entry);
						} else if (type.equalsIgnoreCase("email")) {
							mEmails.add(entry);
						} else if (type.equalsIgnoreCase("url")) {
							mUrls.add(entry);
						}
					}
				}
			}
		}
	}

	public ArrayList<Entry> getPhones() {
		return mPhones;
	}

	public ArrayList<Entry> getSipAddresses() {
		return mSipAddresses;
	}

	public ArrayList<Entry> getEmails() {
		return mEmails;
	}

	public ArrayList<Entry> getUrls() {
		return mUrls;
	}

	/**
	 * Joins street, city, state and country with newlines, skipping missing parts; null when all
	 * four are missing. Example: street "Main 1", city and state missing, country "CZ" gives
	 * elements 2 and the result "Main 1\nCZ".
	 */
	@Nullable
	private String getAddress(@NonNull Dict data) {
		String[] list = {
			Types.asString(data.get("street")),
			Types.asString(data.get("city")),
			Types.asString(data.get("state")),
			Types.asString(data.get("country"))};

		int elements = 0;
		for (String item : list) {
			elements += item == null ? 0 : 1;
		}
		if (elements == 0) {
			return null;
		}

		StringBuilder ret = new StringBuilder();
		for (String item : list) {
			if (item == null) {
				continue;
			}
			ret.append(item);
			// elements counts the non-null parts still to write, so a newline goes only between
			// parts and never after the last one.
			if (--elements > 0) {
				ret.append("\n");
			}
		}
		return ret.toString();
	}
	/**
	 * Extracts a {@link Contact} object from the supplied {@link Intent}.
	 *
	 * @param intent the intent to extract a {@link Contact} from.
	 * @return a {@link Contact} object.
	 */
	@Nullable
	public static Contact from(@NonNull Intent intent) {
		// getExtras may return null, in which case from(Bundle) logs an error and returns null.
		return from(intent.getExtras());
	}

	/**
	 * Extracts a {@link Contact} object from the supplied {@link Bundle}.
	 *
	 * @param bundle the bundle to extract a {@link Contact} from.
	 * @return a {@link Contact} object.
	 */
	@Nullable
	public static Contact from(@Nullable Bundle bundle)
	{
		Contact contact;

		if (bundle == null) {
			LOG.error("Bundle is null");
			contact = null;
		}
		else {
			// A contact id in the extras takes priority; the name and uri extras are read only
			// when it is absent.
			ContactId id = bundle.getParcelable(INTENT_EXTRA_CONTACT);
			if (id == null) {
				String contactName = bundle.getString(INTENT_EXTRA_DISPLAY_NAME);
				if (contactName == null) {
					LOG.error("Missing display name");
					contact = null;
				}
				else {
					String genericUri = bundle.getString(INTENT_EXTRA_URI);
					contact = new Contact(contactName, genericUri);
				}
			}
			else {
				// Unlike create, an id that the store does not know yields null rather than a
				// placeholder.
				Dict dict = Contacts.get(id);
				if (dict == null) {
					LOG.error("Contact [%s] not found", id);
					contact = null;
				}
				else {
					contact = new Contact(dict);
				}
			}
		}
		return contact;
	}

	/**
	 * Creates a contact for the given data. If the contact is found in the local contact list,
	 * it will be constructed from that data (otherwise a generic contact will be created which will hold
	 * only supplied fields).
	 *
	 * @param id the contact id.
	 * @param contactName the display name of the contact (used if contact id is not found)
	 * @param genericUri generic uri to be used only if {@code id} is {@code null}.
	 * @return a contact (may represent a real contact or be generic in case {@code id} is not found).
	 */
	public static Contact create(
		@Nullable ContactId id,
		@NonNull String contactName, @Nullable String genericUri)
	{
		Contact contact;

		if (id == null) {
			// Both branches build the same placeholder, since the one-argument constructor passes
			// a null uri; with a null uri the phone entry is the name itself.
			contact = (genericUri == null) ? new Contact(contactName) : new Contact(contactName, genericUri);
		} else {
	        Dict dict = Contacts.get(id);
			// When the id is not found, genericUri is dropped and the placeholder is built from
			// the name alone.
			contact = (dict == null) ? new Contact(contactName) : new Contact(dict);
		}

		return contact;
	}

	public boolean isFake() {
        return mContactId == null;
    }

	@Nullable
	public Entry getFirstPhone() {
		// First phone entry in parse order, or null when there are none.
		return mPhones.size() > 0 ? mPhones.get(0) : null;
	}

	@Override
	public int hashCode() {
		Entry entry = getFirstPhone();
		// Contacts hash by their first phone uri, or by display name when they have no phones.
		return entry == null ? getDisplayName().hashCode() : entry.uri.hashCode();
	}

	/**
	 * One address of a contact: uri is the text shown, cUri comes from "curi" when present, and
	 * label is optional; the shorter constructors reuse uri as cUri.
	 */
	public static class Entry {
		@NonNull
		public String uri;

		@NonNull
		public String cUri;

		@Nullable
		public String label;

		/**
		 * Copies the three field references into a new entry; ContactCardView.ContactEntry builds
		 * on this.
		 */
		public Entry(@NonNull Entry entry) {
			this(entry.uri, entry.cUri, entry.label);
		}

		public Entry(@NonNull String uri) {
			this(uri, uri, null);
		}

		public Entry(@NonNull String uri, @Nullable String label) {
			this(uri, uri, label);
		}

		public Entry(@NonNull String uri, @NonNull String cUri, @Nullable String label) {
			this.uri = uri;
			this.cUri = cUri;
			this.label = label;
		}
	}
}
