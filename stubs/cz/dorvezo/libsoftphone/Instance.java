// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.History;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.Reprovisioning;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.quickdial.QuickDialInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The engine facade. It keeps the engine's books from what the app hands it: the accounts of the
 * provisioning, the calls and conferences, the synced contacts and the settings. The books belong
 * to the current application object; a new one (as in each test) starts them empty, apart from
 * what is persisted.
 */
public class Instance {
    private static final Log LOG = new Log(Instance.class);
    private static final String LIBRARY = "softphone";

    /**
     * The loaded native library's path; null until loadLibrary.
     */
    public static Object library;

    /**
     * The engine's preferences; null until the context is created from provisioning.
     */
    @Nullable
    public static Preferences preferences;

    /**
     * The app's call handler: the engine's call alerts and "show call" go to it. Null until the
     * app sets one.
     */
    @Nullable
    public static CallHandlerAppInterface callHandler;

    private static Context sBooks;

    /**
     * The app's quick dial store as the engine sees it.
     */
    static final QuickDialInterface QUICK_DIALS = new QuickDialInterface();
    private static boolean sTerminating;
    private static final List<String> sLog = new ArrayList<>();

    /**
     * The engine's log: a timestamped line for each registration change, call, call state move
     * and message, the last 200 of them.
     */
    @NonNull
    public static synchronized String getLog() {
        books();
        StringBuilder text = new StringBuilder();
        for (String line : sLog) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    static synchronized void log(String format, Object... args) {
        books();
        sLog.add(String.format(Locale.US, "%tF %<tT.%<tL ", java.lang.System.currentTimeMillis()) + String.format(Locale.US, format, args));
        if (sLog.size() > 200) {
            sLog.remove(0);
        }
    }

    public static void loadLibrary(Context context) {
        if (library != null) {
            return;
        }
        String name = java.lang.System.mapLibraryName(LIBRARY);
        try {
            java.lang.System.loadLibrary(LIBRARY);
            library = name;
        } catch (UnsatisfiedLinkError notFound) {
            // Not on the path, or loaded by another class loader already: load a copy by path.
            List<String> dirs = new ArrayList<>();
            for (String dir : String.valueOf(java.lang.System.getProperty("java.library.path")).split(File.pathSeparator)) {
                dirs.add(dir);
            }
            dirs.add("target/native");
            for (String dir : dirs) {
                File file = new File(dir, name);
                if (file.isFile()) {
                    try {
                        File copy = File.createTempFile("lib" + LIBRARY, ".so");
                        copy.deleteOnExit();
                        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        java.lang.System.load(copy.getAbsolutePath());
                        library = copy.getAbsolutePath();
                        return;
                    } catch (IOException e) {
                        LOG.error("Cannot copy %s: %s", file, e);
                    }
                }
            }
            throw notFound;
        }
    }

    public static void setObserver(Listeners observer) {
        Listeners.setObserver(observer);
    }

    public static void setCallHandler(@Nullable CallHandlerAppInterface handler) {
        callHandler = handler;
    }

    /**
     * Starts the books afresh when the application object has changed.
     */
    private static synchronized void books() {
        Context context = AndroidUtil.getApplicationContext();
        if (context != sBooks) {
            sBooks = context;
            sTerminating = false;
            sLog.clear();
            Calls.sLive.clear();
            Calls.sActive = null;
            Registration.sAccounts.clear();
            Registration.sStates.clear();
            Registration.sSubscriptions.clear();
            Contacts.sContacts.clear();
            Network.sLast = null;
        }
    }

    /**
     * The process has ended: the status notification is gone, and the books start afresh.
     */
    public static synchronized void processEnded() {
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Notifications.STATUS_ID);
        sBooks = null;
    }

    private static Context context() {
        return AndroidUtil.getApplicationContext();
    }

    private static SharedPreferences store(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // ---- Called by the native library (stubs/native/softphone.c) ----

    /**
     * 0 data, 1 temp, 2 cache directory of the app.
     */
    static File nativePath(int which) {
        Context context = context();
        File dir = which == 0 ? context.getDir("data", Context.MODE_PRIVATE)
                : which == 1 ? new File(context.getCacheDir(), "temp") : context.getCacheDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * Creates the engine context: preferences, and the accounts and preference values of the
     * provisioning. Accounts are its "account" elements, directly or inside "accounts";
     * preference values are the children of its "preferences" element; the items of its
     * "quickDials" element (QuickDial.xml's form) replace the app's quick dials.
     */
    static void nativeCreateContext(@Nullable Xml provisioning) {
        books();
        preferences = new Preferences();
        List<AccountXml> accounts = new ArrayList<>();
        if (provisioning != null) {
            for (Xml child : provisioning.getChildren()) {
                if ("account".equals(child.getName())) {
                    accounts.add(new AccountXml(child, "account" + (accounts.size() + 1)));
                } else if ("accounts".equals(child.getName())) {
                    for (Xml account : child.getChildren()) {
                        accounts.add(new AccountXml(account, "account" + (accounts.size() + 1)));
                    }
                } else if ("quickDials".equals(child.getName())) {
                    QUICK_DIALS.loadFromXml(child);
                } else if ("preferences".equals(child.getName())) {
                    for (Xml value : child.getChildren()) {
                        String text = child.getChildValue(value.getName());
                        if (text != null) {
                            Preferences.apply(value.getName(), text);
                        }
                    }
                }
            }
        }
        Registration.setAccounts(accounts);
        Network.watch();
        LOG.info("Context created with %d accounts", accounts.size());
    }

    static void nativeRequestReset() {
        store("sdk_state").edit().putBoolean("resetRequested", true).apply();
    }

    /**
     * A requested reset wipes the provisioning, the preferences, the settings and the history.
     */
    static void nativeResetIfRequested() {
        if (!store("sdk_state").getBoolean("resetRequested", false)) {
            return;
        }
        LOG.info("Resetting as requested");
        new File(nativePath(0), "provisioning.xml").delete();
        Preferences.clear();
        store(Settings.FILE).edit().clear().apply();
        History.clear();
        Registration.setAccounts(new ArrayList<>());
        store("sdk_state").edit().clear().apply();
    }

    /**
     * Gets provisioning again from Reprovisioning.source on a background thread; a good one is
     * saved as data/provisioning.xml and applied, then the app's onReprovisioningResult(boolean)
     * is called on the main thread.
     */
    static void nativeReprovision(final Object application) {
        new Thread(() -> {
            Xml xml = null;
            try {
                if (Reprovisioning.source != null) {
                    xml = Reprovisioning.source.call();
                }
            } catch (Exception e) {
                LOG.error("Reprovisioning failed: %s", e);
            }
            final Xml provisioning = xml;
            AndroidUtil.handler.post(() -> {
                if (provisioning != null) {
                    provisioning.save(new File(nativePath(0), "provisioning.xml"));
                    nativeCreateContext(provisioning);
                    Registration.updateAll();
                }
                try {
                    Method result = application.getClass().getMethod("onReprovisioningResult", boolean.class);
                    result.invoke(application, provisioning != null);
                } catch (ReflectiveOperationException e) {
                    LOG.error("No reprovisioning result handler: %s", e);
                }
            });
        }, "reprovision").start();
    }

    /**
     * The telecom call of a call changed: holding, active and disconnected hold, resume and end
     * the call; on any other change the app hears the call's state again.
     */
    static void nativeTelecomStateChanged(CallEvent call) {
        Calls.Live live = Calls.live(call);
        if (live == null) {
            return;
        }
        switch (live.telecom == null ? android.telecom.Call.STATE_NEW : live.telecom.getState()) {
            case android.telecom.Call.STATE_HOLDING:
                Calls.setHeld(call, true);
                break;
            case android.telecom.Call.STATE_ACTIVE:
                Calls.setHeld(call, false);
                break;
            case android.telecom.Call.STATE_DISCONNECTED:
                Calls.hangUp(call);
                break;
            default:
                Listeners.fire(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(call, live.state));
        }
    }

    // ---- The books ----

    /**
     * The running calls and their conferences. A call moves through Call.State and each move is
     * told to OnCallStateChanged; a new call is told to OnNewCall first.
     */
    public static class Calls {
        static final Map<Long, Live> sLive = new LinkedHashMap<>();
        static String sActive;
        private static int sGenerated;

        static final class Live {
            final CallEvent call;
            Call.State state;
            String conference;
            boolean held;
            boolean muted;
            boolean recording;
            boolean recorded;
            boolean video;
            long established;
            final StringBuilder dtmf = new StringBuilder();
            String transferredTo;
            Object ringtone;
            android.telecom.Call telecom;

            Live(CallEvent call, Call.State state, boolean video) {
                this.call = call;
                this.state = state;
                this.video = video;
            }
        }

        @Nullable
        static synchronized Live live(CallEvent call) {
            books();
            return call == null ? null : sLive.get(call.getEventId());
        }

        static synchronized List<Live> all() {
            books();
            return new ArrayList<>(sLive.values());
        }

        /**
         * The state of the call; Terminated once it is closed.
         */
        public static Call.State getState(CallEvent call) {
            Live live = live(call);
            return live == null ? Call.State.Terminated : live.state;
        }

        /**
         * Ends the call's life: a running call is hung up first, then the engine forgets it.
         */
        public static void close(CallEvent call) {
            Live live = live(call);
            if (live == null) {
                return;
            }
            if (!live.state.isTerminal()) {
                hangUp(call);
            }
            synchronized (Calls.class) {
                sLive.remove(call.getEventId());
            }
        }

        public static boolean offersIncomingVideo(CallEvent call) {
            Live live = live(call);
            return live != null && live.video && call.getDirection() == 1 && live.established == 0;
        }

        public static int getNonTerminalCount() {
            int count = 0;
            for (Live live : all()) {
                if (!live.state.isTerminal()) {
                    count++;
                }
            }
            return count;
        }

        public static Call.Statistics getStatistics(CallEvent call) {
            Call.Statistics statistics = new Call.Statistics();
            if (getState(call) == Call.State.Established) {
                statistics.avgRoundTripTimeInMilliseconds = 0;
            }
            return statistics;
        }

        public static Call.HoldStates isHeld(CallEvent call) {
            Live live = live(call);
            return new Call.HoldStates(live != null && live.held ? Call.HoldState.Held : Call.HoldState.None, Call.HoldState.None);
        }

        public static Call.RecordingStatus isRecording(CallEvent call) {
            Live live = live(call);
            return live != null && live.recording ? Call.RecordingStatus.Recording : Call.RecordingStatus.Off;
        }

        public static void setHeld(CallEvent call, boolean held) {
            Live live = live(call);
            if (live != null && !live.state.isTerminal() && live.held != held) {
                live.held = held;
                Listeners.fire(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(call, live.state));
            }
        }

        /**
         * Silences a ringing incoming call; it keeps ringing at the caller.
         */
        public static void ignoreIncoming(CallEvent call) {
            Live live = live(call);
            if (live != null && (live.state == Call.State.IncomingRinging || live.state == Call.State.IncomingTrying)) {
                move(live, Call.State.IncomingIgnored);
            }
        }

        // -- Call control; no media flows, each only moves the books. --

        /**
         * Places a call from the account (null: the default account) to uri. It starts at Trying
         * and becomes the active conference; it fails with Error when there is no such account.
         * An account with a "callThroughNumber" hands the call to OnCallThroughResult instead and
         * ends it. With maxNumberOfConcurrentCalls (above 0) calls running, the call is refused
         * (null) and the app's call handler shows its max-calls alert; so too, with its no-network
         * or microphone alert, with no network or without RECORD_AUDIO.
         */
        @Nullable
        public static CallEvent place(@Nullable String accountId, @NonNull String uri, @NonNull Call.DesiredMedia media) {
            int max = preferences == null ? 0 : preferences.maxNumberOfConcurrentCalls.get();
            if (max > 0 && getNonTerminalCount() >= max) {
                if (callHandler != null) {
                    callHandler.showMaxCallAlert(max);
                }
                return null;
            }
            boolean offline = Network.get() == cz.dorvezo.libsoftphone.network.Network.None;
            if (offline || !AndroidUtil.checkPermission(android.Manifest.permission.RECORD_AUDIO)) {
                if (callHandler != null) {
                    if (offline) {
                        callHandler.showNoNetworkAlert();
                    } else {
                        callHandler.showMicrophoneAlert();
                    }
                }
                return null;
            }
            AccountXml account = Registration.getAccount(accountId != null ? accountId : Registration.getDefaultAccountId());
            CallEvent call = History.addCall(account == null ? accountId : account.getId(),
                    account == null ? null : account.getString("title"), uri, null, 2, 1);
            Live live = start(call, Call.State.Trying, media == Call.DesiredMedia.Video);
            String callThrough = account == null ? null : account.getString("callThroughNumber");
            if (account == null) {
                if (callHandler != null) {
                    callHandler.showRegistrationAlert();
                }
                move(live, Call.State.Error);
            } else if (callThrough != null && !callThrough.isEmpty()) {
                if (callHandler != null) {
                    callHandler.showCallThroughAlert();
                }
                Listeners.fire(Listeners.OnCallThroughResult.class, l -> l.onCallThroughResult(call, new PeerAddress(callThrough)));
                move(live, Call.State.Terminated);
            }
            return call;
        }

        /**
         * Answers an incoming call, which becomes the active conference.
         */
        public static void answer(CallEvent call, @NonNull Call.DesiredMedia media) {
            Live live = live(call);
            if (live != null && call.getDirection() == 1 && live.established == 0 && !live.state.isTerminal()) {
                live.video = media == Call.DesiredMedia.Video;
                Conferences.setActive(live.conference);
                move(live, Call.State.Established);
            }
        }

        public static void reject(CallEvent call) {
            Live live = live(call);
            if (live != null && call.getDirection() == 1 && live.established == 0) {
                move(live, Call.State.IncomingRejected);
            }
        }

        /**
         * Ends the call from this side: Terminated, or IncomingRejected for an unanswered one.
         */
        public static void hangUp(CallEvent call) {
            Live live = live(call);
            if (live != null) {
                move(live, call.getDirection() == 1 && live.established == 0 ? Call.State.IncomingRejected : Call.State.Terminated);
            }
        }

        public static void hangUpAll() {
            for (Live live : all()) {
                hangUp(live.call);
            }
        }

        /**
         * The far end's move: Established answers an outgoing call; Busy, Error, Unauthorized and
         * Terminated end a call; IncomingMissed (the caller gave up), IncomingAnsweredElsewhere
         * and IncomingForwarded end an unanswered incoming call.
         */
        public static void remote(CallEvent call, @NonNull Call.State state) {
            Live live = live(call);
            if (live != null) {
                move(live, state);
            }
        }

        public static void setMuted(CallEvent call, boolean muted) {
            Live live = live(call);
            if (live != null) {
                live.muted = muted;
            }
        }

        public static boolean isMuted(CallEvent call) {
            Live live = live(call);
            return live != null && live.muted;
        }

        /**
         * Records an established call; the history marks it as recorded.
         */
        public static void setRecording(CallEvent call, boolean recording) {
            Live live = live(call);
            if (live != null && live.state == Call.State.Established && live.recording != recording) {
                live.recording = recording;
                live.recorded |= recording;
                Listeners.fire(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(call, live.state));
            }
        }

        /**
         * Sends the digits on an established call.
         */
        public static void sendDtmf(CallEvent call, @NonNull String digits) {
            Live live = live(call);
            if (live != null && live.state == Call.State.Established) {
                live.dtmf.append(digits);
            }
        }

        /**
         * The digits sent on the call so far.
         */
        @NonNull
        public static String getDtmf(CallEvent call) {
            Live live = live(call);
            return live == null ? "" : live.dtmf.toString();
        }

        /**
         * Transfers the call to uri (blind); the call ends as Terminated.
         */
        public static void transfer(CallEvent call, @NonNull String uri) {
            Live live = live(call);
            if (live != null && !live.state.isTerminal()) {
                live.transferredTo = uri;
                move(live, Call.State.Terminated);
            }
        }

        /**
         * Lets the user choose one of the config's actions for its remote user: the app's call
         * handler presents its dial action sheet.
         */
        public static void chooseDialAction(@NonNull CallActionSheetConfig config) {
            if (callHandler != null) {
                callHandler.presentDialActionSheet(config);
            }
        }

        static Live start(CallEvent call, Call.State state, boolean video) {
            Live live = new Live(call, state, video);
            try {
                JSONObject codecs = new JSONObject().put("audio", new JSONObject().put("out", "0"));
                if (video) {
                    codecs.put("video", new JSONObject().put("out", "96"));
                }
                call.transients = new Json.Dict(new JSONObject().put("notifyUser", true)
                        .put("netInterfaceName", Network.get().name()).put("codecs", codecs));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            synchronized (Calls.class) {
                books();
                live.conference = Conferences.generate("conf");
                sLive.put(call.getEventId(), live);
            }
            if (call.getDirection() == 2) {
                Conferences.setActive(live.conference);
            }
            log("Call %d %s %s: %s", call.getEventId(), call.getDirection() == 2 ? "to" : "from",
                    call.getRemoteUser().getTransportUri(), state);
            Listeners.fire(Listeners.OnNewCall.class, l -> l.onNewCall(call));
            Listeners.fire(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(call, state));
            if (state == Call.State.IncomingRinging && Listeners.getObserver() != null) {
                live.ringtone = Listeners.getObserver().getRingtone(call);
            }
            return live;
        }

        static void move(Live live, Call.State state) {
            synchronized (Calls.class) {
                if (live.state.isTerminal() || live.state == state) {
                    return;
                }
                live.state = state;
                if (state != Call.State.IncomingRinging && state != Call.State.IncomingTrying) {
                    live.ringtone = null;
                }
                if (state == Call.State.Established) {
                    live.established = java.lang.System.currentTimeMillis();
                } else if (state.isTerminal()) {
                    live.recording = false;
                    int result = live.established != 0 ? 1
                            : state == Call.State.IncomingMissed ? 2
                            : state == Call.State.IncomingRejected ? 4
                            : state == Call.State.IncomingAnsweredElsewhere || state == Call.State.IncomingForwarded ? 16 : 8;
                    long duration = live.established == 0 ? 0 : (java.lang.System.currentTimeMillis() - live.established) / 1000;
                    History.finishCall(live.call, result, duration, live.recorded);
                }
            }
            if (state == Call.State.IncomingMissed) {
                // The GUI's count of missed calls, which the app shows and clears.
                Object missed = Preferences.read("missedCount");
                Preferences.apply("missedCount", String.valueOf(missed instanceof Integer ? (Integer) missed + 1 : 1));
            }
            log("Call %d: %s", live.call.getEventId(), state);
            Listeners.fire(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(live.call, state));
        }

        /**
         * The live call Telecom shows as that telecom call, which it keeps: the one whose remote
         * address is the call's handle; null for any other call (a GSM one).
         */
        @Nullable
        public static CallEvent forTelecom(android.telecom.Call call) {
            android.net.Uri handle = call.getDetails() == null ? null : call.getDetails().getHandle();
            for (Live live : all()) {
                if (handle != null && !live.state.isTerminal() && handle.toString().equals(live.call.getRemoteUser().getTransportUri())) {
                    live.telecom = call;
                    return live.call;
                }
            }
            return null;
        }

        /**
         * Calls grouped in conferences; each call starts in a conference of its own. The calls of
         * the active conference are not held, the established ones of the others are.
         */
        public static class Conferences {

            public static String[] list() {
                return list(null);
            }

            public static String[] list(@Nullable String streamKey) {
                Set<String> ids = new LinkedHashSet<>();
                for (Live live : all()) {
                    if (streamKey == null || streamKey.equals(live.call.getStream().key)) {
                        ids.add(live.conference);
                    }
                }
                return ids.toArray(new String[0]);
            }

            public static CallEvent[] getCalls(@Nullable String conferenceId) {
                List<CallEvent> calls = new ArrayList<>();
                for (Live live : all()) {
                    if (live.conference.equals(conferenceId)) {
                        calls.add(live.call);
                    }
                }
                return calls.toArray(new CallEvent[0]);
            }

            public static CallEvent[] getCalls(CallEvent call) {
                return getCalls(get(call));
            }

            @Nullable
            public static String get(CallEvent call) {
                Live live = live(call);
                return live == null ? null : live.conference;
            }

            public static synchronized String generate(String prefix) {
                return prefix + (++sGenerated);
            }

            public static void move(CallEvent call, String conferenceId) {
                Live live = live(call);
                if (live != null) {
                    live.conference = conferenceId;
                }
            }

            public static void setActive(String conferenceId) {
                sActive = conferenceId;
                for (Live live : all()) {
                    if (live.conference.equals(conferenceId)) {
                        setHeld(live.call, false);
                    } else if (live.state == Call.State.Established) {
                        setHeld(live.call, true);
                    }
                }
            }

            @Nullable
            public static String getActive() {
                String active = sActive;
                return getCalls(active).length == 0 ? null : active;
            }

            public static int count() {
                return list().length;
            }

            public static int getSize(CallEvent call) {
                return getCalls(call).length;
            }

            public static int getSize(String conferenceId) {
                return getCalls(conferenceId).length;
            }

            /**
             * Takes the call out into a conference of its own.
             */
            public static void split(CallEvent call, boolean activate) {
                String conference = generate("split");
                move(call, conference);
                if (activate) {
                    setActive(conference);
                }
            }

            /**
             * Connects the far ends of the two calls; both calls end as Terminated.
             */
            public static void attendedTransfer(CallEvent from, CallEvent to) {
                Live source = live(from);
                Live target = live(to);
                if (source == null || target == null || source.state.isTerminal() || target.state.isTerminal()) {
                    return;
                }
                source.transferredTo = to.getRemoteUser().getTransportUri();
                target.transferredTo = from.getRemoteUser().getTransportUri();
                Calls.move(source, Call.State.Terminated);
                Calls.move(target, Call.State.Terminated);
            }
        }
    }

    /**
     * The address book as synced, by contact id. A contact is a dictionary: id, source,
     * displayName, sortKey, contactEntries[] (uri, type: tel, sip, email or url; label).
     */
    public static class Contacts {
        static final Map<String, JSONObject> sContacts = new LinkedHashMap<>();

        /**
         * Reads the address book (with READ_CONTACTS granted) and tells OnContactsChanged.
         */
        public static void sync(ContactSource source) {
            books();
            Map<String, JSONObject> contacts = new LinkedHashMap<>();
            if (AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS)) {
                Map<String, String> types = new HashMap<>();
                types.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "tel");
                types.put(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "sip");
                types.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "email");
                types.put(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, "url");
                String[] columns = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA3};
                try (Cursor cursor = context().getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, null, null, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        String type = types.get(cursor.getString(2));
                        if (type == null || cursor.getString(3) == null) {
                            continue;
                        }
                        String id = cursor.getString(0);
                        JSONObject contact = contacts.get(id);
                        if (contact == null) {
                            String name = cursor.getString(1) == null ? "" : cursor.getString(1);
                            contact = new JSONObject().put("id", id).put("source", source.name())
                                    .put("displayName", name).put("sortKey", name.toLowerCase())
                                    .put("contactEntries", new JSONArray());
                            contacts.put(id, contact);
                        }
                        contact.getJSONArray("contactEntries").put(new JSONObject().put("uri", cursor.getString(3))
                                .put("type", type).put("label", cursor.getString(4) == null ? type : cursor.getString(4)));
                    }
                } catch (JSONException | RuntimeException e) {
                    LOG.error("Address book not read: %s", e);
                }
            }
            synchronized (Contacts.class) {
                sContacts.clear();
                sContacts.putAll(contacts);
            }
            Listeners.fire(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source));
        }

        public static File getAvatarPath(ContactSource source, String avatar) {
            return new File(new File(nativePath(2), "avatars/" + source.name().toLowerCase()), avatar);
        }

        /**
         * The synced contacts, ordered by "sortKey".
         */
        public static synchronized List<Json.Dict> list() {
            books();
            List<Json.Dict> list = new ArrayList<>();
            for (JSONObject contact : sContacts.values()) {
                list.add(new Json.Dict(contact));
            }
            list.sort((a, b) -> a.get("sortKey").asString().compareTo(b.get("sortKey").asString()));
            return list;
        }

        @Nullable
        public static synchronized Json.Dict get(ContactId id) {
            books();
            JSONObject contact = id == null ? null : sContacts.get(id.id);
            return contact == null ? null : new Json.Dict(contact);
        }

        /**
         * The synced contact with an entry of that address (digits compared for numbers), with the
         * entry's "label"; or null.
         */
        @Nullable
        public static Json.Dict find(@Nullable String uri) {
            if (uri == null) {
                return null;
            }
            String wanted = key(uri);
            synchronized (Contacts.class) {
                books();
                for (JSONObject contact : sContacts.values()) {
                    JSONArray entries = contact.optJSONArray("contactEntries");
                    for (int i = 0; entries != null && i < entries.length(); i++) {
                        JSONObject entry = entries.optJSONObject(i);
                        if (entry != null && wanted.equals(key(entry.optString("uri")))) {
                            try {
                                return new Json.Dict(new JSONObject(contact.toString()).put("label", entry.optString("label")));
                            } catch (JSONException e) {
                                return null;
                            }
                        }
                    }
                }
            }
            return null;
        }

        private static String key(String uri) {
            String plain = uri.replaceFirst("^(sips?|tel):", "");
            String digits = plain.replaceAll("[\\s()./-]", "");
            return digits.matches("\\+?[0-9*#]+") ? digits.replace("+", "") : plain.toLowerCase();
        }

        /**
         * Contacts reachable over IP, enabled by the setting "smartContacts": while it is on, the
         * synced contacts are.
         */
        public static class Smart {

            public static boolean isEnabled() {
                Object value = Preferences.read("smartContacts");
                return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
            }

            /**
             * The synced contact with an entry of that address while smart contacts are on; or null.
             */
            @Nullable
            public static Json.Dict find(@Nullable String uri) {
                return isEnabled() ? Contacts.find(uri) : null;
            }

            /**
             * There is no invitation server: every recipient comes back as WAITING_FOR_SENDING,
             * for the device to send, on the main thread.
             */
            public static Handle invite(String[] recipients, String message, InviteCallback callback) {
                JSONArray invitations = new JSONArray();
                try {
                    for (String recipient : recipients) {
                        invitations.put(new JSONObject().put("invitee", recipient).put("status", "WAITING_FOR_SENDING"));
                    }
                } catch (JSONException e) {
                    return null;
                }
                AndroidUtil.handler.post(() -> callback.onInvited(null, new Json.Array(invitations)));
                return new Handle();
            }
        }

        public interface InviteCallback {
            void onInvited(@Nullable String message, Json.Array invitations);
        }
    }

    /**
     * The history: calls and messages in streams.
     */
    public static class Events {

        public static StreamFetchResult fetch(StreamQuery query) {
            return History.fetch(query);
        }

        public static EventFetchResult fetch(EventQuery query) {
            return History.fetch(query, null);
        }

        public static EventFetchResult fetch(EventQuery query, EventPaging paging) {
            return History.fetch(query, paging);
        }

        public static void remove(long[] eventIds) {
            History.remove(eventIds);
        }

        public static void remove(CallEventQuery query) {
            History.remove(query);
        }

        /**
         * Sends a text from the account (null: the default one) to uri: an outgoing message of
         * that conversation.
         */
        @NonNull
        public static MessageEvent sendMessage(@Nullable String accountId, @NonNull String uri, @NonNull String text) {
            log("Message to %s", uri);
            return History.addMessage(accountId != null ? accountId : Registration.getDefaultAccountId(), uri, null, 2, text);
        }
    }

    public static class Network {
        static cz.dorvezo.libsoftphone.network.Network sLast;
        private static Context sWatched;

        @SuppressWarnings("deprecation")
        public static cz.dorvezo.libsoftphone.network.Network get() {
            ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return cz.dorvezo.libsoftphone.network.Network.None;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return cz.dorvezo.libsoftphone.network.Network.Wifi;
                case ConnectivityManager.TYPE_MOBILE:
                    return cz.dorvezo.libsoftphone.network.Network.Mobile;
                default:
                    return cz.dorvezo.libsoftphone.network.Network.Other;
            }
        }

        /**
         * Tells OnNetworkChangeDetected of each change of the current network.
         */
        @SuppressWarnings("deprecation")
        static synchronized void watch() {
            sLast = get();
            if (sWatched == context()) {
                return;
            }
            sWatched = context();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cz.dorvezo.libsoftphone.network.Network now = get();
                    if (now != sLast) {
                        sLast = now;
                        Listeners.fire(Listeners.OnNetworkChangeDetected.class, l -> l.onNetworkChangeDetected(now));
                    }
                }
            };
            context().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        public static class Certificates {

            /**
             * Trusts the certificate with that fingerprint for the server from now on.
             */
            public static void addException(String server, String fingerprint) {
                Settings.setPrivateValue("certificates", server, fingerprint);
                Registration.updateAll();
            }
        }
    }

    public static class Notifications {
        public static final String CHANNEL_ID = "status";
        private static final int STATUS_ID = 1;

        /**
         * Posts or updates the status notification, on the engine's channel.
         */
        public static void update(Notification notification) {
            NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_LOW));
            }
            manager.notify(STATUS_ID, notification);
        }

        /**
         * A push message: an element whose children carry the values. "type" is "call" (the
         * default), "message", "cancel", "voicemail" or "pushTest"; "from" the caller's address,
         * "name" the caller's name, "account" the account id (default: the default account),
         * "video" "1" for a video call, "text" the message text, "new"/"old" voicemail counts.
         * A call rings as IncomingRinging; "cancel" ends the ringing call from "from" as missed.
         */
        public static class Push {

            public static void handle(Xml push) {
                String type = value(push, "type");
                String from = value(push, "from");
                String account = value(push, "account");
                if (account == null) {
                    account = Registration.getDefaultAccountId();
                }
                final String origin = account;
                if ("message".equals(type) && from != null) {
                    String text = value(push, "text");
                    MessageEvent message = History.addMessage(account, from, value(push, "name"), 1, text == null ? "" : text);
                    log("Message from %s", from);
                    Listeners.fire(Listeners.OnNewMessage.class, l -> l.onNewMessage(message));
                } else if ("cancel".equals(type)) {
                    for (Calls.Live live : Calls.all()) {
                        if (live.state == Call.State.IncomingRinging || live.state == Call.State.IncomingIgnored) {
                            if (from == null || from.equals(live.call.getRemoteUser().getTransportUri())) {
                                Calls.move(live, Call.State.IncomingMissed);
                            }
                        }
                    }
                } else if ("voicemail".equals(type)) {
                    Voicemail.Record record = new Voicemail.Record(number(value(push, "new")), number(value(push, "old")));
                    Listeners.fire(Listeners.OnVoicemail.class, l -> l.onVoicemail(origin, record));
                } else if ("pushTest".equals(type)) {
                    String pushOrigin = value(push, "origin");
                    Listeners.fire(Listeners.OnPushTestArrived.class, l -> l.onPushTestArrived(pushOrigin));
                } else if ((type == null || "call".equals(type)) && from != null) {
                    AccountXml accountXml = Registration.getAccount(account);
                    // A caller without a name is named by its quick dial item, if it has one.
                    String name = value(push, "name");
                    String record = QUICK_DIALS.findRecordIdForCallee(new PeerAddress(from));
                    if (name == null && !record.isEmpty()) {
                        name = QUICK_DIALS.findQuickDialRecordForId(record).name;
                    }
                    CallEvent call = History.addCall(account, accountXml == null ? null : accountXml.getString("title"),
                            from, name, 1, 1);
                    Calls.start(call, Call.State.IncomingRinging, "1".equals(value(push, "video")));
                } else {
                    LOG.warning("Push ignored: type %s, from %s", type, from);
                }
            }

            @Nullable
            private static String value(Xml push, String name) {
                String value = push.getAttribute(name);
                return value != null ? value : push.getChildValue(name);
            }

            private static int number(@Nullable String text) {
                try {
                    return text == null ? 0 : Integer.parseInt(text.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
    }

    /**
     * The accounts of the provisioning. No SIP server: updateAll registers the enabled accounts.
     */
    public static class Registration {
        static final List<AccountXml> sAccounts = new ArrayList<>();
        static final Map<String, RegistrationState> sStates = new HashMap<>();
        static final Set<String> sSubscriptions = new HashSet<>();

        static synchronized void setAccounts(List<AccountXml> accounts) {
            books();
            sAccounts.clear();
            sAccounts.addAll(accounts);
            sStates.clear();
        }

        private static synchronized List<AccountXml> accounts() {
            books();
            return new ArrayList<>(sAccounts);
        }

        /**
         * Enabled accounts become Registered (None while terminating), the others None; each is
         * told to OnRegistrationStateChanged. An account on "transport" tls stays None until its
         * "host"'s certificate is trusted: OnCertificateVerification is told its fingerprint on the
         * main thread after the current event, as the engine's network thread would tell it.
         */
        public static void updateAll() {
            update(false);
        }

        /**
         * With retry, only the enabled accounts that are not registered are tried again.
         */
        static void update(boolean retry) {
            for (AccountXml account : accounts()) {
                if (retry && (!account.isEnabled() || getRegistrationState(account.getId()) == RegistrationState.Registered)) {
                    continue;
                }
                boolean up = account.isEnabled() && !State.isTerminating();
                String host = String.valueOf(account.getString("host"));
                String fingerprint = Integer.toHexString(host.hashCode()).toUpperCase();
                if (up && "tls".equals(account.getString("transport")) && !fingerprint.equals(Settings.getPrivateValue("certificates", host))) {
                    up = false;
                    AndroidUtil.handler.post(() -> Listeners.fire(Listeners.OnCertificateVerification.class, l -> l.onCertificateVerificationFailed(host, new X509Certificate[0], fingerprint)));
                }
                setState(account.getId(), up ? RegistrationState.Registered : RegistrationState.None);
            }
        }

        static void unregisterAll() {
            for (AccountXml account : accounts()) {
                setState(account.getId(), RegistrationState.None);
            }
        }

        private static void setState(String accountId, RegistrationState state) {
            synchronized (Registration.class) {
                sStates.put(accountId, state);
            }
            log("Registration of %s: %s", accountId, state);
            Listeners.fire(Listeners.OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(accountId, state));
        }

        @Nullable
        public static AccountXml getAccount(@Nullable String accountId) {
            for (AccountXml account : accounts()) {
                if (account.getId().equals(accountId)) {
                    return account;
                }
            }
            return null;
        }

        /**
         * The account marked default="1", else the first enabled one, else the first one.
         */
        @Nullable
        public static String getDefaultAccountId() {
            List<AccountXml> accounts = accounts();
            for (AccountXml account : accounts) {
                if ("1".equals(account.getString("default"))) {
                    return account.getId();
                }
            }
            for (AccountXml account : accounts) {
                if (account.isEnabled()) {
                    return account.getId();
                }
            }
            return accounts.isEmpty() ? null : accounts.get(0).getId();
        }

        public static synchronized RegistrationState getRegistrationState(String accountId) {
            books();
            RegistrationState state = sStates.get(accountId);
            return state == null ? RegistrationState.None : state;
        }

        public static RegistrationState getRegistrationState(int accountIndex) {
            List<AccountXml> accounts = accounts();
            return accountIndex < 0 || accountIndex >= accounts.size() ? RegistrationState.None
                    : getRegistrationState(accounts.get(accountIndex).getId());
        }

        public static int getAccountIndex(String accountId) {
            List<AccountXml> accounts = accounts();
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getId().equals(accountId)) {
                    return i;
                }
            }
            return -1;
        }

        public static int getAccountCount() {
            return accounts().size();
        }

        public static int[] getEnabledAccountIndexes() {
            List<AccountXml> accounts = accounts();
            List<Integer> enabled = new ArrayList<>();
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).isEnabled()) {
                    enabled.add(i);
                }
            }
            int[] indexes = new int[enabled.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = enabled.get(i);
            }
            return indexes;
        }

        public static AccountXml[] getEnabledAccounts() {
            List<AccountXml> enabled = new ArrayList<>();
            for (AccountXml account : accounts()) {
                if (account.isEnabled()) {
                    enabled.add(account);
                }
            }
            return enabled.toArray(new AccountXml[0]);
        }

        public static boolean readyForVideo(String accountId) {
            return getRegistrationState(accountId) == RegistrationState.Registered;
        }

        /**
         * Watches the busy state of uri through the account.
         */
        public static synchronized void subscribeForDialogEvents(String accountId, String uri) {
            books();
            sSubscriptions.add(accountId + " " + uri);
        }

        public static synchronized void unsubscribeForDialogEvents(String accountId, String uri) {
            books();
            sSubscriptions.remove(accountId + " " + uri);
        }
    }

    /**
     * Private values (hive, key) and add-on flags, persisted.
     */
    public static class Settings {
        static final String FILE = "sdk_settings";

        @Nullable
        public static String getPrivateValue(String hive, String key) {
            return store(FILE).getString(hive + "/" + key, null);
        }

        public static void setPrivateValue(String hive, String key, @Nullable String value) {
            store(FILE).edit().putString(hive + "/" + key, value).apply();
        }

        public static void setAddonEnabled(String addonId, boolean enabled) {
            store(FILE).edit().putBoolean("addon/" + addonId, enabled).apply();
        }
    }

    /**
     * The state of a screen, and whether the engine is shutting down.
     */
    public enum State {
        Active,
        Inactive;

        public static synchronized boolean isTerminating() {
            books();
            return sTerminating;
        }

        /**
         * Marks the engine terminating (TerminateTask does), which ends all calls and unregisters
         * the accounts; false takes the mark back.
         */
        public static void setTerminating(boolean terminating) {
            synchronized (State.class) {
                books();
                sTerminating = terminating;
            }
            if (terminating) {
                Calls.hangUpAll();
                Registration.unregisterAll();
            }
        }
    }

    /**
     * Whether the app is in front (Active) or not. Active, the engine tries again to register the
     * accounts that are not registered, as it does on a device when the app comes to the front.
     */
    public static void setApplicationState(State state) {
        if (state == State.Active) {
            Registration.update(true);
        }
    }

    public static class System {

        public static CodecInfo[] getAudioCodecs() {
            return new CodecInfo[]{new CodecInfo("0", "PCMU"), new CodecInfo("8", "PCMA"), new CodecInfo("9", "G722")};
        }

        public static CodecInfo[] getVideoCodecs() {
            return new CodecInfo[]{new CodecInfo("96", "H264"), new CodecInfo("97", "VP8")};
        }
    }
}
