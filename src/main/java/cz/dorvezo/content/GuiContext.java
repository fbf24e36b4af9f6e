package cz.dorvezo.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own settings, each a preference key. One instance per process, of the class the
 * application's meta-data names under this class's name (a subclass of this one), else of this one.
 */
public class GuiContext {

    private static GuiContext sInstance;

    public final Preferences.Key<Boolean> eulaAgreed = new Preferences.Key<>("eulaAgreed", false);
    public final Preferences.Key<Boolean> showAccountTitleInNotification = new Preferences.Key<>("showAccountTitleInNotification", false);
    /** -7..+8 */
    public final Preferences.Key<Integer> volumeBoostMicrophone = new Preferences.Key<>("volumeBoostMicrophone", 0);
    /** -7..+8 */
    public final Preferences.Key<Integer> volumeBoostPlayback = new Preferences.Key<>("volumeBoostPlayback", 0);
    public final Preferences.Key<Boolean> swipeBetweenTabs = new Preferences.Key<>("swipeBetweenTabs", true);
    public final Preferences.Key<String> userAgent = new Preferences.Key<>("userAgent", "");
    public final Preferences.Key<String> supportEmail = new Preferences.Key<>("supportEmail", "");

    /**
     * Per listener, the keys it is registered with and the key listener standing for it.
     */
    private final Map<OnKeyChanged, List<Preferences.Key<?>>> mKeys = new HashMap<>();
    private final Map<OnKeyChanged, Preferences.OnChanged> mListeners = new HashMap<>();

    private CallHandler mCallHandler;

    protected GuiContext() {
    }

    @NonNull
    public static synchronized GuiContext instance() {
        if (sInstance == null) {
            Context context = AndroidUtil.getApplicationContext();
            String name = null;
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                name = metaData == null ? null : metaData.getString(GuiContext.class.getName());
            } catch (PackageManager.NameNotFoundException ignored) {
                // Without meta-data this class is used.
            }
            try {
                sInstance = name == null ? new GuiContext()
                        : (GuiContext) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
        }
        return sInstance;
    }

    /**
     * Called once the engine context exists: the engine's call alerts and "show call" go to the
     * app's call handler from now on.
     */
    public void onInitialized() {
        Instance.setCallHandler(getCallHandler());
    }

    /**
     * Called once the user has agreed to the licence, or there was none to agree to.
     */
    public void eulaProcessed() {
    }

    /**
     * The app's handler of the engine's call events.
     */
    @NonNull
    public synchronized CallHandler getCallHandler() {
        if (mCallHandler == null) {
            mCallHandler = new CallHandler();
        }
        return mCallHandler;
    }

    /**
     * Tells the listener of each change of those keys, the app's and the engine's alike.
     */
    public synchronized void register(@NonNull OnKeyChanged listener, Preferences.Key<?>... keys) {
        Preferences.OnChanged onChanged = mListeners.get(listener);
        if (onChanged == null) {
            onChanged = listener::onKeyChanged;
            mListeners.put(listener, onChanged);
            mKeys.put(listener, new ArrayList<>());
        }
        for (Preferences.Key<?> key : keys) {
            key.register(onChanged);
            mKeys.get(listener).add(key);
        }
    }

    /**
     * Stops telling the listener of any key.
     */
    public synchronized void unregister(@NonNull OnKeyChanged listener) {
        Preferences.OnChanged onChanged = mListeners.remove(listener);
        List<Preferences.Key<?>> keys = mKeys.remove(listener);
        if (onChanged != null) {
            for (Preferences.Key<?> key : keys) {
                key.unregister(onChanged);
            }
        }
    }

    public interface OnKeyChanged {
        void onKeyChanged(@NonNull Preferences.Key<?> key);
    }
}
