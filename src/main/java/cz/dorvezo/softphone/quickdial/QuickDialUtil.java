/*
 * Keeps a shared static list of quick-dial entries, loaded lazily from an XML file in the app's
 * private storage, and stores photos as private files named by a prefix plus photo id. Edits go
 * through saveItem, deleteQuickDial or onQuickdialPositionChanged, which end in onChanged: it
 * rewrites the whole XML file, rebuilds the number-to-item map and calls the registered listeners.
 * Small photos are kept in a soft LRU cache of 16 bitmaps, which is cleared when the application
 * flushes its caches. Entries that have a busy lamp account are subscribed for dialog events when
 * they are loaded or saved, and unsubscribed when they are replaced or deleted. migrate runs
 * one-time rewrites of the stored data, each gated by its own private settings key.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallHandler;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.util.SoftLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickDialUtil
{
	private static final Log LOG = new Log(QuickDialUtil.class);

	private static final String XML_FILE = "QuickDial.xml";
	private static final String PHOTO_PREFIX = "QuickDial.";

	/**
	 * save writes these names as child elements, and loadFromXml reads the child element first and
	 * falls back to an attribute of the same name; MAX_ID names both the element and its
	 * attribute.
	 */
	private static final String ITEMS = "items";
	private static final String ITEM = "item";
	private static final String ROW = "row";
	private static final String COL = "col";
	private static final String PAGE = "page";
	private static final String MAX_ID = "max_id";
	private static final String LABEL = "label";
	private static final String COLOR = "color";
	private static final String NUMBER = "number";
	private static final String PHOTOID = "photoid";
	private static final String ID = "id";
	private static final String NAME ="name";

	// A field to enable subscription to Busy Lamp Field for specified account
	private static final String BUSY_LAMP_ACCOUNT = "bl_account";

	/**
	 * Returns the shared list itself and does not trigger a load, so it is null until something
	 * calls load.
	 */
	public static List<QuickDialItem> getItems() {
		return sItems;
	}

	/**
	 * One grid entry: id, name, label, callee address, optional photo id, optional busy lamp
	 * account, and row/column/page position; instances come from newQuickDial or loadFromXml,
	 * because the constructor is private.
	 */
	public static class QuickDialItem
	{
		/**
		 * EXTRA_ID points at an existing item; when EXTRA_NEW_ITEM is present and the id is
		 * unknown, getFromIntent builds a new item at the position given by the three NEW_ITEM
		 * position extras.
		 */
		public static final String EXTRA_ID = "id";
		public static final String EXTRA_NEW_ITEM = "new_item";
		public static final String EXTRA_NEW_ITEM_ROW = "new_item_row";
		public static final String EXTRA_NEW_ITEM_COL = "new_item_col";
		public static final String EXTRA_NEW_ITEM_PAGE = "new_item_page";
		private int mId = 0;
		@NonNull
		private String mName = "";
		@NonNull
		private String mLabel = "";
		@Nullable
		private String mPhotoId = null;
		@NonNull
		private PeerAddress mCallee = new PeerAddress();
		@Nullable
		private String mBusyLampFieldAccount;
		/**
		 * Built from the callee on the first getStreamParty call and reused after that; setCallee
		 * leaves it unchanged.
		 */
		@Nullable
		private StreamParty mStreamParty;

		/**
		 * Position defaults to 0 and changes only through setPosition, which getFromIntent,
		 * loadFromXml and onQuickdialPositionChanged call.
		 */
		private int mRow;
		private int mCol;
		private int mPage;

		public int getId()
		{
			return mId;
		}

		private QuickDialItem(int id)
		{
			mId = id;
		}

		@NonNull
		public String getName()
		{
			return mName;
		}

		public void setName(@NonNull String name)
		{
			// The annotation is only advisory, so null is rejected here; loadFromXml relies on
			// this, throwing when an item has neither a name element nor a name attribute.
			if (name == null)
				throw new NullPointerException("name");
			mName = name;
		}

		@NonNull
		public String getLabel()
		{
			return mLabel;
		}

		public void setLabel(@NonNull String label)
		{
			if (label == null)
				throw new NullPointerException("label");
			mLabel = label;
		}

		@NonNull
		public PeerAddress getCallee()
		{
			return mCallee;
		}

		public void setCallee(@NonNull PeerAddress callee)
		{
			if (callee == null)
				throw new NullPointerException("callee");
			mCallee = callee;
		}

		@Nullable
		public String getPhotoId()
		{
			return mPhotoId;
		}

		public void setPhotoId(@Nullable String photoId)
		{
			mPhotoId = photoId;
		}

		public void setStreamParty(@Nullable StreamParty streamParty)
		{
			mStreamParty = streamParty;
		}

		@Nullable
		public String getBusyLampFieldAccount()
		{
			return mBusyLampFieldAccount;
		}

		public void setBusyLampFieldAccount(@Nullable String busyLampFieldAccount)
		{
			mBusyLampFieldAccount = busyLampFieldAccount;
		}

		public int getRow()
		{
			return mRow;
		}

		public int getCol()
		{
			return mCol;
		}

		public int getPage()
		{
			return mPage;
		}

		public boolean isValid()
		{
			// saveItem adds a new item to the list only when this holds, so entries without a name
			// or callee never reach the file.
			return !TextUtils.isEmpty(mName)
					&& !mCallee.isEmpty();
		}

		public void putToIntent(Intent intent)
		{
			// Only the id travels; the receiver resolves it with getFromIntent, which finds it
			// only if the item is already in the list.
			intent.putExtra(EXTRA_ID, mId);
		}

		@NonNull
		public static QuickDialItem newQuickDial()
		{
			// The id is sMaxId + 1 but is not reserved until saveItem adds the item, so two calls
			// made before saving return the same id.
			return new QuickDialItem(newQuickDialId());
		}

		/** Copies label, name, callee and photo from this QuickDial to a new QuickDial. */
		public QuickDialItem copyAsNew()
		{
			// Position, busy lamp account and stream party are not carried over, and the callee
			// object is shared by reference rather than rebuilt.
			QuickDialItem ret = newQuickDial();
			ret.mLabel = mLabel;
			ret.mName = mName;
			ret.mCallee = mCallee;
			ret.mPhotoId = mPhotoId;
			return ret;
		}

		@Nullable
		public static QuickDialItem getFromIntent(Intent i)
		{
			// -1 when the extra is missing; if no item has that id, the presence of EXTRA_NEW_ITEM
			// decides between a new item and null.
			int id = i.getIntExtra(EXTRA_ID, -1);
			QuickDialItem ret = queryById(id);
			if (ret == null)
			{
				if (i.hasExtra(EXTRA_NEW_ITEM))
				{
					// The new item is not added to the list here; saveItem does that.
					ret = newQuickDial();
					int row = i.getIntExtra(EXTRA_NEW_ITEM_ROW, 0);
					int col = i.getIntExtra(EXTRA_NEW_ITEM_COL, 0);
					int page = i.getIntExtra(EXTRA_NEW_ITEM_PAGE, 0);
					ret.setPosition(row, col, page);
				}
				else
				{
					ret = null;
				}
			}
			return ret;
		}

		private void setPosition(int row, int col, int page)
		{
			mRow = row;
			mCol = col;
			mPage = page;
		}

		public ContactDrawable getDrawable()
		{
			// The photo comes through the small-photo cache, and the text details come from the
			// stream party's display name and hash code.
			ContactDrawable ret = new ContactDrawable(AndroidUtil.getResources());

			// If there is a stored photo, put it in ContactDrawable.
			Bitmap photo = loadSmallPhoto(AndroidUtil.getContext(), getPhotoId());
			if (photo != null)
			{
				ret.setContactBitmap(photo);
			}

			StreamParty streamParty = getStreamParty();
			ret.setIsCircular(true);
			ret.setContactDetails(null, streamParty.displayName, streamParty.hashCode());
			ret.setFromQuickDial(true);
			return ret;
		}

		public StreamParty getStreamParty()
		{
			// Match runs against the current default account on every call that sees a transport
			// URI, so it follows changes of the default account.
			if (mStreamParty == null)
				mStreamParty = new StreamParty(mCallee.get());
			if (!TextUtils.isEmpty(mStreamParty.currentTransportUri))
			{
				mStreamParty.match(Instance.Registration.getDefaultAccountId());
			}

			return mStreamParty;
		}

		public boolean isBusyLampFieldEnabled()
		{
			return mBusyLampFieldAccount != null;
		}
	}

	/**
	 * Highest id seen so far, and -1 before any load with a file. save writes it as max_id and
	 * deletes never lower it, so ids are not reused: with items 1 to 3, deleting 3 stores max_id
	 * 3, and after a reload the next id is 4.
	 */
	private static int sMaxId = -1;

	/**
	 * Null until load; most accessors load lazily, but getItems, saveItem, deleteQuickDial and
	 * save use it directly and need an earlier load.
	 */
	private static List<QuickDialItem> sItems;

	private static List<QuickDialChangeListener> sListeners = null;

	interface QuickDialChangeListener
	{
		void onQuickDialChanged();
	}

	/**
	 * Keyed by the callee string; when two items share a number, the later one in the list wins.
	 * It is built on the first query and rebuilt by each onChanged.
	 */
	private static Map<String, QuickDialItem> sContactMatchMap = null;

	private static final int NUM_BITMAPS_TO_KEEP = 16;

	private static SoftLruCache<String, Bitmap> sBitmapCache = null;
	private static Application.OnFlushCache sBitmapCacheFlushListener = null;

	private static SoftLruCache<String, Bitmap> getBitmapCache()
	{
		// Creates the cache once and registers a single flush listener that empties it; later
		// calls reuse both.
		if (sBitmapCache != null)
		{
			return sBitmapCache;
		}
		else
		{
			sBitmapCache = new SoftLruCache<>(NUM_BITMAPS_TO_KEEP);
			sBitmapCacheFlushListener = () -> sBitmapCache.clear(false);
			Application.onFlushCache.add(sBitmapCacheFlushListener);
			return sBitmapCache;
		}
	}

	private static final String KEY_M20170502 = "m20170502";
	private static final String HIVE_MIGRATION_QUICKDIAL = "migrations_quickDials";

	public static String getPhotoFileName(String photoId)
	{
		// Photo id "7" maps to the private file "QuickDial.7".
		return PHOTO_PREFIX + photoId;
	}

	public static FileInputStream getPhotoFileInputStream(Context context, String photoId)
	{
		FileInputStream fis = null;
		try
		{
			// A missing file yields null instead of an exception, so callers must handle a null
			// stream.
			fis = context.openFileInput(getPhotoFileName(photoId));
		}
		catch (FileNotFoundException e)
		{
			// everything OK
		}
		return fis;
	}

	public static FileOutputStream getPhotoFileOutputStream(Context context, String photoId)
	{
		FileOutputStream fos = null;
		try
		{
			fos = context.openFileOutput(getPhotoFileName(photoId), Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e)
		{
			// everything OK
		}
		return fos;
	}

	@Nullable
	public static Bitmap loadLargePhoto(@NonNull Context context, @Nullable String photoId)
	{
		// Constrained to the screen width and never cached, unlike the small photo.
		return photoId == null
				? null
				: loadConstrainedBitmap(context, photoId, AndroidUtil.getScreenWidth());
	}

	@Nullable
	public static Bitmap loadSmallPhoto(@NonNull Context context, @Nullable String photoId)
	{
		Bitmap ret;
		if (photoId == null)
		{
			ret = null;
		}
		else
		{
			// The cache is keyed by photo id; a failed load is not cached, so it is retried on
			// each call.
			ret = getBitmapCache().get(photoId);
			if (ret == null)
			{
				final Bitmap bm = loadConstrainedBitmap(context, photoId, getIconSize());
				if (bm != null)
				{
					getBitmapCache().put(photoId, bm);
				}
				ret = bm;
			}
		}
		return ret;
	}

	@Nullable
	public static Bitmap loadConstrainedBitmap(Context context, String photoId, int maxLength)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Two streams are opened because the first decode pass reads only the size and consumes
		// its stream.
		o.inJustDecodeBounds = true;
		// Both streams are closed once read.
		try (FileInputStream bounds = getPhotoFileInputStream(context, photoId);
			 FileInputStream pixels = getPhotoFileInputStream(context, photoId))
		{
			BitmapFactory.decodeStream(bounds, null, o);

			// The factor is the longer side divided by maxLength, using integer division: 1000x500
			// with maxLength 300 gives 3, while an image already smaller than maxLength gives 0,
			// which the decoder treats as 1.
			o.inSampleSize = o.outWidth > o.outHeight ? o.outWidth / maxLength : o.outHeight / maxLength;
			o.inJustDecodeBounds = false;
			return BitmapFactory.decodeStream(pixels, null, o);
		}
		catch (IOException e)
		{
			// A photo file that fails to close gives no photo.
			return null;
		}
	}

	public static void savePhoto(@NonNull Context context, @NonNull Bitmap bmp, @NonNull String photoId)
	{
		// The cached copy is evicted first, so the next loadSmallPhoto reads the new file.
		getBitmapCache().remove(photoId);
		try
		{
			FileOutputStream fos = getPhotoFileOutputStream(context, photoId);
			if (fos == null)
			{
				LOG.error("Failed to save photo for contact %s, output stream null", photoId);
			}
			else
			{
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
		}
		catch (IOException e)
		{
			LOG.error("Failed to save photo for contact %s: %s", photoId, e);
		}
	}

	public static void removePhoto(Context context, String photoId)
	{
		// Evicts the cached bitmap as well as deleting the file, so a later save under the same id
		// is not shadowed.
		getBitmapCache().remove(photoId);
		File photoFile = new File(context.getFilesDir(), getPhotoFileName(photoId));
		if (photoFile.exists())
		{
			photoFile.delete();
		}
	}

	// ----------------------------------------- managing -----------------------------------------

	public static File getFile(Context context)
	{
		return new File(context.getFilesDir().getAbsolutePath(), XML_FILE);
	}

	public static void deleteQuickDial(@NonNull QuickDialItem itemToRemove, boolean notify)
	{
		// Unsubscribing comes first while the item still holds its account and callee; with notify
		// false, the file, the map and the listeners are left stale until a later onChanged.
		unsubscribe(itemToRemove);
		sItems.remove(itemToRemove);
		removePhoto(AndroidUtil.getContext(), itemToRemove.getPhotoId());
		if (notify)
		{
			onChanged();
		}
	}

	public static void onQuickdialPositionChanged(QuickDialItem item, int row, int col, int page, boolean notify)
	{
		// Passing notify false lets a caller move several items and then call onChanged once.
		item.setPosition(row, col, page);
		if (notify)
		{
			onChanged();
		}
	}

	public static void onChanged()
	{
		// Order matters: the file is rewritten, the map is rebuilt from the current list, and only
		// then are listeners called, synchronously on this thread.
		save(AndroidUtil.getContext());
		loadContactMap();
		if (sListeners == null)
			return;
		for (QuickDialChangeListener listener : sListeners)
		{
			listener.onQuickDialChanged();
		}
	}

	private static void save(Context context)
	{
		// Layout: an items root holding one max_id element that carries a max_id attribute, then
		// one item element per entry with an id attribute and child values; bl_account is written
		// only when set.
		Xml xml = new Xml(ITEMS);

		Xml maxId = xml.createChild(MAX_ID);
		maxId.setAttribute(MAX_ID, String.valueOf(sMaxId));

		for (int i = 0; i < sItems.size(); ++i)
		{
			QuickDialItem item = sItems.get(i);

			Xml xmlItem = xml.createChild(ITEM);
			xmlItem.setAttribute(ID, String.valueOf(item.getId()));
			xmlItem.replaceChild(NAME, item.getName());
			xmlItem.replaceChild(LABEL, item.getLabel());
			xmlItem.replaceChild(NUMBER, item.getCallee().get());
			xmlItem.replaceChild(PHOTOID, item.getPhotoId());

			xmlItem.replaceChild(ROW, String.valueOf(item.getRow()));
			xmlItem.replaceChild(COL, String.valueOf(item.getCol()));
			xmlItem.replaceChild(PAGE, String.valueOf(item.getPage()));

			if (item.getBusyLampFieldAccount() != null)
				xmlItem.replaceChild(BUSY_LAMP_ACCOUNT, item.getBusyLampFieldAccount());

			xml.setChild(xmlItem);
		}

		xml.save(QuickDialUtil.getFile(context));
		xml.close();
	}

	public static int getItemCount()
	{
		if (sItems == null)
			load(AndroidUtil.getContext());
		return sItems.size();
	}

	public static QuickDialItem getItem(int i)
	{
		if (sItems == null)
			load(AndroidUtil.getContext());
		return sItems.get(i);
	}

	public static int getItemPos(QuickDialItem item)
	{
		if (sItems == null)
			load(AndroidUtil.getContext());
		return sItems.indexOf(item);
	}

	public static void loadFromXml(@NonNull Xml xml, @NonNull Context context)
	{
		// sMaxId restarts at 0 and is raised by the max_id record and by every item id, whichever
		// is larger.
		sMaxId = 0;
		if (sItems == null)
		{
			sItems = new ArrayList<>();
		}
		else
		{
			// Busy lamp subscriptions of the items being replaced are dropped before the list is
			// cleared.
			for (QuickDialItem item :  sItems)
			{
				String accountId;
				if ((accountId = item.getBusyLampFieldAccount()) != null)
					Instance.Registration.unsubscribeForDialogEvents(accountId, item.getCallee().get());
			}

			sItems.clear();
		}
		for (Xml xmlItem :  xml.getChildren())
		{
			if (MAX_ID.equals(xmlItem.getName()))
			{
				String maxId = xmlItem.getAttribute(MAX_ID);
				if (maxId != null)
				{
					int id = Integer.parseInt(maxId);
					if (id > sMaxId)
						sMaxId = id;
				}
				continue; //	skip rest of actions for max id
			}

			String itemId = xmlItem.getAttribute("id");
			// An item without an id attribute makes parseInt throw, which aborts the load with the
			// list partly filled.
			int id = Integer.parseInt(itemId);

			QuickDialItem item = new QuickDialItem(id);
			sMaxId = Math.max(id, sMaxId);

			String label = xmlItem.getChildValue(LABEL);
			if (label == null)
				label = xmlItem.getAttribute(LABEL);
			item.setLabel(label);

			String name =  xmlItem.getChildValue(NAME);
			if (name == null)
				name = xmlItem.getAttribute(NAME);
			item.setName(name);

			String color =  xmlItem.getChildValue(COLOR);
			if (color == null)
				color = xmlItem.getAttribute(COLOR);

			String photoId =  xmlItem.getChildValue(PHOTOID);
			if (photoId == null)
				photoId = xmlItem.getAttribute(PHOTOID);
			item.setPhotoId(photoId);

			String number = xmlItem.getChildValue(NUMBER);
			if (number == null)
				number = xmlItem.getAttribute(NUMBER);

			item.setCallee(new PeerAddress(number));

			String row = xmlItem.getChildValue(ROW);
			if (row == null)
				row = xmlItem.getAttribute(ROW);

			String col =  xmlItem.getChildValue(COL);
			if (col == null)
				col = xmlItem.getAttribute(COL);

			String page =  xmlItem.getChildValue(PAGE);
			if (page == null)
				page = xmlItem.getAttribute(PAGE);

			// Missing position values become 0, so such items land at row 0, column 0 of page 0.
			if (row == null)
			{
				row = "0"; // if is null its old type qd
			}
			if (col == null)
			{
				col = "0"; // if is null its old type qd
			}
			if (page == null)
			{
				page = "0"; // if is null its old type qd
			}
			item.setPosition(Integer.parseInt(row), Integer.parseInt(col), Integer.parseInt(page));

			String busyLampAccountId = xmlItem.getChildValue(BUSY_LAMP_ACCOUNT);
			if (busyLampAccountId == null)
				busyLampAccountId = xmlItem.getAttribute(BUSY_LAMP_ACCOUNT);
			item.setBusyLampFieldAccount(busyLampAccountId);

			sItems.add(item);
		}

		// Subscribing happens only after every item has parsed, so a parse failure leaves no new
		// subscriptions.
		for (QuickDialItem item :  sItems)
		{
			String accountId;
			if ((accountId = item.getBusyLampFieldAccount()) != null)
				Instance.Registration.subscribeForDialogEvents(accountId, item.getCallee().get());
		}
	}

	public static Xml getStorage(Context context)
	{
		Xml xml = null;
		try
		{
			File storageFile = QuickDialUtil.getFile(context);
			// Any failure while loading is logged and turns into null, which load treats as an
			// empty list.
			xml = Xml.load(storageFile);
		}
		catch (Exception e)
		{
			LOG.error(e);
		}
		return xml;
	}

	public static void load(Context context)
	{
		// The list is replaced before loadFromXml runs, so its unsubscribe pass sees an empty
		// list; without a file, sMaxId keeps its earlier value.
		sItems = new ArrayList<>();
		Xml xml = getStorage(context);
		if (xml  != null)
		{
			loadFromXml(xml, context);
		}
	}

	private static void loadContactMap()
	{
		if (sItems == null)
		{
			load(AndroidUtil.getContext());
		}

		sContactMatchMap = new HashMap<>();
		for (int i = 0; i < sItems.size(); ++i)
		{
			QuickDialItem item  = sItems.get(i);
			// Exact string match on the callee's text, so numbers written in different formats do
			// not match.
			sContactMatchMap.put(item.getCallee().get(), item);
		}
	}

	public static QuickDialItem queryByNumber(String number)
	{
		if (sContactMatchMap == null)
		{
			loadContactMap();
		}
		return sContactMatchMap.get(number);
	}

	public static QuickDialItem queryByCallee(PeerAddress callee)
	{
		return queryByNumber(callee.get());
	}

	@Nullable
	public static QuickDialItem queryById(int id)
	{
		if (sItems == null)
			load(AndroidUtil.getContext());

		// Linear scan of the list; returns null for an unknown id, including the -1 that
		// getFromIntent uses for a missing extra.
		for (QuickDialItem item : sItems)
		{
			if (item.getId() == id)
				return item;
		}
		return null;
	}

	static public void reset()
	{
		Context context = AndroidUtil.getContext();
		if (sItems == null)
		{
			load(context);
		}

		// Deletes the photos and the XML file but leaves the in-memory list, sMaxId and the map
		// untouched.
		for (QuickDialItem item : sItems)
		{
			removePhoto(context, item.getPhotoId());
		}

		getFile(context).delete();
	}

	public static List<DialAction> getDialActionsForQuickDial(QuickDialItem quickDial)
	{
		List<DialAction> list = new ArrayList<>();

		CallHandler callHandler = GuiContext.instance().getCallHandler();

		String defaultAccount = Instance.Registration.getDefaultAccountId();

		RemoteUser remoteUser = quickDial.getStreamParty().toRemoteUser();

		// An item with no transport URI, or a missing default account, gives an empty list.
		if (remoteUser.getTransportUri() == null)
		{
			LOG.fail("QD item without number?");
			return list;
		}

		// True only when smart contacts are enabled and the transport URI is found among them.
		boolean isAvailableForIpCalls = Instance.Contacts.Smart.isEnabled() && (null != Instance.Contacts.Smart.find(remoteUser.getTransportUri()));

		if (defaultAccount != null)
		{
			CallActionSheetConfig cfg = callHandler.callActionSheetConfig(defaultAccount, remoteUser, false, isAvailableForIpCalls);
			for (CallActionSheetConfigEntry action : cfg.mEntries)
			{
				list.add(action.mAction);
			}
		}
		return list;
	}

	public static void registerListener(QuickDialChangeListener listener)
	{
		if (sListeners == null)
		{
			sListeners = new ArrayList<>();
		}
		sListeners.add(listener);
	}

	public static void unregisterListener(QuickDialChangeListener listener)
	{
		if (sListeners != null)
		{
			sListeners.remove(listener);
		}
	}

	public static int newQuickDialId()
	{
		if (sItems == null)
			load(AndroidUtil.getContext());
		return sMaxId + 1;
	}

	public static void saveItem(@NonNull QuickDialItem quickDial)
	{
		// An item already in the list is saved again, and a new invalid item is not added, but
		// both still get subscribed and written out.
		if (!sItems.contains(quickDial) && quickDial.isValid())
		{
			sItems.add(quickDial);
			if (quickDial.getId() > sMaxId)
				sMaxId = quickDial.getId();
		}

		subscribe(quickDial);

		onChanged();
	}

	public static void unsubscribe(@NonNull QuickDialItem quickDial)
	{
		if (quickDial.isBusyLampFieldEnabled())
			Instance.Registration.unsubscribeForDialogEvents(quickDial.getBusyLampFieldAccount(), quickDial.getCallee().get());
	}

	public static void subscribe(@NonNull QuickDialItem quickDial)
	{
		if (quickDial.isBusyLampFieldEnabled())
			Instance.Registration.subscribeForDialogEvents(quickDial.getBusyLampFieldAccount(), quickDial.getCallee().get());
	}

	public static void migrate(Context context)
	{
		try
		{
			{
				// Each migration step runs only while its key is empty, and sets the key only
				// after it finishes, so a step that throws is retried on the next call.
				String version = Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502);
				if (TextUtils.isEmpty(version))
				{
					File quickDialFile = QuickDialUtil.getFile(context);
					Xml xml = Xml.load(quickDialFile);
					if (xml != null)
					{
						for (Xml xmlItem : xml.getChildren())
						{
							// Copies each item's id attribute into a photoid child, so photo files
							// named by item id stay linked.
							xmlItem.replaceChild(PHOTOID, xmlItem.getAttribute(QuickDialUtil.ID));
						}
						xml.save(QuickDialUtil.getFile(context));
						xml.close();
					}
					Instance.Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502, "1"); //value doesn't matter
				}
			}
			{
				final String KEY_M20180105 = "m20180105";

				String v20180105 = Instance.Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180105);
				if (TextUtils.isEmpty(v20180105))
				{
					// Delete all photo files that are not referenced by any quick dial item
					ArrayList<String> whitelist = new ArrayList<>();
					// The XML file name also starts with the photo prefix, so it must be listed
					// here to survive the deletion below.
					whitelist.add(XML_FILE);
					// getItemCount loads the list if needed before the photo ids are collected.
					for (int i = 0; i < getItemCount(); ++i)
					{
						final String photoId = QuickDialUtil.getItem(i).getPhotoId();
						if (!TextUtils.isEmpty(photoId))
							whitelist.add(getPhotoFileName(photoId));
					}
					final File[] files = context.getFilesDir().listFiles((dir, name) -> name.startsWith(PHOTO_PREFIX) && !whitelist.contains(name));
					for (File file : files)
					{
						file.delete();
					}
					Instance.Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180105, "1"); //value doesn't matter
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static int getIconSize() {
		// The dimension in pixels is truncated to an int.
		return (int) AndroidUtil.getResources().getDimension(R.dimen.dimen_stream_icon);
	}
}
