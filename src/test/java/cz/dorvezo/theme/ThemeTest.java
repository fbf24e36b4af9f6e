package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /** A downloaded theme: its zip, and the folder the zip was unpacked into. */
    @Before
    public void setUp() throws Exception {
        CloudphoneContext.getThemeZipFile().createNewFile();
        File folder = CloudphoneApplication.instance().getThemePath();
        folder.mkdirs();
        Files.copy(new File("stubs/cloud/theme/demo-cloud/theme.xml").toPath(), new File(folder, "theme.xml").toPath());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "ic_flash_on_white_36px.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Theme.instance().reload();
    }

    @Test
    public void looksUpKeysInTheThemeThenTheApp() {
        assertEquals("Join me on the demo cloud", Theme.getString("@invite_message"));
        assertEquals("Softphone", Theme.getString("@app_name"));
        assertNull(Theme.getString("@no_such_key"));
        assertEquals(0xFF3366CC, Theme.getColorInt("@toolbar_background"));
        assertNotNull(Theme.getDrawable("@ic_flash_on_white_36px"));
        assertNull(Theme.instance().open(null, "provisioning", new String[]{"xml"}));
        assertNotNull(Theme.instance().open(null, "theme", new String[]{"json", "xml"}));
    }
}
