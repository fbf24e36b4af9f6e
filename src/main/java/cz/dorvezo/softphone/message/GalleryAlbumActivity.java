/*
 * Shows one bucket's images and videos in a four-column grid, backed by a cursor from
 * getAlbumCursor, with thumbnails loaded through the base class's sendFetchImageBitmapMessage. A
 * tap on a file that still exists toggles it in the shared selection map and refreshes the
 * toolbar. A tap on a file that no longer exists on disk evicts its cached thumbnail, rescans the
 * path and requeries on the UI thread. Back and Up first clear a non-empty selection and finish
 * only when nothing is picked. Done returns RESULT_OK, and a RESULT_OK result from a
 * REQUEST_CODE_SHOW_MEDIA child is passed on with its data.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.File;

import lombok.NonNull;

/**
 * Grid of one bucket's images and videos. Taps toggle entries in the shared
 * MediaUtils.SELECTED_ITEMS map, keyed by media _ID, and the toolbar title shows how many are
 * picked.
 */
public class GalleryAlbumActivity extends MediaBaseActivity {
    /**
     * Only a result carrying this code together with RESULT_OK makes onActivityResult pass the
     * result on and finish.
     */
    public static final int REQUEST_CODE_SHOW_MEDIA = 1002;

    /**
     * The bucket display name read from this extra fills both placeholders of the album query and
     * is stored in every GalleryItem picked here.
     */
    public static final String EXTRA_ALBUM_NAME = "_album_name";

    private String mBucketName;

    private AlbumAdapter mAdapter;

    private String mTitleName;

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.gallery);

        // This must come after setContentView, because the overridden setContentView installs the
        // toolbar that setToolbarTitle writes to.
        updateToolbar();

        GridView gridView = findViewById(R.id.gallery);
        mBucketName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);

        // The cursor goes into the base field so that closeCursor can release it. The click
        // listener reads mCursor when a click happens, so after changeCursor it sees the new rows.
        mCursor = getAlbumCursor(mBucketName);
        mAdapter = new AlbumAdapter(this, mCursor);

        gridView.setNumColumns(4);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClicked(view, mCursor, position);
        });

        mTitleName = getIntent().getStringExtra(Intent.EXTRA_TITLE);
    }

    @Override
    @MainThread
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        boolean result;
        // Done returns RESULT_OK with no data and leaves the selection in
        // MediaUtils.SELECTED_ITEMS.
        if (id == R.id.menu_ok) {
            setResult(RESULT_OK);
            finish();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's data is handed unchanged to this activity's caller and both screens close.
        // Any other code or result leaves this screen open.
        if (requestCode == REQUEST_CODE_SHOW_MEDIA && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back with a selection only clears it, so with items picked it takes two presses to
        // leave. Up behaves the same through the base class.
        finishIfEmpty();
    }

    @Override
    protected void finishIfEmpty() {
        // Clearing drops every entry in the shared map, not only those from this bucket.
        // notifyDataSetChanged then rebinds the visible cells so that their overlays disappear.
        if (MediaUtils.SELECTED_ITEMS.size() > 0) {
            MediaUtils.SELECTED_ITEMS.clear();
            updateToolbar();
            mAdapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    private void onItemClicked(View view, Cursor cursor, int position) {
        // The cursor is moved to the clicked row first because the column reads below take the
        // current row. The BUCKET_PROJECTION indexes are 0 for _ID, 1 for MEDIA_TYPE, 2 for DATA
        // and 3 for MIME_TYPE.
        cursor.moveToPosition(position);

        String path = cursor.getString(cursor.getColumnIndex(BUCKET_PROJECTION[2]));
        String mimeType = cursor.getString(cursor.getColumnIndex(BUCKET_PROJECTION[3]));
        long id = cursor.getLong(cursor.getColumnIndex(BUCKET_PROJECTION[0]));
        int mediaType = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[1]));

        if (!new File(path).exists()) {
            // The stale thumbnail is evicted under the same string key that bindView uses. The
            // scan callback is posted with runOnUiThread so that the cursor and adapter are only
            // touched on the UI thread.
            removeCacheForId(String.valueOf(id));

            MediaScannerConnection.scanFile(this, new String[]{path}, null,
                    (filePath, uri) -> runOnUiThread(() -> changeCursor(filePath, uri)));
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
        } else {
            // The tag is the ViewHolder set in newView. The overlay is flipped directly on the
            // tapped cell, so no rebind is needed to show the change.
            ViewHolder holder = (ViewHolder) view.getTag();

            if (MediaUtils.SELECTED_ITEMS.containsKey(id)) {
                MediaUtils.SELECTED_ITEMS.remove(id);
                holder.mPreview.setOverlay(false);
            } else {
                holder.mPreview.setOverlay(true);
                MediaUtils.SELECTED_ITEMS
                        .put(id, new GalleryItem(mBucketName, path, id, mediaType, mimeType));
            }
            updateToolbar();
        }
    }

    /**
     * The new cursor replaces both the field and the adapter's cursor, so clicks and binding read
     * the same rows. The scan's path and uri arguments are not used.
     */
    private void changeCursor(String path, Uri uri) {
        closeCursor();
        mCursor = getAlbumCursor(mBucketName);
        mAdapter.changeCursor(mCursor);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * With three items picked, Done is shown and the title is count_selected formatted with 3.
     * With none picked, Done is hidden and the title is tap_photo.
     */
    private void updateToolbar() {
        showToolbarMenu(MediaUtils.SELECTED_ITEMS.size() > 0);

        String title = MediaUtils.SELECTED_ITEMS.size() > 0 ? getString(R.string.count_selected,
                MediaUtils.SELECTED_ITEMS.size()) : getString(R.string.tap_photo);
        setToolbarTitle(title);
    }

    class AlbumAdapter extends CursorAdapter {
        public AlbumAdapter(Context context, Cursor cursor) {
            // Flags of 0 register no content observer and enable no automatic requery, so the grid
            // only changes through changeCursor.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            ViewHolder holder = new ViewHolder();
            // The cell is inflated without a parent. Its square size comes from ALBUM_ITEM_DIM,
            // set on the preview before the cell is first laid out.
            View view = getLayoutInflater().inflate(R.layout.gallery_album_item, null);
            holder.mPreview = view.findViewById(R.id.gallery_preview);
            holder.mPreview.setContainerDimensions(ALBUM_ITEM_DIM);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            Long id = cursor.getLong(cursor.getColumnIndex(BUCKET_PROJECTION[0]));
            // Because cells are recycled, the overlay is recomputed from the shared map on every
            // bind rather than kept in the view.
            holder.mPreview.setOverlay(MediaUtils.SELECTED_ITEMS.containsKey(id));

            int mediaType = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[1]));
            holder.mPreview.setMediaType(mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            // mId is set before the fetch starts. The base handler compares it with the fetched id
            // and drops a thumbnail that arrives after this cell has been rebound to another row.
            holder.mId = id.toString();
            sendFetchImageBitmapMessage(holder, id.toString(), mediaType, true);
        }
    }
}
