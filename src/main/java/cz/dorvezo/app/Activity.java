package cz.dorvezo.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. It keeps the live instances, so that all can be finished and the
 * latest of a class found, and whether each is in front. The foreground activity itself is
 * tracked by AndroidUtil.
 */
public class Activity extends AppCompatActivity {

    private static final Log LOG = new Log(Activity.class);

    /**
     * Live instances, oldest first. Touched on the main thread only.
     */
    private static final List<Activity> sActivities = new ArrayList<>();

    private Instance.State mState = Instance.State.Inactive;
    private Bundle mMetaData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // An activity starts the app unless its meta-data says otherwise.
        if (getMetaData().getBoolean("cz.dorvezo.app.start", true)) {
            Application.start();
        }
        super.onCreate(savedInstanceState);
        sActivities.add(this);
        // A screen keeping a cache gives it up when the application flushes its caches.
        if (this instanceof Application.OnFlushCache) {
            Application.onFlushCache.add((Application.OnFlushCache) this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mState = Instance.State.Active;
        updateApplicationLifecycle();
    }

    @Override
    protected void onPause() {
        mState = Instance.State.Inactive;
        updateApplicationLifecycle();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        sActivities.remove(this);
        if (this instanceof Application.OnFlushCache) {
            Application.onFlushCache.remove(this);
        }
        super.onDestroy();
    }

    /**
     * Active between onResume and onPause.
     */
    public Instance.State getState() {
        return mState;
    }

    /**
     * The view given to setContentView, or null before there is one.
     */
    @Nullable
    public View getContentView() {
        ViewGroup content = findViewById(android.R.id.content);
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    /**
     * This activity's own copy of its manifest meta-data; changes stay with this instance.
     */
    @NonNull
    public Bundle getMetaData() {
        if (mMetaData == null) {
            mMetaData = new Bundle();
            try {
                Bundle declared = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
                if (declared != null) {
                    mMetaData.putAll(declared);
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.error("No activity info: %s", e);
            }
        }
        return mMetaData;
    }

    /**
     * The most recently created live instance of that class, or null.
     */
    @Nullable
    public static <T extends Activity> T getLast(Class<T> cls) {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity activity = sActivities.get(i);
            if (cls.isInstance(activity) && !activity.isFinishing()) {
                return cls.cast(activity);
            }
        }
        return null;
    }

    public static void finishAll() {
        for (Activity activity : new ArrayList<>(sActivities)) {
            activity.finish();
        }
    }

    /**
     * Whether the app as a whole is in front: Active while any of its activities is. The engine is
     * told.
     */
    public static void updateApplicationLifecycle() {
        Instance.State state = Instance.State.Inactive;
        for (Activity activity : sActivities) {
            if (activity.mState == Instance.State.Active) {
                state = Instance.State.Active;
            }
        }
        LOG.debug("Application %s", state);
        Instance.setApplicationState(state);
    }
}
