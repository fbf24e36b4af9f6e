/*
 * Base for the gallery screens: it holds the media-store query constants, a cursor field, a
 * toolbar with a Done item, and asynchronous thumbnail loading. sendFetchImageBitmapMessage either
 * serves a thumbnail from a 20-entry soft LRU cache or queues an ImageBitmapFetcher on a
 * three-thread pool created on first use. The fetcher builds a PreviewItem off the UI thread,
 * caches it and posts a message to one static handler. The handler re-reads the cache and updates
 * the holder only if the holder still shows the same id. Subclasses call setContentView before
 * setToolbarTitle, and override finishIfEmpty and getMenuTitle.
 */
package cz.dorvezo.softphone.message;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.PreviewItem;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.SoftLruCache;
import cz.dorvezo.util.Units;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

public class MediaBaseActivity extends Activity implements Application.OnFlushCache {

    protected static int GALLERY_MARGIN = Units.dp(4.0F);

    /**
     * These sizes are computed once, when the class is initialised. For example, if Units.dp(4)
     * gives 12 on a screen 1080 pixels wide, a gallery tile is (1080-12)/2 = 534 and an album tile
     * is (1080-36)/4 = 261.
     */
    public static final int GALLERY_ITEM_DIM =
            (AndroidUtil.getScreenWidth() - GALLERY_MARGIN) / 2;

    public static final int ALBUM_ITEM_DIM =
            (AndroidUtil.getScreenWidth() - GALLERY_MARGIN * 3) / 4;

    public static final String WHERE_BUCKET_NAME = "bucket_display_name=?";

    public static final String MIME_TYPE_NOT_LIKE = MediaStore.Files.FileColumns.MIME_TYPE + " NOT LIKE ?";

    public static final String MIME_TYPE_NOT_NULL = MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL";

    // Closes the selection's parentheses so that results are grouped by bucket
    public static final String BUCKET_SELECTION = ") GROUP BY 1,(1";

    public static final String FILE_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

    public static final String IMAGE_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

    public static final String VIDEO_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    /**
     * Code reads columns from this projection by array index, so reordering it changes which
     * column each read returns.
     */
    public static final String[] BUCKET_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    public static final String[] FILE_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    public static final String[] GALLERY_PROJECTION = {
            "bucket_display_name",
            "bucket_id",
            MediaStore.Files.FileColumns._ID
    };

    /**
     * getPreviewItem takes the first row as a bucket's cover, so the cover is the most recently
     * taken item.
     */
    public static final String BUCKET_SORT_ORDER = "datetaken DESC";

    /**
     * Keys are either a bucket name, for gallery tiles, or a media _ID as a string, for album
     * cells.
     */
    private final SoftLruCache<String, PreviewItem> mGalleryItemCache =
            new SoftLruCache<String, PreviewItem>(20);

    protected Cursor mCursor;

    private static final int PREFETCH_SIZE = 10;

    private static final int FETCH_IMAGE_BITMAP_MSG = 1;

    /**
     * This is static and shared by every instance. It is created in onCreate on the main thread,
     * so its messages are handled on the main looper.
     */
    private static FetchImageBitmapHandler sHandler;

    private ExecutorService mImageBitmapFetchThreadPool;

    private Toolbar mToolbar;

    private MenuItem mMenuDone;

    private boolean mShowToolbarMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        // There is one static handler. Each onCreate and onResume points its weak reference at
        // that activity, and messages are handled against it.
        sHandler = FetchImageBitmapHandler.instance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The gallery shown again after an album takes the handler back.
        sHandler = FetchImageBitmapHandler.instance(this);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // The layout must contain R.id.toolbar, because later calls to getSupportActionBar depend
        // on it being installed here.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);

        mMenuDone = menu.findItem(R.id.menu_ok);
        mMenuDone.setTitle(getMenuTitle());
        // invalidateOptionsMenu rebuilds the menu, so the latest value passed to showToolbarMenu
        // is applied each time.
        mMenuDone.setVisible(mShowToolbarMenu);

        return true;
    }

    @Override
    @MainThread
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through finishIfEmpty so that a subclass can clear a selection instead
            // of leaving.
            finishIfEmpty();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCursor();
        // This uses the same lock as the lazy pool creation in sendFetchImageBitmapMessage.
        // shutdownNow interrupts running fetchers, and their Thread.interrupted checks then skip
        // the work or the message.
        synchronized (this) {
            if (mImageBitmapFetchThreadPool != null) {
                mImageBitmapFetchThreadPool.shutdownNow();
            }
        }
    }

    protected void closeCursor() {
        if ((mCursor != null) && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    protected void sendFetchImageBitmapMessage(ViewHolder holder, String id, int mediaType,
                                               boolean isAlbum) {
        PreviewItem galleryItem = mGalleryItemCache.get(id);
        // A cache hit that has a bitmap updates the holder at once on the calling thread. A miss,
        // or an entry without a bitmap, goes to the pool.
        if ((galleryItem == null) || (galleryItem.getBitmap() == null)) {
            synchronized (this) {
                if (mImageBitmapFetchThreadPool == null) {
                    mImageBitmapFetchThreadPool = Executors.newFixedThreadPool(3);
                }
                mImageBitmapFetchThreadPool
                        .execute(new ImageBitmapFetcher(holder, id, mediaType, isAlbum));
            }
        } else {
            updateHolder(holder, galleryItem);
        }
    }

    private void updateHolder(ViewHolder holder, PreviewItem galleryItem) {
        holder.mPreview.setThumbnailView(galleryItem.getBitmap());
        holder.mPreview.setCountText(String.valueOf(galleryItem.getCount()));
    }

    /**
     * In gallery mode the key is a bucket name: the album is queried, the first row (the newest)
     * gives the cover's id and media type, and the row count becomes the count. A bucket with 7
     * items gets count 7 and the newest item's thumbnail at GALLERY_ITEM_DIM. In album mode the
     * key is parsed as the media id, the count stays 0 and the smaller ALBUM_ITEM_DIM is used.
     */
    private PreviewItem getPreviewItem(String bucketId, int imageType, boolean isAlbum) {
        int count = 0;
        long mediaId = 0;
        int itemDim = GALLERY_ITEM_DIM;

        if (!isAlbum) {
            Cursor cursor = getAlbumCursor(bucketId);
            cursor.moveToFirst();
            count = cursor.getCount();
            mediaId = cursor.getLong(cursor.getColumnIndex(BUCKET_PROJECTION[0]));
            imageType = cursor.getInt(cursor.getColumnIndex(BUCKET_PROJECTION[1]));
            cursor.close();
        } else {
            mediaId = Long.parseLong(bucketId);
            itemDim = ALBUM_ITEM_DIM;
        }

        Bitmap bitmap = MediaUtils.getThumbnail(mediaId, imageType, itemDim);
        return new PreviewItem(bitmap, count);
    }

    protected Cursor getAlbumCursor(String bucketName) {
        // SQL AND binds tighter than OR, so this selects images in the bucket or videos in the
        // bucket. Each placeholder takes the bucket name.
        return getMediaCursor(BUCKET_PROJECTION, IMAGE_SELECTION + " AND " + WHERE_BUCKET_NAME
                + " OR " + VIDEO_SELECTION + " AND " + WHERE_BUCKET_NAME,
                new String[]{bucketName, bucketName}, BUCKET_SORT_ORDER);
    }

    protected Cursor getMediaCursor(String[] projection, String selection, String[] selectionArgs,
                                    String sortOrder) {
        return getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                selection, selectionArgs, sortOrder);
    }

    /**
     * When the application flushes caches, the thumbnail cache is emptied, so later binds fetch
     * again.
     */
    @Override
    public void onFlushCache() {
        mGalleryItemCache.clear(false);
    }

    /**
     * mId records which row the cell currently shows. The handler compares it with the fetched id
     * before drawing.
     */
    class ViewHolder {

        GalleryPreview mPreview;

        String mId;
    }

    private class ImageBitmapFetcher implements Runnable {

        @NonNull
        private ViewHolder mViewHolder;

        @NonNull
        private String mId;

        private int mMediaType;

        private boolean mIsAlbum;

        public ImageBitmapFetcher(@NonNull ViewHolder viewHolder, @NonNull String id, int mediaType,
                                  boolean isAlbum) {
            mViewHolder = viewHolder;
            mId = id;
            mMediaType = mediaType;
            mIsAlbum = isAlbum;
        }

        @Override
        public void run() {
            // Work is skipped once the activity is finishing or shutdownNow has interrupted the
            // thread.
            if (!isFinishing() && !Thread.interrupted()) {
                PreviewItem galleryItem = getPreviewItem(mId, mMediaType, mIsAlbum);
                // A null thumbnail is neither cached nor posted, so the cell keeps whatever it
                // showed before.
                if (galleryItem.getBitmap() != null) {
                    synchronized (mGalleryItemCache) {
                        mGalleryItemCache.put(mId, galleryItem);
                    }
                    if (!Thread.interrupted()) {
                        Message message = new Message();
                        message.what = FETCH_IMAGE_BITMAP_MSG;
                        MessageData data = new MessageData();
                        data.mHolder = mViewHolder;
                        data.mId = mId;
                        message.obj = data;
                        sHandler.sendMessage(message);
                    }
                }
            }
        }
    }

    private static class MessageData {

        ViewHolder mHolder;

        String mId;
    }

    private static class FetchImageBitmapHandler extends Handler {
        private WeakReference<MediaBaseActivity> mActivity;

        private static FetchImageBitmapHandler sInstance;

        public void setActivity(WeakReference<MediaBaseActivity> activity) {
            mActivity = activity;
        }

        @NonNull
        public static FetchImageBitmapHandler instance(@NonNull MediaBaseActivity activity) {
            if (sInstance == null) {
                sInstance = new FetchImageBitmapHandler();
            }
            sInstance.setActivity(new WeakReference<MediaBaseActivity>(activity));
            return sInstance;
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            // mActivity is the activity that last ran onCreate or onResume. A message posted by
            // another activity's fetcher is checked against this activity's cache, and a miss
            // there drops the update.
            MediaBaseActivity activity = mActivity.get();

            if ((activity == null) || activity.isFinishing())
                return;

            switch (message.what) {
                case FETCH_IMAGE_BITMAP_MSG:
                    MessageData data = (MessageData) message.obj;
                    ViewHolder holder = data.mHolder;
                    String id = data.mId;

                    if ((holder != null) && (id != null)) {
                        synchronized (activity.mGalleryItemCache) {
                            PreviewItem galleryItem = activity.mGalleryItemCache.get(id);
                            if (galleryItem == null) {
                                break;
                            }
                            String updatedId = holder.mId;
                            // Say a cell was bound to id 42 and then rebound to 57 before the
                            // fetch for 42 finished. holder.mId is now "57", so the thumbnail for
                            // 42 is not drawn there.
                            if (updatedId.equals(id)) {
                                activity.updateHolder(holder, galleryItem);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected void setToolbarTitle(String titleName) {
        getSupportActionBar().setTitle(titleName);
    }

    protected void showToolbarMenu(boolean show) {
        // The flag is stored and the menu invalidated, so onCreateOptionsMenu applies it when the
        // menu is rebuilt.
        mShowToolbarMenu = show;
        invalidateOptionsMenu();
    }

    protected void finishIfEmpty() {
        // By default Up leaves at once; GalleryAlbumActivity overrides this to clear a selection
        // first.
        finish();
    }

    protected int getMenuTitle() {
        return R.string.ok;
    }

    protected void removeCacheForId(String id) {
        // After eviction, the next bind for this id misses the cache and fetches the thumbnail
        // again.
        mGalleryItemCache.remove(id);
    }
}
