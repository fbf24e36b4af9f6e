package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.util.Types;

/**
 * A form field whose value is kept in the form's storage under the field's key.
 */
public abstract class KeyedWidget {

    public static class Attributes {
        public static final String KEY = "key";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String READ_ONLY = "readOnly";
    }

    protected final Log mLog;

    protected String mKey;

    protected String mTitle;

    protected CharSequence mDescription;

    protected boolean mReadOnly;

    private Storage mStorage;

    private Object mValue;

    private View mView;

    protected KeyedWidget(Log log, @Nullable Json.Dict attributes) {
        mLog = log;
        if (attributes != null) {
            mKey = Types.getString(attributes.get(Attributes.KEY));
            mTitle = Types.getString(attributes.get(Attributes.TITLE));
            mDescription = Types.getString(attributes.get(Attributes.DESCRIPTION));
            mReadOnly = Types.toBool(Types.getString(attributes.get(Attributes.READ_ONLY)), false);
        }
    }

    static Log createLog(Class<?> cls) {
        return new Log(cls);
    }

    /**
     * Takes the value stored under the key.
     */
    public void load(@NonNull Storage storage) {
        mStorage = storage;
        mValue = storage.get(mKey);
    }

    /**
     * The field's view, built on the first call.
     */
    @Nullable
    public View getView(@NonNull Activity activity) {
        if (mView == null) {
            mView = createView(activity);
        }
        return mView;
    }

    boolean viewCreated() {
        return mView != null;
    }

    @Nullable
    public Object getValue() {
        return mValue;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * A new value from the user: kept and written to the storage.
     */
    void valueChanged(Object value) {
        mValue = value;
        if (mStorage != null) {
            mStorage.put(mKey, value);
        }
    }

    @Nullable
    protected abstract View createView(@NonNull Activity activity);

    View createTitleView(@NonNull Activity activity) {
        return new TextView(activity);
    }

    View createDescriptionView(@NonNull Activity activity) {
        return new TextView(activity);
    }
}
