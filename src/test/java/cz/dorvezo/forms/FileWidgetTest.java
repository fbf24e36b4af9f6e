/*
 * Tests a FileWidget inside the forms Activity. Three widgets built from JSON dicts are shown over
 * one Storage. A click on the CV field must start an ACTION_GET_CONTENT picker for its MIME type,
 * and the picked content URI comes back as an activity result. The Documents provider, registered
 * under the "docs" authority, answers the name query so the field shows and stores "cv.pdf". The
 * test then checks that the other file field stays empty.
 */
package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.FileWidget;
import cz.dorvezo.forms.widget.KeyedWidget;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.contact.ContactsTabTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** A form's file field opens the content picker and keeps the file picked. */
@RunWith(RobolectricTestRunner.class)
public class FileWidgetTest {

    /** A document provider that names every document "cv.pdf". */
    public static class Documents extends ContactsTabTest.AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The caller's projection is used as the cursor's columns, so the one value lands in
            // whatever single column was asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"cv.pdf"});
            return cursor;
        }
    }

    /**
     * Builds a widget from a JSON object literal, the way a form definition supplies it.
     */
    private static FileWidget widget(String json) throws Exception {
        return new FileWidget(new Json.Dict(new JSONObject(json)));
    }

    @Test
    public void fileFieldPicksAFileAndStoresIt() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "docs");
        cz.dorvezo.forms.activity.Activity form =
                Robolectric.buildActivity(cz.dorvezo.forms.activity.Activity.class).setup().get();
        Storage storage = new Storage();
        FileWidget photo = widget("{\"key\":\"photo\",\"title\":\"Photo\"}");
        FileWidget cv = widget("{\"key\":\"cv\",\"title\":\"CV\",\"type\":\"application/pdf\"}");
        // A widget with only a key, no title or type, shown alongside the others.
        FileWidget hidden = widget("{\"key\":\"hidden\"}");
        // The CV widget is last, so the picker result must reach the field that opened it, not the
        // first file field.
        form.show(storage, Arrays.<KeyedWidget>asList(photo, hidden, cv));

        ViewGroup field = (ViewGroup) cv.getView(form);
        // Child 0 of the field holds the title, child 1 the file name or the no_file text.
        assertEquals("CV", ((TextView) field.getChildAt(0)).getText().toString());
        assertEquals(form.getString(R.string.no_file), ((TextView) field.getChildAt(1)).getText().toString());

        field.performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's MIME type comes from the widget's JSON type.
        assertEquals("application/pdf", picker.getType());

        // Only the field that opened the picker takes the file, under the document's name.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/document/42")));
        assertEquals("cv.pdf", ((TextView) field.getChildAt(1)).getText().toString());
        // The stored value is a File named by the document's display name from the provider, not
        // the content URI.
        assertEquals(new File("cv.pdf"), storage.get("cv"));
        assertEquals(form.getString(R.string.no_file), ((TextView) ((ViewGroup) photo.getView(form)).getChildAt(1)).getText().toString());
        assertNull(storage.get("photo"));
    }
}
