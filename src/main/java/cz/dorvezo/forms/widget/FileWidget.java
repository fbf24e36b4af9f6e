/*
 * Shows a form field that lets the user pick a file: a title, a line with the chosen file's name
 * (or a "no file" text) and an optional description. Tapping the field opens the system content
 * picker, filtered by the configured MIME type, and registers this widget with the activity as its
 * file picker. The chosen file comes back through setFileName, which updates the label and reports
 * the new value. load only refreshes the label once the view exists, because the label is created
 * in createView.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Types;

import java.io.File;

public class FileWidget extends KeyedWidget {

    /**
     * Shared by every FileWidget. While it is -1, the first click sets it to the hash of that
     * widget's title, and later clicks reuse that value.
     */
    public static int sRequestCode;

    private static final Log LOG = createLog(FileWidget.class);

    @NonNull private String mType;

    private TextView mFilename;

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String TYPE = "type";
    }

    public FileWidget(@Nullable Json.Dict dict) {
        super(LOG, dict);
        mType = AndroidUtil.coalesce(dict == null ? null : Types.getString(dict.get(Attributes.TYPE)), "*/*");
    }

    @Override
    public void load(@NonNull Storage dict) {
        super.load(dict);
        if (viewCreated())
            showFileName((File)getValue());
    }

    @Nullable
    @Override
    protected View createView(@NonNull Activity activity) {
        // Without a title the widget builds no view, so mFilename stays unset.
        if (mTitle == null)
            return null;

        LinearLayout ret = new LinearLayout(activity);
        ret.setOrientation(LinearLayout.VERTICAL);

        TextView title = (TextView) createTitleView(activity);
        title.setText(mTitle);
        // Zeroes only the bottom padding, so the file name sits directly under the title.
        title.setPadding(
            title.getPaddingLeft(),
            title.getPaddingTop(),
            title.getPaddingRight(),
            0);

        ret.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        mFilename = new TextView(activity, null, R.attr.settingsSelectStyle);

        showFileName((File)getValue());
        ret.addView(mFilename);

        if (mDescription != null) {
            TextView description = (TextView) createDescriptionView(activity);
            description.setText(mDescription);
            ret.addView(description);
            description.setEnabled(false);
        }

        ret.setOnClickListener(v -> {
            // A read-only widget ignores taps and never starts the picker.
            if (mReadOnly)
                return;
            // start filechooser
            if (sRequestCode == -1)
                sRequestCode = getTitle().hashCode();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mType);
            activity.setFilePicker(this);
            activity.startActivityForResult(intent, sRequestCode);
        });

        return ret;
    }

    public void setFileName(File filename) {
        // Updates the label before valueChanged, so the label already shows the new file when the
        // change is handled.
        showFileName(filename);
        valueChanged(filename);
    }

    public void showFileName(File filename) {
        if (filename == null)
            mFilename.setText(AndroidUtil.getString(R.string.no_file));
        else
            mFilename.setText(filename.getName());
    }
}
