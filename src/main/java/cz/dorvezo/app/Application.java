package cz.dorvezo.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide application base. onCreate only installs the context, and start() does the one-time
 * startup plus push draining.
 */
public abstract class Application extends MultiDexApplication
        implements Listeners.OnNetworkChangeDetected, Listeners.OnCallThroughResult
{
    public static final Log LOG = new Log(Application.class);

    /**
     * These sets hold listeners weakly, so a listener stays registered only while something else
     * keeps a strong reference to it. Neither set is synchronized.
     */
    public static final Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<>());

    public static final Listeners listeners = new Listeners() {
        @Override
        @Nullable
        public Object getRingtone(@NonNull CallEvent call) {
            String mute = call.getStream().getAttribute("notification");
            // The tone is looked up before the mute check, so this lookup runs even for muted
            // calls.
            RingtoneItem ringtoneItem = RingtoneHandler.getInstance().getCurrentCallTone(call.getAccountId());

            // muted notification plays no ringtone
            if (mute != null && !mute.equals("0")) {
                return null;
            }

            // A Uri resource goes through RingtoneManager. Any other resource is looked up by its
            // string form.
            if (ringtoneItem.getResource() instanceof Uri) {
                return RingtoneManager.getRingtone(AndroidUtil.getContext(), (Uri) ringtoneItem.getResource());
            }
            return RingtoneHandler.getInstance().getRingtone(String.valueOf(ringtoneItem.getResource()));
        }
    };
    /**
     * Activities are always finished first. If the application never started, the OnTerminated
     * listeners run directly instead of the base termination.
     */
    public static final TerminateTask terminator = new TerminateTask() {
        @Override
        public void execute() {
            Activity.finishAll();
            if (Application.isRunning())
                super.execute();
            else
                onTerminated();
        }

        @Override
        protected void onTerminated() {
            // Listeners run before the base onTerminated.
            for (OnTerminated listener : Application.onTerminated) {
                listener.onTerminated();
            }

            super.onTerminated();
            // The engine ends the process once it has shut down, so a new start starts the app again.
            instance().mRunning = false;
        }

        @Override
        public void cancel() {
            // Cancelling is ignored unless the application is running.
            if (Application.isRunning())
                super.cancel();
        }
    };

    private boolean mTablet;
    private boolean mRunning = false;
    @NonNull
    private final AtomicReference<Object> mPushHandler = new AtomicReference<>();
    @NonNull
    private final AtomicReference<Object> mMetaData = new AtomicReference<>();
    private volatile CallActionSheetConfig mCurrentActionSheetConfig;
    private CallEvent mCurrentCallEvent;
    private ArrayList<IabManager.Addon> mPayedAddons;

    public boolean isTablet() {
        return mTablet;
    }

    /**
     * Pushes waiting for start(). Every access synchronizes on the list itself.
     */
    @NonNull
    private static final List<Map> sPushes = new LinkedList<>();

    /**
     * Double-checked lazy initialization, so createPushHandler runs at most once even with racing
     * callers.
     */
    @NonNull
    public PushHandler getPushHandler() {
        Object value = mPushHandler.get();//mPushHandler是一个AtomicReference对象，lazy初始化
        if (value == null) {
            synchronized (mPushHandler) {
                value = mPushHandler.get();
                //createPushHandler返回null时，用mPushHandler本身作为标记值
                if (value == null) {
                    //createPushHandler这个函数是abstract的，由子类实现
                    final PushHandler actualValue = createPushHandler();
                    value = actualValue == null ? mPushHandler : actualValue;
                    mPushHandler.set(value);//通过set初始化
                }
            }
        }
        // The sentinel is turned back into null here. A null from createPushHandler is therefore
        // cached and never retried.
        return (PushHandler) (value == mPushHandler ? null : value);
    }

    /**
     * Reads meta data associated with this application (<code>android:meta-data</code>).
     *
     * @return meta data associated with this application
     */
    @NonNull
    public Bundle getMetaData() {
        // Same pattern as getPushHandler, so loadMetaData runs at most once and its Bundle is
        // reused afterwards.
        Object value = mMetaData.get();//AtomicReference, lazy初始化
        if (value == null) {
            synchronized (mMetaData) {
                value = mMetaData.get();
                if (value == null) {
                    final Bundle actualValue = loadMetaData();
                    value = actualValue == null ? mMetaData : actualValue;
                    mMetaData.set(value);//记得set，不然一直为null（下次再用的时候）
                }
            }
        }
        return (Bundle) (value == mMetaData ? null : value);
    }

    public CallActionSheetConfig getCurrentActionSheetConfig() {
        return mCurrentActionSheetConfig;
    }

    public void setCurrentActionSheetConfig(CallActionSheetConfig callSheetConfig) {
        mCurrentActionSheetConfig = callSheetConfig;
    }

    public void setCurrentCallEvent(@Nullable CallEvent call) {
        mCurrentCallEvent = call;
    }

    @Nullable
    public CallEvent getCurrentCallEvent() {
        return mCurrentCallEvent;
    }

    /**
     * Returns the instance of the application.
     *
     * @return non-nullable instance of the application.
     */
    @NonNull
    public static Application instance() {
        // Fails if no context is installed, i.e. before onCreate has run setContext.
        if (!AndroidUtil.hasContext()) {
            throw new IllegalStateException(
                    "Invalid application specified in Android Manifest");
        }
        return (Application) AndroidUtil.getApplicationContext();
    }

    @Override
    @MainThread//需要在main线程（主线程）调用
    public void onCreate() {
        super.onCreate();//MultiDexApplication
        LOG.info("Creating...");
        // Must come before anything that calls instance() or isRunning().
        AndroidUtil.setContext(this);//获取application含义的context
        final Resources resources = getResources();
        mTablet = resources.getBoolean(R.bool.tablet);
    }

    @MainThread
    public void onStart() {
        // onStart may run only once. start() checks isRunning() to avoid this exception.
        if (isRunning())
            throw new IllegalStateException("The application has already started");
        Xml provisioning = null;

        // Provisioning is looked up in this order: theme, then assets, then the data directory.
        // The first stream found wins. If none is found or parsing fails, createContext receives
        // null.
        InputStream input = Theme.instance()
                .open(null, "provisioning", new String[]{"xml"});
        if (input == null) {
            try {
                input = getAssets().open("provisioning.xml");
            } catch (FileNotFoundException e) {
                // No problem, provisioning.xml is not necessary.
            } catch (IOException e) {
                LOG.fail("Failed to read provisioning.xml from assets: %s", e);
            }
        }
        if (input == null) {
            try {
                input = new FileInputStream(new File(Path.data(), "provisioning.xml"));//Path.data文件路径
            } catch (FileNotFoundException ignored) {
                // No problem, provisioning.xml is not necessary.
            }
        }

        if (input != null) {
            provisioning = Xml.parse(input);
            if (provisioning == null)
                LOG.fail("Failed to parse provisioning XML");
            try {
                input.close();
            } catch (IOException ignored) {
                // Already read.
            }
        }
        createContext(provisioning);

        listeners.register(this);
        Instance.setObserver(listeners);
        // Set after the observer is installed and before onContextCreated, so code in
        // onContextCreated already sees isRunning() as true.
        mRunning = true;
        onContextCreated();
        GuiContext.instance().onInitialized();
        getPushHandler().register();//lazy_load的方式
        migrateQuickDial();
        initializeAddons();
        // The paid add-ons' subscriptions are checked again with the store and the verifier.
        new IabManager().verifySubscriptions(success -> LOG.info("Subscriptions verified: %b", success));
        Activity.updateApplicationLifecycle();
        Instance.Registration.updateAll();
    }

    @MainThread
    public static void start() {
        final Application instance = instance();
        // The library is loaded before onStart. Repeated start() calls only drain queued pushes.
        loadLibrary();
        if (!isRunning()) {
            instance.onStart();
        }
        instance.handlePushes();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only these four levels flush caches. Other levels fall through to the base class only.
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
                trimMemory();
                break;
            default:
                // Nothing
        }
        super.onTrimMemory(level);
    }

    /**
     * Release cached data.
     * The listeners in {@link #onFlushCache} will be called each time this method is called.
     */
    public void trimMemory() {
        flushCaches();
    }


    private void flushCaches() {
        LOG.info("Flushing caches");
        for (OnFlushCache listener : onFlushCache) {
            listener.onFlushCache();
        }
    }


    public static boolean isRunning() {
        return instance().mRunning;
    }

    /**
     * <p>Handles the specified push notification.</p>
     *
     * <p>Handling consists of supplying the notification to the application at an
     * appropriate point of the application lifecycle so that the notification is
     * resolved by forwarding it to the SIP side.</p>
     *
     * @param push non-nullable map representing the notification.
     */
    public static void handlePush(@NonNull final Map push) {
        // Stage the push for later handling.
        synchronized (sPushes) {
            LOG.info("Push notification %H queued for handling", push);
            sPushes.add(push);
        }
        // Wake up ourselves.
        AndroidUtil.rendezvous(Application::start);
    }

    /**
     * Handles all push notifications previously staged by {@link
     * #handlePush(Map)}.
     */
    @MainThread
    protected void handlePushes() {
        synchronized (sPushes) {
            // The lock is held during handling, so concurrent handlePush callers wait. A failing
            // push is logged and does not stop the rest.
            for (Map push : sPushes) {
                try {
                    LOG.info("Handling push notification %H", push);
                    Instance.Notifications.Push.handle(AndroidUtil.toXml("pushMessage", push));
                } catch (Throwable failure) {
                    LOG.warning("Push handling failed: %s", failure);
                }
            }
            // Failed pushes are cleared too. They are not retried.
            sPushes.clear();
        }
    }

    /**
     * Loads native library if it's not loaded already.
     */
    @MainThread
    public static void loadLibrary() {
        // onLibraryLoaded fires only on the call that actually loads the library.
        if (Instance.library == null) {
            Application app = instance();
            Instance.loadLibrary(app);
            app.onLibraryLoaded();
        }
    }

    public static void setComponentEnabled(@NonNull Class<?> component, @Nullable Boolean enable) {
        Context ctx = AndroidUtil.getContext();
        ComponentName componentName = new ComponentName(ctx, component);
        PackageManager pm = ctx.getPackageManager();
        // null restores the manifest default. DONT_KILL_APP keeps the process alive after the
        // change.
        pm.setComponentEnabledSetting(componentName,
                enable == null
                        ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        : (enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Creates the context eventually with the provisioning data from the
     * supplied {@link Xml}.
     *
     * @param provisioning provisioning data; may be {@code null}.
     */
    @MainThread
    public abstract void createContext(@Nullable Xml provisioning);

    /**
     * Called when library was loaded.
     */
    @MainThread
    protected void onLibraryLoaded() {
    }

    /**
     * The context has been created with any provisioning applied if present.
     */
    @MainThread
    protected abstract void onContextCreated();

    /**
     * Checks accounts and notifies user in case there are none.
     */
    @MainThread
    public abstract void checkAccounts();

    /**
     * Constructs new meta data.
     *
     * @return constructed meta data; never {@code null}, empty when there is no meta data.
     */
    @NonNull
    protected Bundle loadMetaData() {
        // Returns an empty Bundle when the manifest has no meta-data or the lookup fails, so
        // callers never get null from here.
        try {
            final ApplicationInfo info = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) //this can be null if there's no metadata in AndroidManifest
            {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException neverHappen) {
            // The name always exist because we search for the name of the application package which is
            // surely exist.
            LOG.fail(new Location().up(), neverHappen);
        }
        return new Bundle();
    }
    @MainThread
    protected abstract @NonNull
    PushHandler createPushHandler();

    @Override
    @MainThread
    public void onNetworkChangeDetected(@NonNull Network network) {
        // Network changed so we shall re-register for pushes just in case it's needed
        if (network != Network.None) {
            getPushHandler().register();
        }
    }

    /**
     * A path of the theme that is provided by app provider.
     *
     * @return a file containing theme; may be {@code null} for no theme or in case the default is to be active.
     */
    @Nullable
    public File getThemePath() {
        return null;
    }

    public abstract void migrateQuickDial();

    public abstract boolean isZrtpEnabled();

    @Override
    public boolean onCallThroughResult(@NonNull CallEvent callEvent, @NonNull PeerAddress address)
    {
        // Emulators proceed even without telephony. Returning true only means the request was
        // taken; dialing happens later in the permission callback.
        boolean noApp = !GsmCallUtil.checkSystemFeature();
        if (noApp && !Util.isEmulator()) {
            LOG.warning("Device can't call over GSM, call-through failed");
            return false;
        } else {
            Permission
                    .fromStrings("android.permission.WRITE_CONTACTS")
                    .request((permission, status) -> {
                        if (status == Permission.Status.Granted) {
                            // The finally block makes the GSM call go out even when the account or
                            // title is missing or contact creation throws.
                            try {
                                AccountXml account = Instance.Registration.getAccount(callEvent.getAccountId());
                                if (account == null) {
                                    LOG.error("Invalid account %s", callEvent.getAccountId());
                                    return;
                                }
                                String title = account.getString("cth_contact_title");
                                if (TextUtils.isEmpty(title)) {
                                    title = Theme.getString("@call_through_contact");
                                }
                                if (title == null) {
                                    LOG.error("No title for call-through");
                                    return;
                                }
                                // A contact is created only when the account value is exactly "1".
                                if ("1".equals(account.getString("createCallthroughContact"))) {
                                    Util.createCallThroughContact(title, address.get());
                                }
                            } finally {
                                dialGsm(address.get());
                            }
                        } else {
                            // Without the contacts permission the call is dialed with no contact
                            // created.
                            dialGsm(address.get());
                        }
                    });
        }

        // processed
        return true;
    }

    protected void dialGsm(String to) {
        GsmCallUtil.dialGsm(to);
    }

    public void onTaskRemoved() {
        Activity.finishAll();

        flushCaches();
    }

    public static class Path {
        /**
         * Returns a path to the application private data directory.
         *
         * @return non-{@code null} path to application data directory.
         */
        @NonNull
        public static native File data();

        /**
         * Returns a path to the application temporary data directory.
         *
         * @return non-{@code null} path to application temporary data directory.
         */
        @NonNull
        public static native File temp();

        /**
         * Returns a path to the application cached data directory.
         *
         * @return non-{@code null} path to application cached data directory.
         */
        @NonNull
        public static native File cache();
    }

    public interface OnTerminated {
        @MainThread
        void onTerminated();
    }

    public interface OnFlushCache {
        @MainThread
        void onFlushCache();
    }

    /**
     * The list is built lazily if onStart has not built it yet. Not synchronized.
     */
    public ArrayList<IabManager.Addon> getPayedAddons() {
        if (mPayedAddons == null) {
            initializeAddons();
        }
        return mPayedAddons;
    }

    /**
     * This method reads addons.xml, loads
     * the addon tags
     * and saves them into local property
     */
    protected void initializeAddons() {
        // Reset before reading. If addons.xml cannot be opened or read, the list stays empty
        // rather than null.
        mPayedAddons = new ArrayList<>();

        final String ADDON = "addon";
        final String ATTR_ADDON_ID = "id";
        final String ATTR_SUBSCRIPTION = "subscription";

        try (final InputStream input = getAssets().open("addons.xml")) {
            Xml document = Xml.parse(input);

            // Iterating through all child elements of the document
            for (Xml child : document.getChildren()) {
                if (ADDON.equals(child.getName())) {
                    String id = child.getAttribute(ATTR_ADDON_ID);

                    String subscriptionEntry = child.getAttribute(ATTR_SUBSCRIPTION);
                    // Any subscription attribute counts, even an empty one or "0". An addon
                    // without an id is skipped.
                    boolean isSubscription = subscriptionEntry != null;

                    if (id != null) {
                        mPayedAddons.add(new IabManager.Addon(id, isSubscription));
                    }
                }
            }
        } catch (IOException ex) {
            LOG.debug("Error while loading addons:\n" + ex.toString());
        }
    }

}
