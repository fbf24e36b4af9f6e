package cz.dorvezo.softphone.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;

/**
 * The softphone's settings on top of the common ones.
 */
public class SoftphoneGuiContext extends GuiContext {

    public final Preferences.Key<Boolean> pushNotificationsEnabled = new Preferences.Key<>("pushNotificationsEnabled", true);
    public final Preferences.Key<Boolean> incomingCallAsNotification = new Preferences.Key<>("incomingCallAsNotification", false);
    public final Preferences.Key<Boolean> writeToNativeHistory = new Preferences.Key<>("writeToNativeHistory", false);
    public final Preferences.Key<Boolean> usePersistentNotification = new Preferences.Key<>("usePersistentNotifcation", true);
    public final Preferences.Key<String> incomingCallsMode = new Preferences.Key<>("incomingCallsMode", "always");
    public final Preferences.Key<Integer> missedCount = new Preferences.Key<>("missedCount", 0);
    /** "enabled" while native outgoing calls are caught. */
    public final Preferences.Key<String> catchNewNativeOutgoingCall = new Preferences.Key<>("catchNewNativeOutgoingCall", "");
    /** A DialAction value. */
    public final Preferences.Key<String> catchNewNativeOutgoingCallAction = new Preferences.Key<>("catchNewNativeOutgoingCallAction", "");
    /** 1 full call control, 2 full call control without transfer. */
    public final Preferences.Key<Integer> isBusiness = new Preferences.Key<>("isBusiness", 0);
    public final Preferences.Key<Boolean> recordingDisabled = new Preferences.Key<>("recordingDisabled", false);
    public final Preferences.Key<Boolean> askToBecomeDefaultDialer = new Preferences.Key<>("askToBecomeDefaultDialer", true);
    public final Preferences.Key<Boolean> wizardDone = new Preferences.Key<>("wizardDone", false);
    /** DialAction names. */
    public final Preferences.Key<String> dialActionOnTap = new Preferences.Key<>("dialActionOnTap", "call");
    public final Preferences.Key<String> dialActionOnDoubleTap = new Preferences.Key<>("dialActionOnDoubleTap", "off");
    public final Preferences.Key<String> dialActionOnLongPress = new Preferences.Key<>("dialActionOnLongPress", "off");
    /** "none", "sms" or another way of inviting. */
    /** The browser tab's page; empty: none. */
    public final Preferences.Key<String> tabUrl = new Preferences.Key<>("tabUrl", "");
    public final Preferences.Key<String> invitationMode = new Preferences.Key<>("invitationMode", "none");

    /**
     * The interception settings reach the preferences OutgoingCallReceiver reads, which work
     * without the engine.
     */
    public SoftphoneGuiContext() {
        Preferences.OnChanged bridge = key -> OutgoingCallReceiver.setStatus(
                catchNewNativeOutgoingCall.get(), catchNewNativeOutgoingCallAction.get());
        catchNewNativeOutgoingCall.register(bridge);
        catchNewNativeOutgoingCallAction.register(bridge);
    }

    @NonNull
    public static SoftphoneGuiContext instance() {
        return (SoftphoneGuiContext) GuiContext.instance();
    }

    /**
     * The wizard's EULA page, or null when there is no EULA to agree to.
     */
    @Nullable
    public EulaFragmentBase createEulaFragment() {
        return null;
    }
}
