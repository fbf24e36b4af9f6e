package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import cz.dorvezo.ali.AndroidUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = ThemeTest.ThemedApplication.class)
public class ThemeTest {

    /** An application whose theme folder is files/theme, as the app's base gives one. */
    public static class ThemedApplication extends Application {
        public File getThemePath() {
            return new File(getFilesDir(), "theme");
        }
    }

    @Before
    public void setUp() throws Exception {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        File folder = ((ThemedApplication) RuntimeEnvironment.getApplication()).getThemePath();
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
