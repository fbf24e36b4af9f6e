/*
 * Shows a grid of image and video albums, one cell per group of the first projected column, newest
 * first. A tap opens GalleryAlbumActivity for that album, and a RESULT_OK from it is passed
 * straight back to this activity's caller, data included. Any other result drops the cached
 * preview for the album last opened and rebuilds the grid from a fresh query on the shared
 * mCursor.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;

import cz.dorvezo.gui.softphone.R;

public class GalleryActivity extends MediaBaseActivity {

	private GalleryAdapter mAdapter;

	private String mTitleName;
	private String mLastSelectedBucket;
	// Images and videos, grouped by the first projection column (the bucket)
	public static final String SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
			" OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
			") GROUP BY 1,(1";

	public static final String EXTRA_SEND_TO = "_send_to";
	public static final int REQUEST_CODE_GALLERY_ALBUM = 1001;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		mTitleName = getIntent().getStringExtra(EXTRA_SEND_TO);
		setToolbarTitle(getString(R.string.send_to, mTitleName));
		final GridView grid = findViewById(R.id.gallery);
		mCursor = getMediaCursor(GALLERY_PROJECTION, SELECTION, null, "datetaken DESC");

		mAdapter = new GalleryAdapter(this, mCursor);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener((adapterView, view, position, id) -> onItemClicked(mCursor, position));
	}

	private void onItemClicked(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		// The album name is kept so a later non-OK result knows which cached preview to drop.
		mLastSelectedBucket = cursor.getString(cursor.getColumnIndex(GALLERY_PROJECTION[0]));
		final Intent intent = new Intent(this, GalleryAlbumActivity.class);
		intent.putExtra("_album_name", mLastSelectedBucket);
		intent.putExtra(Intent.EXTRA_TITLE, mTitleName);
		startActivityForResult(intent, REQUEST_CODE_GALLERY_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_GALLERY_ALBUM && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		} else {
			// The old cursor is closed before a new one is opened, and changeCursor hands the new
			// one to the adapter.
			removeCacheForId(mLastSelectedBucket);
			closeCursor();
			mCursor = getMediaCursor(GALLERY_PROJECTION, SELECTION, null, "datetaken DESC");
			mAdapter.changeCursor(mCursor);
			mAdapter.notifyDataSetChanged();
		}
	}

	public class GalleryAdapter extends CursorAdapter {
		public GalleryAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final ViewHolder viewHolder = new ViewHolder();
			View view = getLayoutInflater().inflate(R.layout.gallery_item, null);
			viewHolder.mPreview = view.findViewById(R.id.gallery_preview);
			viewHolder.mPreview.setContainerDimensions(GALLERY_ITEM_DIM);
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			// The album name serves as the cell's label, its holder id, and the key for the
			// preview fetch.
			final String name = cursor.getString(cursor.getColumnIndex(GALLERY_PROJECTION[0]));

			viewHolder.mPreview.setNameText(name);
			viewHolder.mId = name;
			sendFetchImageBitmapMessage(viewHolder, name, -1, false);
		}
	}
}
