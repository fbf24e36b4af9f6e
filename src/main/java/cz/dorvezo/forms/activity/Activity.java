package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.FileWidget;
import cz.dorvezo.forms.widget.KeyedWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a form: its widgets one under another, their values in the form's storage.
 */
public class Activity extends cz.dorvezo.app.Activity {

    private final List<KeyedWidget> mWidgets = new ArrayList<>();

    /**
     * Loads the widgets from the storage and shows them.
     */
    public void show(@NonNull Storage storage, @NonNull List<KeyedWidget> widgets) {
        mWidgets.clear();
        mWidgets.addAll(widgets);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (KeyedWidget widget : mWidgets) {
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
     * A file picked for a FileWidget goes to the file widgets (they share the request code).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FileWidget.sRequestCode && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            Uri uri = data.getData();
            for (KeyedWidget widget : mWidgets) {
                if (widget instanceof FileWidget) {
                    ((FileWidget) widget).setFileName(new File(uri.getPath()));
                }
            }
        }
    }
}
