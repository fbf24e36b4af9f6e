package cz.dorvezo.softphone.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * Texts of message and call events.
 */
public class MessageUtil {

    /**
     * The name of the event's first remote party, else its address; "" when there is neither.
     */
    @NonNull
    public static String getEventAddress(@NonNull Event event) {
        if (event.getRemoteUserCount() == 0) {
            return "";
        }
        RemoteUser user = event.getRemoteUser(0);
        if (!TextUtils.isEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        return user.getTransportUri() == null ? "" : user.getTransportUri();
    }

    /**
     * The message text; with several conversations it is led by its sender, "Name: text".
     */
    @NonNull
    public static CharSequence getMessage(@NonNull MessageEvent message, boolean hasMultipleRecipients) {
        String text = message.getText() == null ? "" : message.getText();
        return hasMultipleRecipients ? getEventAddress(message) + ": " + text : text;
    }

    /**
     * Messages can be sent while some account is enabled.
     */
    public static boolean isEnabled() {
        return Instance.Registration.getEnabledAccounts().length > 0;
    }
}
