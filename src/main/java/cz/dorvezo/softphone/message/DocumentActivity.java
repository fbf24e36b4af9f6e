/*
 * Queries the media store for files that are not media, newest first, and lists each one with an
 * extension badge, a display name and a readable size. One cursor backs both the adapter and the
 * click handler, so a click reads the row at the tapped position. The size is read from the file
 * on disk in whole kilobytes, then divided by 1024 until it is under 1024, and the number of
 * divisions picks the unit.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;

import java.io.File;

/**
 * Lists non-media documents. A tap stores the file in MediaUtils.SELECTED_ITEMS and returns
 * RESULT_OK.
 */
public class DocumentActivity extends MediaBaseActivity {

	private String mTitle;

	/**
	 * Unit indices for getSizeString. A value's position in SIZES equals the number of times a
	 * size was divided by DIVIDER.
	 */
	public static final int SIZE_IN_KB = 0;
	public static final int SIZE_IN_MB = 1;
	public static final int SIZE_IN_GB = 2;
	public static final int SIZE_IN_TB = 3;
	public static final int DIVIDER = 1024;

	public static final int[] SIZES = { SIZE_IN_KB, SIZE_IN_MB, SIZE_IN_GB, SIZE_IN_TB };

	public static final String EXTRA_FILE_PATH = "_file_path";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_screen);
		setToolbarTitle(getString(R.string.lbl_documents));
		final ListView listView = findViewById(R.id.document_list);
		// mTitle is stored from the intent, but the toolbar title is always the documents label.
		mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		// Non-media files, excluding image, audio, video and ogg types
		final Cursor cursor = getMediaCursor(FILE_PROJECTION,
				"media_type=0 AND mime_type IS NOT NULL AND mime_type NOT LIKE ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ?",
				new String[] { "image%", "audio%", "video%", "application/ogg" }, "datetaken DESC");
		final DocumentAdapter adapter = new DocumentAdapter(this, cursor);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((adapterView, view, position, id) -> onItemClicked(view, cursor, position));
	}

	private void onItemClicked(View view, Cursor cursor, int position) {
		cursor.moveToPosition(position);
		// Projection positions used here: 0 is the row id, 1 the media type, 2 the file path, 3
		// the display name, and 4 the mime type.
		final String filePath = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[2]));
		final String mimeType = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[4]));

		final long imageId = cursor.getLong(cursor.getColumnIndex(FILE_PROJECTION[0]));
		final int mediaType = cursor.getInt(cursor.getColumnIndex(FILE_PROJECTION[1]));
		// Tapping an id that is already selected only deselects it and keeps the screen open. A
		// new id is stored and ends the activity with RESULT_OK.
		if (MediaUtils.SELECTED_ITEMS.containsKey(imageId)) {
			MediaUtils.SELECTED_ITEMS.remove(imageId);
		} else {
			MediaUtils.SELECTED_ITEMS.put(imageId, new GalleryItem("", filePath, imageId, mediaType, mimeType));
			setResult(RESULT_OK);
			finish();
		}
	}

	private void sendFileAndFinish(String filePath) {
		final Intent intent = new Intent();
		intent.putExtra(EXTRA_FILE_PATH, filePath);
		setResult(RESULT_OK, intent);
		finish();
	}

	class DocumentAdapter extends CursorAdapter {
		public DocumentAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final DocumentAdapter.ViewHolder viewHolder = new DocumentAdapter.ViewHolder();
			View view = getLayoutInflater().inflate(R.layout.document_item, null);

			// The holder keeps the looked-up child views so bindView can reuse them for recycled
			// rows without searching again.
			viewHolder.mView = view.findViewById(R.id.ext_container);
			viewHolder.mExtView = view.findViewById(R.id.ext_view);
			viewHolder.mNameView = view.findViewById(R.id.name_view);
			viewHolder.mSizeView = view.findViewById(R.id.size_view);

			final Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_insert_file);

			// The file icon is tinted grey and used as the background of the extension badge.
			DrawableCompat.setTint(drawable, Color.GRAY);

			viewHolder.mView.setBackground(drawable);

			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final DocumentAdapter.ViewHolder viewHolder = (DocumentAdapter.ViewHolder) view.getTag();
			final String pathName = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[2]));

			final String extension = MediaUtils.getFileExtension(pathName);
			String displayName = cursor.getString(cursor.getColumnIndex(FILE_PROJECTION[3]));

			if (!TextUtils.isEmpty(extension)) {
				// The extension is appended to the display name when it is non-empty. The badge
				// drops the extension's first character and shows the rest upper-cased.
				displayName += extension;
			}

			viewHolder.mExtView.setText(Utils.toUpperCase(extension.length() > 0 ? extension.substring(1) : extension));
			viewHolder.mNameView.setText(displayName);

			final File file = new File(pathName);
			// Integer division truncates, so a file under 1024 bytes shows as 0 KB. For example,
			// 2,500,000 bytes becomes 2441 KB.
			final long fileKbSize = file.length() / DIVIDER;

			viewHolder.mSizeView.setText(getFileSize(fileKbSize, 0));
		}

		class ViewHolder {
			View mView;
			TextView mExtView;
			TextView mNameView;
			TextView mSizeView;
		}
	}

	private String getFileSize(float size, int degree) {
		// Divides by 1024 and raises the unit index until the value is below 1024. 2441 KB becomes
		// 2.38 at index 1, so it shows in MB. Indices past SIZES are clamped to 3, so very large
		// sizes stay in TB.
		return size < DIVIDER ? getSizeString(size, degree >= SIZES.length ? SIZES.length - 1 : degree) : getFileSize(size / DIVIDER, ++degree);
	}

	private String getSizeString(float size, int degree) {
		switch (degree) {
			case SIZE_IN_KB:
				return AndroidUtil.getString(R.string.size_in_kb, size);
			case SIZE_IN_MB:
				return AndroidUtil.getString(R.string.size_in_mb, size);
			case SIZE_IN_GB:
				return AndroidUtil.getString(R.string.size_in_gb, size);
			default:
				return AndroidUtil.getString(R.string.size_in_tb, size);
		}
	}
}
