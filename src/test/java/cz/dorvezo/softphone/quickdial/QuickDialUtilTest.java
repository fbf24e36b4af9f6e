/*
 * Robolectric tests of the quick dial store, which lives as an XML file and photo files in the
 * application's private files directory. Each test starts from a forgotten item list, seeds the
 * store by writing raw files, then goes through QuickDialUtil and QuickDialInterface and checks
 * the items, ids, files and busy-lamp subscriptions that result. Subscriptions are read by
 * reflection from a static set, so they persist between calls within a test.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** The quick dial store: migrations, positions, lookups, photos and busy-lamp subscriptions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickDialUtilTest {

    /**
     * The Robolectric application; its files directory holds QuickDial.xml and the
     * QuickDial.<photo id> files the tests create and inspect.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test and also mid-test, where the position test relies on the next query
     * reading the store file again.
     */
    @Before
    public void forgetItems() throws Exception {
        QuickDialTabTest.forgetItems();
    }

    /**
     * MODE_PRIVATE replaces any earlier content, so each call leaves exactly this UTF-8 text in
     * the named file.
     */
    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> subscriptions() throws Exception {
        // The field is static, hence get(null); the set returned is the one the library keeps,
        // holding entries of the form "account callee", e.g. "a1 300".
        Field field = Instance.Registration.class.getDeclaredField("sSubscriptions");
        field.setAccessible(true);
        return (Set<String>) field.get(null);
    }

    /**
     * The store declares max_id 4 and one item, id 1, whose photo is the file QuickDial.1, while
     * QuickDial.7 belongs to no item.
     */
    @Test
    public void startMigratesPhotosToIdsAndDeletesUnreferencedOnesOnce() throws Exception {
        // An old store: the photo of an item is the file named by its id, with no photoid element.
        write("QuickDial.xml", "<items><max_id max_id=\"4\"/>"
                + "<item id=\"1\"><name>Ann</name><label>work</label><number>100</number></item></items>");
        // The bytes are arbitrary; only whether the photo files exist is checked.
        write("QuickDial.1", "png");
        write("QuickDial.7", "png");

        QuickDialTabTest.start("");

        assertEquals("1", QuickDialUtil.queryById(1).getPhotoId());
        assertTrue(new File(context.getFilesDir(), "QuickDial.1").exists());
        assertFalse(new File(context.getFilesDir(), "QuickDial.7").exists());
        // With max_id 4 in the old store, the next id handed out is 4 + 1 = 5.
        assertEquals(5, QuickDialUtil.newQuickDialId());

        // Done once: a stray photo written later stays.
        write("QuickDial.8", "png");
        // A second migrate leaves the later file in place, so the migration is recorded as done
        // and does not repeat.
        QuickDialUtil.migrate(context);
        assertTrue(new File(context.getFilesDir(), "QuickDial.8").exists());
    }

    /**
     * Item 1 uses attributes and item 2 child elements; both must load, and both share number 100.
     */
    @Test
    public void sdkFindsTheLastItemOfACalleeAndNothingForOthers() {
        Xml xml = Xml.parse(new ByteArrayInputStream(("<items>"
                + "<item id=\"1\" name=\"Ann\" label=\"home\" number=\"100\"/>"
                + "<item id=\"2\"><name>Bob</name><label>work</label><number>100</number></item>"
                + "</items>").getBytes(StandardCharsets.UTF_8)));
        QuickDialInterface sdk = new QuickDialInterface();

        // Loading also writes the store file, which is checked at the end.
        assertTrue(sdk.loadFromXml(xml));

        // Two items match 100 and the later one, id 2, wins; an unknown callee gives "" while an
        // unknown record id gives null.
        assertEquals("2", sdk.findRecordIdForCallee(new PeerAddress("100")));
        assertEquals("", sdk.findRecordIdForCallee(new PeerAddress("200")));
        assertEquals("Ann", sdk.findQuickDialRecordForId("1").name);
        assertNull(sdk.findQuickDialRecordForId("3"));
        // Saved, so a reload reads the same items.
        assertTrue(QuickDialUtil.getFile(context).exists());
    }

    @Test
    public void positionChangeIsStoredOnlyWhenNotified() throws Exception {
        write("QuickDial.xml", "<items><item id=\"1\"><name>Ann</name><label/><number>100</number></item></items>");
        // With the last argument false, the new row 2 is not persisted, so after reloading the row
        // is still the default 0.
        QuickDialUtil.onQuickdialPositionChanged(QuickDialUtil.queryById(1), 2, 1, 1, false);
        forgetItems();
        assertEquals(0, QuickDialUtil.queryById(1).getRow());

        // With true, row 2, column 1 and page 1 survive the reload.
        QuickDialUtil.onQuickdialPositionChanged(QuickDialUtil.queryById(1), 2, 1, 1, true);
        forgetItems();
        QuickDialUtil.QuickDialItem item = QuickDialUtil.queryById(1);
        assertEquals(2, item.getRow());
        assertEquals(1, item.getCol());
        assertEquals(1, item.getPage());
    }

    @Test
    public void savingAValidItemAddsFindsAndSubscribesItDeletingUndoes() throws Exception {
        // A fresh item with no name or callee is not added, so the count stays 0.
        QuickDialUtil.QuickDialItem invalid = QuickDialUtil.QuickDialItem.newQuickDial();
        QuickDialUtil.saveItem(invalid);
        assertEquals(0, QuickDialUtil.getItemCount());

        QuickDialUtil.QuickDialItem item = QuickDialUtil.QuickDialItem.newQuickDial();
        item.setName("Cy");
        item.setCallee(new PeerAddress("300"));
        item.setBusyLampFieldAccount("a1");
        // Saving an item with a busy-lamp account subscribes "account callee", here "a1 300", and
        // makes it findable by id, number and callee as the same instance.
        QuickDialUtil.saveItem(item);
        assertTrue(subscriptions().contains("a1 300"));
        assertSame(item, QuickDialUtil.queryById(item.getId()));
        assertSame(item, QuickDialUtil.queryByNumber("300"));
        assertSame(item, QuickDialUtil.queryByCallee(new PeerAddress("300")));
        // Ids are not handed out twice.
        assertEquals(item.getId() + 1, QuickDialUtil.newQuickDialId());

        QuickDialUtil.deleteQuickDial(item, true);
        assertFalse(subscriptions().contains("a1 300"));
        assertNull(QuickDialUtil.queryByNumber("300"));
        // Deleting drops the subscription and the number lookup, but the id stays used: the next
        // id is still the deleted id + 1.
        assertEquals(item.getId() + 1, QuickDialUtil.newQuickDialId());
    }

    @Test
    public void savedPhotoLoadsWithoutKeepingItsFileOpenUntilRemoved() {
        // A 60 by 30 bitmap saved under photo id "9" is stored as QuickDial.9.
        QuickDialUtil.savePhoto(context, Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888), "9");
        assertNotNull(QuickDialUtil.loadSmallPhoto(context, "9"));
        assertEquals(60, QuickDialUtil.loadLargePhoto(context, "9").getWidth());
        // Each load closes the files it opened.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            QuickDialUtil.loadLargePhoto(context, "9");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);

        // Removing deletes the file, after which loading gives null instead of a bitmap.
        QuickDialUtil.removePhoto(context, "9");
        assertFalse(new File(context.getFilesDir(), "QuickDial.9").exists());
        assertNull(QuickDialUtil.loadSmallPhoto(context, "9"));
    }
}
