package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.TestApplication;
import cz.dorvezo.libsoftphone.Instance;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class QuickDialUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetItems() throws Exception {
        // As at process start: nothing loaded yet.
        for (String name : new String[]{"sItems", "sContactMatchMap"}) {
            Field field = QuickDialUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void migrationNamesPhotosByIdAndDeletesUnreferencedOnesOnce() throws Exception {
        // An old store: the photo of an item is the file named by its id, with no photoid element.
        write("QuickDial.xml", "<items><max_id max_id=\"4\"/>"
                + "<item id=\"1\"><name>Ann</name><label>work</label><number>100</number></item></items>");
        write("QuickDial.1", "png");
        write("QuickDial.7", "png");

        QuickDialUtil.migrate(context);

        assertEquals("1", QuickDialUtil.queryById(1).getPhotoId());
        assertTrue(new File(context.getFilesDir(), "QuickDial.1").exists());
        assertFalse(new File(context.getFilesDir(), "QuickDial.7").exists());
        assertEquals("1", Instance.Settings.getPrivateValue("migrations_quickDials", "m20180105"));
        assertEquals(5, QuickDialUtil.newQuickDialId());

        // Done once: a stray photo written later stays.
        write("QuickDial.8", "png");
        QuickDialUtil.migrate(context);
        assertTrue(new File(context.getFilesDir(), "QuickDial.8").exists());
    }

    @Test
    public void sdkFindsTheLastItemOfACalleeAndNothingForOthers() {
        Xml xml = Xml.parse(new ByteArrayInputStream(("<items>"
                + "<item id=\"1\" name=\"Ann\" label=\"home\" number=\"100\"/>"
                + "<item id=\"2\"><name>Bob</name><label>work</label><number>100</number><bl_account>acc</bl_account></item>"
                + "</items>").getBytes(StandardCharsets.UTF_8)));
        QuickDialInterface sdk = new QuickDialInterface();

        assertTrue(sdk.loadFromXml(xml));

        assertEquals("2", sdk.findRecordIdForCallee(new PeerAddress("100")));
        assertEquals("", sdk.findRecordIdForCallee(new PeerAddress("200")));
        assertEquals("Ann", sdk.findQuickDialRecordForId("1").name);
        assertNull(sdk.findQuickDialRecordForId("3"));
        // Saved, so a reload reads the same items.
        assertTrue(QuickDialUtil.getFile(context).exists());
    }
}
