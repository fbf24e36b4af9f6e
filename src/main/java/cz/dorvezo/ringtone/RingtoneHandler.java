package cz.dorvezo.ringtone;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.RingtoneItem;

/**
 * Picks the tone that rings for a call.
 */
public class RingtoneHandler {
    private static final RingtoneHandler INSTANCE = new RingtoneHandler();

    public static RingtoneHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @return the tone for calls of that account: the system's default ringtone
     */
    @NonNull
    public RingtoneItem getCurrentCallTone(@Nullable String accountId) {
        return new RingtoneItem(Settings.System.DEFAULT_RINGTONE_URI);
    }

    /**
     * @param key the name of a tone in res/raw
     * @return that tone, or null when the app has no such tone
     */
    @Nullable
    public Object getRingtone(String key) {
        Context ctx = AndroidUtil.getContext();
        int id = ctx.getResources().getIdentifier(key, "raw", ctx.getPackageName());
        if (id == 0) {
            return null;
        }
        return RingtoneManager.getRingtone(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + id));
    }
}
