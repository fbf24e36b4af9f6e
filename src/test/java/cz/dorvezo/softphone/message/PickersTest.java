package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.util.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/** Pictures and documents picked from the conversation screen are sent to its party. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Static because Robolectric creates the Media provider itself, and its query builds paths
     * from this directory.
     */
    private static File sDir;

    /** The media store: one bucket "Camera" with two pictures, and one document. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor has the caller's own columns, so each row below has to match the
            // projection of the query it answers.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query whose first column is the bucket name gets the one "Camera" bucket row.
            if (projection[0].equals("bucket_display_name")) {
                cursor.addRow(new Object[]{"Camera", 1, 11});
            } else if (projection.length == 4) {
                // The ids 11 and 12 become the keys of the selection map; the album test expects
                // 12L to be left after a.jpg is tapped twice.
                cursor.addRow(new Object[]{11, 1, new File(sDir, "a.jpg").getPath(), "image/jpeg"});
                cursor.addRow(new Object[]{12, 1, new File(sDir, "b.jpg").getPath(), "image/jpeg"});
            } else {
                // Any other projection gets the single document row, which has five values.
                cursor.addRow(new Object[]{20, 0, new File(sDir, "doc.pdf").getPath(), "doc", "application/pdf"});
            }
            return cursor;
        }

        /** A file the system scans (a camera's output) is given a media Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Returns the same content Uri whatever method or argument is asked for.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MessageDetailActivity mConversation;
    /**
     * The screen most recently built by start(), kept so that a test can destroy it.
     */
    private ActivityController<? extends Activity> mStarted;

    @Before
    public void setUp() throws IOException {
        // Runs MessagesTest's setUp for the provisioning and Application.start().
        new MessagesTest().setUp();
        sDir = new File(System.getProperty("java.io.tmpdir"), "pickers");
        sDir.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg", "doc.pdf"}) {
            // The files are created empty so that the paths the provider reports exist on disk.
            new File(sDir, name).createNewFile();
        }
        Robolectric.setupContentProvider(Media.class, "media");
        // The selection map is static and would otherwise carry a selection over from an earlier
        // test.
        MediaUtils.SELECTED_ITEMS.clear();
        MessagesTest.receive("alice", "Alice", "Send me the photos");
        mConversation = Robolectric.buildActivity(MessageDetailActivity.class, new Intent()
                .putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, "msg:sip:alice@example.org")).setup().get();
    }

    private static void click(Activity activity, int listId, int position) {
        AdapterView<ListAdapter> list = activity.findViewById(listId);
        // The item view is built by the adapter with no view to reuse, and is then clicked with
        // the adapter's own item id.
        View view = list.getAdapter().getView(position, null, list);
        list.performItemClick(view, position, list.getAdapter().getItemId(position));
    }

    /** Starts what the button starts for a result and hands the started screen its intent. */
    private <T extends Activity> T start(Activity from, int button, Class<T> type) {
        // A button id of 0 skips the click, for screens that are started by an earlier list click.
        if (button != 0) {
            from.findViewById(button).performClick();
        }
        // Taking the intent consumes it, so each start-for-result is read only once.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        mStarted = started;
        return started.get();
    }

    private static void returnResult(Activity from, Activity to, Intent started) {
        // The screen must have finished, with its result set, before that result is handed back.
        assertTrue(from.isFinishing());
        // Delivers the finished screen's result code and data to the screen that started it,
        // matched by the intent it started.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void picturesPickedInAnAlbumAreSent() throws Exception {
        GalleryActivity gallery = start(mConversation, R.id.attach_picture, GalleryActivity.class);
        click(gallery, R.id.gallery, 0);
        // Only peeked, so start() below can still take it; it is kept to return the album's result
        // to the gallery.
        Intent albumIntent = shadowOf(gallery).peekNextStartedActivityForResult().intent;
        GalleryAlbumActivity album = start(gallery, 0, GalleryAlbumActivity.class);
        // Its thumbnails are dropped when the application flushes its caches.
        assertTrue(Application.onFlushCache.contains(album));

        // A second tap takes a picture back out of the selection.
        click(album, R.id.gallery, 0);
        click(album, R.id.gallery, 1);
        // After two taps, the action bar title is the count_selected text for 2.
        assertEquals(album.getString(R.string.count_selected, 2), album.getSupportActionBar().getTitle());
        click(album, R.id.gallery, 0);
        assertEquals(1, MediaUtils.SELECTED_ITEMS.size());
        // The second tap on a.jpg removed id 11, which leaves b.jpg's 12.
        assertTrue(MediaUtils.SELECTED_ITEMS.containsKey(12L));

        album.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
        returnResult(album, gallery, albumIntent);
        // Gone, the album stops the threads that fetched its thumbnails.
        mStarted.pause().stop().destroy();
        // Reads the album's private thread pool by reflection, since the test has no other way to
        // check it.
        Field pool = MediaBaseActivity.class.getDeclaredField("mImageBitmapFetchThreadPool");
        pool.setAccessible(true);
        assertTrue(((ExecutorService) pool.get(album)).isShutdown());
        returnResult(gallery, mConversation, new Intent(mConversation, GalleryActivity.class));
        assertEquals(Uri.fromFile(new File(sDir, "b.jpg")).toString(), MessagesTest.line(mConversation, 1));
        // The selection is expected to be cleared once the picture has been sent.
        assertTrue(MediaUtils.SELECTED_ITEMS.isEmpty());
    }

    @Test
    public void aPickedDocumentIsSent() {
        DocumentActivity documents = start(mConversation, R.id.attach_document, DocumentActivity.class);
        // The only document row is the one the provider returns, doc.pdf.
        click(documents, R.id.document_list, 0);
        returnResult(documents, mConversation, new Intent(mConversation, DocumentActivity.class));
        assertEquals(Uri.fromFile(new File(sDir, "doc.pdf")).toString(), MessagesTest.line(mConversation, 1));
    }
}
