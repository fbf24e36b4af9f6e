/*
 * Application class that adds provisioning-file checks, the initial screen read from assets, the
 * downloaded theme location and native reset and reprovisioning hooks. After the native library
 * loads, resetIfRequested runs once and again on each onTerminated event. InitialActivity calls
 * getProvisioningFile, getThemePath and reprovision, and onReprovisioningResult reloads the theme
 * and tells the user the outcome.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class CloudphoneApplication extends SoftphoneApplication {

    public static final String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";

    private final AtomicReference<Object> mInitialScreen = new AtomicReference<>();

    @Override
    protected void onLibraryLoaded() {
        super.onLibraryLoaded();
        resetIfRequested();
        // Also run on every later termination, not only at library load.
        onTerminated.add(CloudphoneApplication::resetIfRequested);
    }

    @NonNull
    public static CloudphoneApplication instance() {
        // The cast holds only while this class is the app's Application.
        return (CloudphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Loads lazily with double-checked locking; the AtomicReference itself is stored as a marker
     * for a null result, so loading is not retried, and the marker is turned back into null on
     * return.
     */
    public InitialScreen getInitialScreen() {
        Object value = mInitialScreen.get();
        if (value == null) {
            synchronized (mInitialScreen) {
                value = mInitialScreen.get();
                if (value == null) {
                    InitialScreen actualValue = loadInitialScreen();
                    mInitialScreen.set(value = (actualValue != null ? actualValue : mInitialScreen));
                }
            }
        }
        return (InitialScreen) (value == mInitialScreen ? null : value);
    }

    @NonNull
    public InitialScreen loadInitialScreen() {
        try {
            Xml xml = Xml.parse(getAssets().open("initialScreen.xml"));
            if (xml == null) {
                throw new RuntimeException("Failed to parse initial screen XML");
            }
            return new InitialScreen(xml);
        } catch (IOException ex) {
            LOG.error("Failed to load initial screen XML: %s", ex);
            throw new IllegalStateException(ex);
        }
    }

    @Nullable
    @Override
    public File getThemePath() {
        File file = CloudphoneContext.getDownloadedThemeZip();
        if (file == null) {
            return null;
        } else {
            String name = file.getName();
            return new File(file.getParent(), name.substring(0, name.lastIndexOf('.')));
        }
    }

    /**
     * Reloads the theme, then reports success or failure on a Snackbar when the current activity's
     * content view is a CoordinatorLayout or its direct child, and with a toast otherwise.
     */
    public void onReprovisioningResult(boolean success) {
        LOG.debug("reprovisioning done");
        Theme.instance().reload();
        // inform user about the result
        Context ctx = AndroidUtil.getContext();
        View content = null;
        if (ctx instanceof Activity)
            content = ((Activity) ctx).getContentView();
        if (content == null || !(content instanceof CoordinatorLayout || content.getParent() instanceof CoordinatorLayout)) {
            AndroidUtil.toast(true, success ? R.string.reprovisioning_success : R.string.reprovisioning_fail);
        } else {
            Snackbar.make(content, success ? R.string.reprovisioning_success : R.string.reprovisioning_fail, Snackbar.LENGTH_LONG).show();
        }
    }

    public static native void requestReset();

    public static native void resetIfRequested();

    public File getProvisioningFile() {
        // Lives in the app's private data directory; its existence is what isProvisioned and
        // InitialActivity test.
        return new File(getDir("data", Context.MODE_PRIVATE), "provisioning.xml");
    }

    @Override
    public native void createContext(@Nullable Xml xml);

    @Override
    public boolean isZrtpEnabled() {
        return false;
    }

    @Override
    public boolean isProvisioned() {
        // Both the base state and the provisioning file are required.
        return super.isProvisioned() && getProvisioningFile().exists();
    }
    
    public native void reprovision();
}
