package cz.dorvezo.forms.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.FileWidget;
import cz.dorvezo.forms.widget.KeyedWidget;

import java.io.File;
import java.util.List;

/**
 * Shows a form: its widgets one under another, their values in the form's storage.
 */
public class Activity extends cz.dorvezo.app.Activity {

    /** The file widget that opened the content picker last. */
    private FileWidget mFilePicker;

    /**
     * Loads the widgets from the storage and shows them.
     */
    public void show(@NonNull Storage storage, @NonNull List<KeyedWidget> widgets) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (KeyedWidget widget : widgets) {
            widget.load(storage);
            View view = widget.getView(this);
            if (view != null) {
                form.addView(view);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    /**
     * The file picked next goes to that widget (the file widgets share the request code).
     */
    public void setFilePicker(@NonNull FileWidget widget) {
        mFilePicker = widget;
    }

    /**
     * A file picked goes to the file widget that opened the picker: a document under its display
     * name, any other file under its path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FileWidget.sRequestCode && resultCode == RESULT_OK && data != null
                && data.getData() != null && mFilePicker != null) {
            Uri uri = data.getData();
            File file = new File(uri.getPath());
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        file = new File(cursor.getString(0));
                    }
                }
            }
            mFilePicker.setFileName(file);
        }
    }
}
