// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.support;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The engine's callback hub. Each callback goes, on the main thread, to every registered object
 * that implements its interface. The engine calls the hub installed by Instance.setObserver.
 */
public class Listeners {
    private static volatile Listeners sObserver;

    private final Set<Object> mListeners = new LinkedHashSet<>();

    /**
     * Registers the object for every On* interface it implements. An application object replaces
     * an earlier one: a process has one.
     */
    public void register(Object listener) {
        synchronized (mListeners) {
            if (listener instanceof android.app.Application) {
                mListeners.removeIf(old -> old instanceof android.app.Application);
            }
            mListeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * The ringtone for an incoming call, or null for none.
     */
    @Nullable
    public Object getRingtone(@NonNull CallEvent call) {
        return null;
    }

    /**
     * Installs the hub the engine calls. Instance.setObserver comes here.
     */
    public static void setObserver(@Nullable Listeners observer) {
        sObserver = observer;
    }

    @Nullable
    public static Listeners getObserver() {
        return sObserver;
    }

    /**
     * Hands the callback to every listener of the installed hub that implements type: at once on
     * the main thread, else posted to it.
     */
    public static <T> void fire(Class<T> type, Consumer<T> callback) {
        Listeners observer = sObserver;
        if (observer == null) {
            return;
        }
        Runnable dispatch = () -> {
            List<Object> listeners;
            synchronized (observer.mListeners) {
                listeners = new ArrayList<>(observer.mListeners);
            }
            for (Object listener : listeners) {
                if (type.isInstance(listener)) {
                    callback.accept(type.cast(listener));
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            AndroidUtil.handler.post(dispatch);
        }
    }

    public interface OnCallStateChanged {
        void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state);
    }

    public interface OnCallThroughResult {
        boolean onCallThroughResult(@NonNull CallEvent call, @NonNull PeerAddress gsmNumber);
    }

    public interface OnCertificateVerification {
        void onCertificateVerificationFailed(@NonNull String server, @NonNull X509Certificate[] chain, @NonNull String fingerprint);
    }

    public interface OnContactsChanged {
        void onContactsChanged(@NonNull ContactSource source);
    }

    public interface OnEventsChanged {
        void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams);
    }

    public interface OnNetworkChangeDetected {
        void onNetworkChangeDetected(@NonNull Network network);
    }

    public interface OnNewCall {
        void onNewCall(@NonNull CallEvent call);
    }

    public interface OnNewMessage {
        void onNewMessage(@NonNull MessageEvent message);
    }

    public interface OnPushTestArrived {
        void onPushTestArrived(@Nullable String origin);
    }

    public interface OnPushTestScheduled {
        void onPushTestScheduled(@Nullable String origin, @NonNull PushTestScheduleResult result);
    }

    public interface OnRegistrationStateChanged {
        void onRegistrationStateChanged(@NonNull String accountId, @NonNull RegistrationState state);
    }

    public interface OnVoicemail {
        void onVoicemail(@Nullable String origin, @Nullable Voicemail.Record record);
    }
}
