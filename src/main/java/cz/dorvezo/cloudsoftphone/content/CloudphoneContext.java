package cz.dorvezo.cloudsoftphone.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.internal.Reprovisioning;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;

import java.io.File;

/**
 * The cloud app's settings: where the cloud server is, the login it gave provisioning for, and
 * whether the theme of that provisioning is in place.
 */
public class CloudphoneContext extends SoftphoneGuiContext {

    private static final String THEME_ZIP = "theme.zip";

    /** Base URL of the cloud server, without a trailing slash. */
    public final Preferences.Key<String> cloudUrl = new Preferences.Key<>("cloudUrl", "https://cloud.example");
    /** The licence page; unless set, the cloud server's "/eula". */
    public final Preferences.Key<String> eulaUrl = new Preferences.Key<String>("eulaUrl", "") {
        @NonNull
        @Override
        public String get() {
            String url = super.get();
            return url.isEmpty() ? cloudUrl.get() + "/eula" : url;
        }
    };
    public final Preferences.Key<String> cloudUser = new Preferences.Key<>("cloudUser", "");
    public final Preferences.Key<String> cloudPassword = new Preferences.Key<>("cloudPassword", "");
    /** The theme was downloaded for the current provisioning. */
    public final Preferences.Key<Boolean> provisioned = new Preferences.Key<>("provisioned", false);

    public CloudphoneContext() {
    }

    @NonNull
    public static CloudphoneContext instance() {
        return (CloudphoneContext) GuiContext.instance();
    }

    /**
     * Reprovisioning logs in again with the saved login.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        Reprovisioning.source = () -> LoginActivity.requestProvisioning(cloudUser.get(), cloudPassword.get());
    }

    @Override
    public EulaFragmentBase createEulaFragment() {
        return new CloudEulaFragment();
    }

    /**
     * Where the downloaded theme zip is kept; it is there only after a download.
     */
    @NonNull
    public static File getThemeZipFile() {
        return new File(AndroidUtil.getApplicationContext().getFilesDir(), THEME_ZIP);
    }

    @Nullable
    public static File getDownloadedThemeZip() {
        File zip = getThemeZipFile();
        return zip.exists() ? zip : null;
    }

    public static boolean wasProvisioned() {
        return instance().provisioned.get();
    }

    public static void onProvisioned() {
        instance().provisioned.set(true);
    }
}
