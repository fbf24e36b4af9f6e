package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.FileWidget;
import cz.dorvezo.gui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/** A form's file field opens the content picker and keeps the file picked. */
@RunWith(RobolectricTestRunner.class)
public class FileWidgetTest {

    @Test
    public void fileFieldPicksAFileAndStoresIt() throws Exception {
        cz.dorvezo.forms.activity.Activity form =
                Robolectric.buildActivity(cz.dorvezo.forms.activity.Activity.class).setup().get();
        Storage storage = new Storage();
        FileWidget widget = new FileWidget(new Json.Dict(new JSONObject("{\"key\":\"cv\",\"title\":\"CV\",\"type\":\"application/pdf\"}")));
        form.show(storage, Collections.singletonList(widget));

        ViewGroup field = (ViewGroup) widget.getView(form);
        assertEquals("CV", ((TextView) field.getChildAt(0)).getText().toString());
        assertEquals(form.getString(R.string.no_file), ((TextView) field.getChildAt(1)).getText().toString());

        field.performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());

        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Download/cv.pdf")));
        assertEquals("cv.pdf", ((TextView) field.getChildAt(1)).getText().toString());
        assertEquals(new File("/sdcard/Download/cv.pdf"), storage.get("cv"));
    }
}
