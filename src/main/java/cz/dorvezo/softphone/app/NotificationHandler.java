/*
 * Builds and posts the softphone's Android notifications: call progress, incoming and missed
 * calls, unread messages, voicemail, push text, automatic hold, and a status notification for a
 * foreground service. The constructor obtains one NotificationManager, cancels leftovers and, from
 * Android O, deletes unknown channels and creates the app's channels. The public doNotification
 * overloads dispatch on event type. Call states pick the title, buttons, channel and id. A message
 * event first rebuilds the shared unread state (list, conversation count, single-conversation
 * flag) in getUnreadMessagesCount, and the private builder then reads that state. Nearly every
 * path ends in showNotification, which posts under a fixed id, so a later post with the same id
 * replaces the earlier one.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NotificationHandler {
    private static final Log LOG = new Log(NotificationHandler.class);

    /**
     * Maximum number of lines listed in a notification
     */
    public static final int MAX_NOTIFICATION_LINES = 5;

    /**
     * Flags accepted as notification defaults
     */
    @IntDef(flag = true, value = {
            Notification.FLAG_SHOW_LIGHTS,
            Notification.DEFAULT_LIGHTS,

            Notification.DEFAULT_SOUND,
            Notification.DEFAULT_VIBRATE,

            Notification.DEFAULT_ALL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Defaults {
    }

    /**
     * Notification channel constants
     */
    @StringDef({
            // Any channel id added here must also go into the permitted list in
            // reviewNotificationChannels, or that method deletes the channel on every
            // construction.
            Instance.Notifications.CHANNEL_ID,
            CHANNEL_MESSAGE,
            CHANNEL_CALL,
            CHANNEL_CALL_INCOMING,
            CHANNEL_VOICEMAIL,
            CHANNEL_PUSH
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
    }

    /**
     * Changing one of these ids creates a fresh channel with default user settings, and the old id
     * is deleted by reviewNotificationChannels on the next start because it is no longer
     * permitted.
     */
    private static final String CHANNEL_MESSAGE = "message";
    private static final String CHANNEL_CALL = "call";
    private static final String CHANNEL_CALL_INCOMING = "call_incoming";
    private static final String CHANNEL_VOICEMAIL = "voicemail";
    private static final String CHANNEL_PUSH = "push";

    /**
     * Points to the raw resource empty (empty.wav) in this package. Passing it as the sound keeps
     * the default tone from playing.
     */
    private static final Uri DUMMY_SOUND = Uri.parse(String.format(Locale.ROOT,
            "android.resource://%s/raw/empty", AndroidUtil.getContext().getPackageName()));

    /**
     * These ids are the keys for notify and cancel, so each kind of notification occupies at most
     * one slot. ID_MESSAGE_AUTOHIDE is used when the message's conversation is open on screen, and
     * it is cancelled 1500 ms after posting.
     */
    public static final int ID_MESSAGE = 100;
    public static final int ID_MESSAGE_AUTOHIDE = 101;

    /**
     * ID reserved for {@link #showMissedCallNotification(Context)}
     */
    public static final int ID_MISSED_CALL = 200;


    /**
     * Trying and Established calls share ID_CALL_IN_PROGRESS, so one replaces the other. A ringing
     * call has its own id so it can be cancelled on its own once the call is answered, ends or is
     * taken elsewhere.
     */
    public static final int ID_CALL_IN_PROGRESS = 300;
    public static final int ID_CALL_PUT_ON_HOLD = 301;
    public static final int ID_CALL_INCOMING = 302;
    public static final int ID_VOICEMAIL = 400;

    public static final int ID_PUSH = 500;

    /**
     * Sentinel for the number argument of showNotification: when it is passed, setNumber is not
     * called and no badge count is set.
     */
    public static final int NO_COUNT = -1;

    /**
     * Obtained once in the constructor and used by every post and cancel in this class, except
     * createStatusNotification, which only builds and returns.
     */
    @NonNull
    private final NotificationManager mManager;

    /**
     * Number of streams that hold at least one unread incoming message, recomputed by
     * getUnreadMessagesCount. A value above 1 switches the message notification to a summary
     * titled with the app name.
     */
    private int mConversationCount;
    /**
     * Stays true while every unread message's stream has the same first-party transport URI as the
     * reference recipient. It decides between a Reply button and a View button.
     */
    private boolean isOnlyOneConversationUnread;

    /**
     * Rebuilt on every unread count. It supplies one inbox line and one stream key per unread
     * message, and its size becomes the badge number.
     */
    @NonNull
    private final List<MessageEvent> mUnreadMessageList = new ArrayList<>();

    /**
     * Constructing a handler cancels every notification posted through this manager, including
     * ones posted by another handler instance.
     */
    public NotificationHandler() {
        NotificationManager manager =
                (NotificationManager) AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        mManager = manager;

        // clear any notifications left over from before
        mManager.cancelAll();

        // The @TargetApi annotations on the channel helpers only silence lint. This runtime check
        // is what keeps the channel APIs from running below Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reviewNotificationChannels();
        }
    }

    /**
     * For an id that already exists, the system keeps the channel's current behaviour and the
     * user's changes, so changing these flags does not alter channels already installed on a
     * device.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName,
                                           int importance,
                                           boolean enableLights, boolean enableVibration, boolean showBadge, boolean enableSound) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.enableLights(enableLights);
        channel.enableVibration(enableVibration);
        // When sound is enabled nothing is set, so the channel keeps the system default
        // notification tone. setSound(null, null) makes the channel silent.
        if (!enableSound) {
            channel.setSound(null, null);
        }
        channel.setShowBadge(showBadge);


        mManager.createNotificationChannel(channel);
    }

    /**
     * Removes channels from other ids, then registers the app's five channels.
     * Instance.Notifications.CHANNEL_ID is protected from deletion but is not created in this
     * method.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void reviewNotificationChannels() {
        final List<String> permitted = Arrays.asList(
                Instance.Notifications.CHANNEL_ID,
                CHANNEL_MESSAGE,
                CHANNEL_CALL,
                CHANNEL_CALL_INCOMING,
                CHANNEL_VOICEMAIL,
                CHANNEL_PUSH
        );

        // delete obsolete channels
        for (NotificationChannel channel : mManager.getNotificationChannels()) {
            // "miscellaneous" is the platform's fallback channel id
            // (NotificationChannel.DEFAULT_CHANNEL_ID), so it is skipped rather than deleted.
            if (!"miscellaneous".equals(channel.getId()) && !permitted.contains(channel.getId()))
                mManager.deleteNotificationChannel(channel.getId());
        }

        // Messages, push and voicemail channels get default importance with lights, vibration,
        // badge and sound.
        createNotificationChannel(CHANNEL_MESSAGE,
                AndroidUtil.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT, true, true, true, true);
        // The call channel has every effect off, so repeated updates of a call's progress stay
        // quiet.
        createNotificationChannel(CHANNEL_CALL,
                AndroidUtil.getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_DEFAULT, false, false, false, false);
        // High importance lets the incoming-call notification appear as a heads-up, while the
        // channel itself stays silent and without vibration.
        createNotificationChannel(CHANNEL_CALL_INCOMING,
                AndroidUtil.getString(R.string.channel_calls_incoming),
                NotificationManager.IMPORTANCE_HIGH, false, false, false, false);
        createNotificationChannel(CHANNEL_PUSH,
                AndroidUtil.getString(R.string.channel_push),
                NotificationManager.IMPORTANCE_DEFAULT, true, true, true, true);
        createNotificationChannel(CHANNEL_VOICEMAIL,
                AndroidUtil.getString(R.string.channel_voicemails),
                NotificationManager.IMPORTANCE_DEFAULT, true, true, true, true);
    }

    /**
     * Dispatches the event to the matching notification handler
     */
    public void doNotification(@NonNull Event event, @Nullable Call.State callState) {
        // Only call and message events produce a notification; any other event type is ignored.
        // The call state is needed only for calls.
        if (event instanceof CallEvent) {
            assert callState != null;
            doNotification((CallEvent) event, callState);
        } else if (event instanceof MessageEvent) {
            doNotification((MessageEvent) event);
        }
    }

    /**
     * Notify user about new Message
     */
    public void doNotification(@NonNull MessageEvent messageEvent) {
        // The first stream party's transport URI is the reference recipient for the
        // single-conversation check in getUnreadMessagesCount.
        StreamParty streamParty = messageEvent.getStream().getStreamParty(0);
        String uri = streamParty.currentTransportUri;
        // This refresh must run before either branch below, because both message builders read the
        // list and flags it rebuilds.
        int count = getUnreadMessagesCount(uri);

        final Activity lastMessageDetail =
                Activity.getLast(MessageDetailActivity.class);
        // Takes the auto-hide path only when the most recent MessageDetailActivity is active and
        // shows a stream whose key equals this event's stream key.
        if (lastMessageDetail != null
                && lastMessageDetail.getState() == Instance.State.Active
                && ((MessageDetailActivity) lastMessageDetail).getEventStream() != null && ((MessageDetailActivity) lastMessageDetail)
                .getEventStream().key.equals(messageEvent.getStream().key)) {
            // This path skips the count check, and the builder leaves out buttons for this id.
            doNotification(messageEvent, count, ID_MESSAGE_AUTOHIDE);

            // Cancelling by id 1500 ms later also removes a newer auto-hide notification posted
            // within that time.
            AndroidUtil.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mManager.cancel(ID_MESSAGE_AUTOHIDE);
                }
            }, 1500);
        } else {
            // Posts only when count is above zero, so with no unread messages the existing message
            // notification is left as it is.
            doNotification(messageEvent, count);
        }
    }

    /**
     * Maps a call state to notification settings. Trying, Established and IncomingRinging post a
     * notification. Ending states cancel both call notifications, re-post for another live call
     * and return early. Any other state leaves notification false, so nothing is posted.
     */
    public void doNotification(@NonNull CallEvent callEvent, @NonNull Call.State state) {

        Context context = AndroidUtil.getContext();

        boolean notification = false;
        // Every call notification posted from this method is ongoing, so the user cannot swipe it
        // away.
        boolean ongoing = true;
        boolean autocancel = false;
        int notificationId = ID_CALL_IN_PROGRESS;
        String title = context.getString(R.string.app_name);
        String text = "";
        int icon = R.drawable.ic_notification_call;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);

        NotificationCompat.Style notificationStyle = null;
        ArrayList<NotificationCompat.Action> buttons = null;

        // The remote user's party supplies the contact and the name used for the large icon. For a
        // known contact, uri is later replaced by the display name.
        final StreamParty streamParty = callEvent.getRemoteUser()
                .toStreamParty();
        String uri = streamParty.currentTransportUri;
        String contentText = text;
        String contentTitle = title;
        // Only a ringing call raises it.
        int priority = NotificationCompat.PRIORITY_DEFAULT;

        // Tapping a call notification opens CallActivity. Only a ringing call adds extras to this
        // intent.
        Class<?> intentClass = CallActivity.class;
        String intentAction = Intent.ACTION_MAIN;

        Bundle extras = new Bundle();

        // With no sound and defaults of 0, no tone, vibration or lights are requested; on Android
        // O and later the channel settings apply instead.
        Uri notificationSound = null;

        // A ringing call moves to CHANNEL_CALL_INCOMING only when the incomingCallAsNotification
        // setting is on; otherwise it stays on the silent call channel.
        String channelId = CHANNEL_CALL;

        PendingIntent fullScreenIntent = null;
        String category = null;

        switch (state) {
            case Trying: {

                text = context.getString(R.string.notification_call_outgoing);
                // The account name is appended only when more than one account is enabled and the
                // user setting asks for it.
                if (Instance.Registration.getEnabledAccounts().length > 1 && GuiContext.instance().showAccountTitleInNotification.get()) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, callEvent.getAccountName());
                }
                contentText = text;
                contentTitle = getCallNotificationTitle(callEvent);

                notification = true;
                buttons = new ArrayList<>();
                // Trying has no autocancel and a single hang-up button.
                buttons.add(createHangupAction(context, callEvent.getEventId()));
                break;
            }

            case Established: {

                text = context.getString(R.string.notification_call_progress);
                if (Instance.Registration.getEnabledAccounts().length > 1 && GuiContext.instance().showAccountTitleInNotification.get())
                    text = AndroidUtil.getString(R.string.notification_bullet, text, callEvent.getAccountName());
                contentText = text;
                contentTitle = getCallNotificationTitle(callEvent);

                notification = true;
                autocancel = true;
                buttons = new ArrayList<>();
                buttons.add(createHangupAction(context, callEvent.getEventId()));

                // Once the call is established the ringing notification is removed, and this post
                // replaces any Trying notification under the shared id.
                cancelNotification(ID_CALL_INCOMING);
                break;
            }

            case IncomingRinging: {

                // offersIncomingVideo selects both the text here and the set of answer buttons
                // below.
                text = AndroidUtil.getString(Instance.Calls.offersIncomingVideo(callEvent) ? R.string.notification_call_incoming_video : R.string.notification_call_incoming);
                if (Instance.Registration.getEnabledAccounts().length > 1 && GuiContext.instance().showAccountTitleInNotification.get()) {
                    text = AndroidUtil.getString(R.string.notification_bullet, text, callEvent.getAccountName());
                }
                contentText = text;
                contentTitle = getCallNotificationTitle(callEvent);


                // Posted under its own id so that Established and the ending states can cancel it
                // separately.
                notificationId = ID_CALL_INCOMING;
                boolean incomingAsFullActivity = SoftphoneGuiContext.instance().incomingCallAsNotification.get();

                notification = true;
                buttons = new ArrayList<>();
                autocancel = true;

                long callEventId = callEvent.getEventId();
                // Carries the call's event id into CallActivity when the notification body is
                // tapped.
                extras.putLong("eventId", callEventId);

                // Use the contact's picture and name when the caller is a known contact
                ContactId contactId = streamParty.contactId;
                // For a known contact the contact bitmap is built here, and the display name then
                // replaces the URI. The result passes through getNotificationBitmap a second time
                // in the posting block.
                if (contactId != null) {
                    largeIcon = ContactDrawable.getNotificationBitmap(largeIcon,
                            AndroidUtil.getResources(), contactId,
                            streamParty.displayName, streamParty.hashCode(), Units.dp(40));
                    uri = streamParty.displayName;
                }

                // A video offer gives three buttons (answer with video, answer audio only,
                // dismiss); a voice-only offer gives two (answer, dismiss).
                if (Instance.Calls.offersIncomingVideo(callEvent)) {
                    buttons.add(createAnswerVideoAction(context, callEventId));
                    buttons.add(createAnswerNoVideoAction(context, callEventId));
                } else {
                    buttons.add(createAnswerAction(context, callEventId));
                }
                buttons.add(createDismissAction(context, callEventId));

                priority = NotificationCompat.PRIORITY_HIGH;
                category = NotificationCompat.CATEGORY_CALL;

                if (incomingAsFullActivity) {
                    channelId = CHANNEL_CALL_INCOMING;

                    // show call activity as a full screen intent
                    Intent incomingCallIntent = new Intent(context, CallActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("eventId", callEventId);
                    incomingCallIntent.putExtras(bundle);
                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent matching this intent, so
                    // the full-screen launch carries this call's event id rather than a previous
                    // one.
                    fullScreenIntent = PendingIntent.getActivity(context, 0, incomingCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                break;
            }
            case IncomingAnsweredElsewhere:
            case IncomingForwarded:
            case Unauthorized:
            case Error:
            case Terminated:
            case IncomingRejected: {
                // Both slots are cleared before tryNotifyOtherCall, which can post again for a
                // call that is still live.
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                return;
            }

            case IncomingMissed: {
                // Refreshes the missed-call notification from the stored missed count before the
                // call notifications are cleared.
                showMissedCallNotification(context);
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                return;
            }
        }

        if (notification) {

            // Prepare details for the intent
            ContactId contactId = streamParty.contactId;
            // contactId may be null here for an unknown caller; the uri or display name then
            // stands in for the contact.
            largeIcon = ContactDrawable.getNotificationBitmap(largeIcon,
                    AndroidUtil.getResources(), contactId,
                    uri, streamParty.hashCode(), Units.dp(40));

            Intent intent = new Intent(context, intentClass)
                    .setAction(intentAction)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(extras);

            // defaults 0 and a null sound keep call updates silent, and NO_COUNT leaves the badge
            // number unset.
            showNotification(intent, contentTitle, contentText, text,
                    notificationStyle, buttons,
                    0/*defaults*/, notificationSound,
                    notificationId, largeIcon, icon,
                    ongoing, autocancel, priority, fullScreenIntent, category, channelId,
                    NO_COUNT);
        }
    }

    /**
     * After a call ends, re-posts a notification for a live call. Only the first call of each
     * conference decides its state. A ringing conference is notified inside the loop; a later one
     * overwrites an earlier one in the same slot. Trying wins over Established, and among equals
     * the last listed conference wins. Example: conferences A (Established) and B (Trying) post B
     * as Trying under ID_CALL_IN_PROGRESS.
     */
    private void tryNotifyOtherCall() {
       // With no non-terminal calls nothing is posted, and the slots cleared by the caller stay
       // empty.
       if(Instance.Calls.getNonTerminalCount() > 0) {
           CallEvent trying = null;
           CallEvent established = null;
           for (String conf : Instance.Calls.Conferences.list()) {
               final CallEvent[] confCalls = Instance.Calls.Conferences.getCalls(conf);
               // skip empty conference
               if(confCalls.length == 0) {
                   continue;
               }
               // Ringing calls re-enter doNotification, which does not call back here, so there is
               // no recursion loop.
               final Call.State confCallState = Instance.Calls.getState(confCalls[0]);
               if(confCallState.isTerminal()) {
                   continue; // the ended call may still be listed; look on for a live one
               }
               if(confCallState == Call.State.IncomingRinging) {
                   doNotification(confCalls[0], confCallState);
               } else if(confCallState == Call.State.Established) {
                   established = confCalls[0];
               } else if(confCallState == Call.State.Trying) {
                   trying = confCalls[0];
               }
           }
           if(trying != null) {
               doNotification(trying, Call.State.Trying);
           } else if(established != null) {
               doNotification(established, Call.State.Established);
           }
       }
    }

    /**
     * Shows the missed call notification, or cancels it when there are no missed calls.
     */
    public void showMissedCallNotification(final Context context) {
        // The stored missed count drives everything below: the fetch limit, the title plural, the
        // layout and the badge number.
        int count = SoftphoneGuiContext.instance().missedCount.get();
        if (count > 0) {
            // Refetch the data to display
            CallEventQuery query = new CallEventQuery();
            query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            // missed calls
            query.resultMask = 2;
            EventPaging paging = new EventPaging();
            // Fetches no more rows than can be listed. Example: 8 missed calls give a limit of
            // min(8, 5) = 5.
            paging.limit = Math.min(count, MAX_NOTIFICATION_LINES);
            EventFetchResult result = Instance.Events.fetch(query, paging);
            // If the history returns no events, nothing is posted and an existing missed-call
            // notification is not cancelled.
            if (result.events.length != 0) {
                String title;
                String text = null;
                int icon;
                // Opens HomeActivity with a dedicated action so a tap on this notification can be
                // told apart from a message tap.
                Intent intent = new Intent(context, HomeActivity.class)
                        .setAction("cz.dorvezo.softphone.MISSED_CALL")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Older versions of Android show the app name together with the title.
                title = AndroidUtil.getString(R.plurals.lbl_missed_calls, count);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    title = AndroidUtil.getString(R.string.notification_bullet, title, AndroidUtil.getString(R.string.app_name));
                }

                // With more than one missed call the text repeats the count, otherwise it shows the caller.
                if (count > 1) {
                    text = AndroidUtil.getString(R.plurals.lbl_missed_calls, count);
                } else {
                    text = MessageUtil.getEventAddress(result.events[0]);
                }

                // The ticker text names the latest caller.
                String ticker = context.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(result.events[0]));

                Bitmap largeIcon = null;

                // Choose the notification style.
                NotificationCompat.Style notificationStyle = null;
                // Layout by count: 1 shows the caller and, for a known contact, the contact photo.
                // 2 to 5 list one line per fetched event. Above 5 the text is cleared and only the
                // title, which contains the count, remains.
                if (count == 1) {
                    RemoteUser remoteUser = result.events[0].getRemoteUser(0);
                    ContactId contactId = remoteUser.getContactId();
                    if (contactId != null) {
                        Bitmap normalIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
                        largeIcon = DrawableUtil.getContactPhoto(normalIcon, contactId);
                    }
                } else if (count <= MAX_NOTIFICATION_LINES) {
                    // Entries in the list are each of the missed calls in the result.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                    for (Event event : result.events) {
                        inboxStyle.addLine(MessageUtil.getEventAddress(event));
                    }
                    notificationStyle = inboxStyle;
                } else {
                    // Example: with 7 missed calls the 5 fetched events are used only for the
                    // ticker's caller.
                    text = null;
                }
                icon = R.drawable.ic_notification_call_missed;

                // The badge number is the full missed count and is not capped at 5. autocancel
                // removes the notification when tapped.
                showNotification(intent,
                        title, text, ticker,
                        notificationStyle,
                        null, // buttons
                        0, // defaults
                        null, // sound
                        ID_MISSED_CALL,
                        largeIcon,
                        icon,
                        false,
                        true, // cancel
                        NotificationCompat.PRIORITY_DEFAULT,
                        null, // fullscreenintent
                        null, // category
                        CHANNEL_CALL,
                        count);
            }
        } else {
            // A count of zero or below removes the missed-call notification.
            cancelNotification(ID_MISSED_CALL);
        }
    }

    /**
     * Creates a notification which should be passed to an {@link android.app.Service#startForeground(int, Notification)}
     * or a {@link android.app.NotificationManager#notify(int, Notification)}.
     *
     * @param context                   The context to be used to load resources.
     * @return The notification that can be used with {@link android.app.Service#startForeground(int, Notification)} or with
     * {@link android.app.NotificationManager#notify(int, Notification)}
     */
    public static Notification createStatusNotification(final Context context,
                                                        @NonNull final String status,
                                                        @DrawableRes final int statusResourceId,
                                                        final int priority,
                                                        final boolean canExitApp) {

        // Tapping the notification opens the component named by this string in the app's package.
        Intent intent = new Intent().setComponent(new ComponentName(context,
                "cz.dorvezo.softphone.LauncherAlias"))
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Build a notification that can be used with either a foreground service or a notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Instance.Notifications.CHANNEL_ID);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this intent and
        // refreshes its extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(status);

        // Below Android N the status goes into the text line under the app name; from N the status
        // alone is the title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentText(status).setContentTitle(AndroidUtil.getString(R.string.app_name));
        } else {
            builder.setContentTitle(status);
        }

        // The method is static and does not touch mManager; the caller posts or starts the
        // returned notification.
        builder.setSmallIcon(statusResourceId)
                .setLargeIcon(AndroidUtil.getBitmap(R.mipmap.icon))
                .setPriority(priority);

        // The exit button sends a broadcast with the exit action to NotificationBroadcastReceiver.
        if (canExitApp) {
            // Add an exit button.
            PendingIntent exitPendingIntent = null;
            NotificationCompat.Action exitAction = null;

            Intent exitIntent = new Intent(
                    "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context,
                    NotificationBroadcastReceiver.class);

            exitPendingIntent = PendingIntent.getBroadcast(context, 0,
                    exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            int iconId = 0;
            // Below Lollipop a white icon variant is used for the action.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                iconId = R.drawable.ic_exit_app_white_24dp;
            else
                iconId = R.drawable.ic_exit;
            exitAction = new NotificationCompat.Action(iconId,
                    AndroidUtil.getString(R.string.exit), exitPendingIntent);
            builder.addAction(exitAction);
        }

        return builder.build();
    }

    /**
     * Wraps the builder for the normal path and posts under ID_MESSAGE only when there are unread
     * messages.
     */
    private void doNotification(MessageEvent messageEvent, int count) {
        if (count > 0) {
            doNotification(messageEvent, count, ID_MESSAGE);
        }
    }

    /**
     * Relies on getUnreadMessagesCount having just run: mConversationCount, mUnreadMessageList and
     * isOnlyOneConversationUnread all come from that call.
     */
    private void doNotification(MessageEvent messageEvent, int count, int notificationId) {
        // Should we omit the notification based on conversation preferences?
        if (!Types.toBool(messageEvent.getStream().getAttribute("notify"), true)) {
            return;
        }

        Context context = AndroidUtil.getContext();

        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);

        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();

        String contentText = "";
        String contentTitle = "";

        final StreamParty streamParty = messageEvent.getRemoteUser(0).toStreamParty();
        String uri = streamParty.currentTransportUri;
        boolean hasMultipleRecipients = false;
        int priority = NotificationCompat.PRIORITY_DEFAULT;

        // With unread messages in several conversations the notification is a summary.
        // hasMultipleRecipients makes each line carry its sender.
        if (mConversationCount > 1) {
            hasMultipleRecipients = true;
            contentText = AndroidUtil.getString(R.string.lbl_msg_conversation,
                    count, mConversationCount);
            contentTitle = AndroidUtil.getString(R.string.app_name);
        } else {
            contentTitle = MessageUtil.getEventAddress(messageEvent);
            // Up to Android M the title is the app name, so lines carry the sender just as in the
            // multi-conversation case.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                contentTitle = AndroidUtil.getString(R.string.app_name);
                hasMultipleRecipients = true;
            }

            contentText = AndroidUtil.getString(R.plurals.messages, count);

            // A known contact supplies the photo, and the display name replaces the URI for the
            // bitmap built below.
            ContactId contactId = streamParty.contactId;
            if (contactId != null) {
                largeIcon = DrawableUtil.getContactPhoto(largeIcon, contactId);
                uri = streamParty.displayName;
            }
        }

        // Even in the multi-conversation summary the icon comes from this event's first remote
        // party.
        largeIcon = ContactDrawable.getNotificationBitmap(largeIcon,
                AndroidUtil.getResources(), streamParty.contactId,
                uri, streamParty.hashCode(), Units.dp(40));

        // Adds one line per unread message from every stream; this method does not cap the lines
        // at MAX_NOTIFICATION_LINES.
        for (MessageEvent event : mUnreadMessageList) {
            notificationStyle.addLine(MessageUtil.getMessage(event, hasMultipleRecipients));
        }
        notificationStyle.setSummaryText(contentText);

        Intent intent = new Intent(context, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction("cz.dorvezo.softphone.MESSAGE");

        // Add [Mark as read] and either [Reply] or [View] button
        NotificationCompat.Action action = null;
        // Actions are omitted on the auto-hiding notification shown while the conversation is open.
        ArrayList<NotificationCompat.Action> buttons = new ArrayList<>();

        // The auto-hide notification shown while the conversation is open gets no buttons and
        // stays at default priority.
        if (notificationId != ID_MESSAGE_AUTOHIDE) {
            Intent markIntent = new Intent(
                    "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ", null, context,
                    NotificationBroadcastReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("streamKey",
                    messageEvent.getStreamKey());

            ArrayList<String> streamKeys = new ArrayList<>();
            for (MessageEvent event : mUnreadMessageList) {
                streamKeys.add(event.getStreamKey());
            }
            // Bundle keys are unique, so this list replaces the single key put just before. The
            // receiver gets one stream key per unread message, repeated when a stream has several.
            bundle.putStringArrayList("streamKey", streamKeys);
            markIntent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one mark-as-read PendingIntent whose
            // extras are replaced, so only the latest key list applies.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    markIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            action = new NotificationCompat.Action(
                    R.drawable.ic_reply_white_24dp,
                    AndroidUtil.getString(R.string.mark_as_read),
                    pendingIntent);
            buttons.add(action);

            priority = NotificationCompat.PRIORITY_HIGH;
            // Reply is offered only when all unread messages belong to one conversation; otherwise
            // a View button opens HomeActivity without a stream key.
            if (isOnlyOneConversationUnread) {
                // Add stream key for finding the right conversation
                intent.putExtra("streamKey", messageEvent.getStreamKey());

                Intent directReplyIntent = new Intent(intent)
                        .putExtra("showKeyboard", 0);
                // On older API levels we want to show a PendingIntent with EditText
                // (= go straight to MessageDetailActivity). Therefore, we not add a RemoteInput.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // FLAG_ONE_SHOT lets this PendingIntent fire only once.
                    action = new NotificationCompat.Action(
                            R.drawable.ic_reply_white_24dp,
                            AndroidUtil.getString(R.string.reply),
                            PendingIntent.getActivity(
                                    AndroidUtil.getContext(),
                                    0,
                                    directReplyIntent,
                                    PendingIntent.FLAG_ONE_SHOT));
                } else {
                    // The typed reply is delivered through RemoteInput results, not the plain
                    // extras, so it does not clash with the int extra that uses the same key name.
                    RemoteInput remoteInput = new RemoteInput.Builder(
                            "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
                            .setLabel(AndroidUtil.getString(R.string.reply))
                            .build();
                    Intent replyBroadcastIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_REPLY",
                            null, context, NotificationBroadcastReceiver.class);
                    Bundle replyExtras = new Bundle();
                    replyExtras.putString("streamKey", messageEvent.getStreamKey());
                    // Carries the notification id along with the reply broadcast.
                    replyExtras.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", notificationId);
                    replyBroadcastIntent.putExtras(replyExtras);
                    action = new NotificationCompat.Action.Builder(
                            R.drawable.ic_reply_white_24dp,
                            AndroidUtil.getString(R.string.reply),
                            PendingIntent.getBroadcast(
                                    context,
                                    0,
                                    replyBroadcastIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                            .addRemoteInput(remoteInput)
                            .build();
                }
                buttons.add(action);
            } else {
                // Add [View] button
                buttons.add(new NotificationCompat.Action(
                        R.drawable.ic_view_stream_white_24dp,
                        AndroidUtil.getString(R.string.view),
                        PendingIntent.getActivity(
                                AndroidUtil.getContext(),
                                0,
                                intent,
                                PendingIntent.FLAG_ONE_SHOT)));
            }
        }

        // The stream's vibrate and notification attributes set per-conversation alert behaviour.
        boolean vibrate = Types.toBool(messageEvent.getStream().getAttribute("vibrate"), true);
        String notificationUri = Types.toString(messageEvent.getStream().getAttribute("notification"));
        // A null sound keeps the default-sound bit. Worked flags: DEFAULT_VIBRATE is 2, so ~2 = -3
        // keeps sound (1) and lights (4). When a sound URI is set, showNotification also clears
        // bit 1, giving -4.
        Uri notificationSound = (notificationUri == null) ? null : Uri.parse(notificationUri);

        // DEFAULT_ALL requests every default. The badge number is the total unread count across
        // all streams.
        showNotification(intent, contentTitle, contentText, contentText, notificationStyle, buttons,
                vibrate ? Notification.DEFAULT_ALL : ~Notification.DEFAULT_VIBRATE, notificationSound, notificationId, largeIcon, // "vibrate" off drops the vibrate default
                R.drawable.ic_notification_message, false, true, priority,
                null, null, CHANNEL_MESSAGE, mUnreadMessageList.size());
    }

    /**
     * Show notification with push payload
     *
     * @param text payload of the notification
     */
    public void showPushNotification(String text) {
        // The push notification uses DEFAULT_ALL with no explicit sound and shares ID_PUSH, so
        // each new payload replaces the previous one.
        Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        // Without a contact, name or hash code, the bitmap is derived from the generic
        // notification icon only.
        largeIcon = ContactDrawable.getNotificationBitmap(
                largeIcon,
                AndroidUtil.getResources(),
                null,
                "" /*call owner name*/,
                null /*hash code*/,
                Units.dp(40));

        showNotification(intent,
                AndroidUtil.getString(R.string.app_name), text, text,
                null, null, Notification.DEFAULT_ALL, null, ID_PUSH, largeIcon,
                R.drawable.ic_notification,
                false, false, Notification.PRIORITY_DEFAULT,
                null,
                null, CHANNEL_PUSH,
                NO_COUNT);
    }


    /**
     * Show a notification for a voicemail account, or cancel the notification if
     * there is no voicemail record.
     */
    public void showVoicemailNotification(@NonNull AccountXml account,
                                          @Nullable Voicemail.Record voicemail) {
        // A null record removes the voicemail notification.
        if (voicemail == null) {
            cancelNotification(ID_VOICEMAIL);
        } else {
            Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The text combines the account's title with the new and old message counts.
            // BigTextStyle lets the whole text show when expanded.
            String text = AndroidUtil.getString(R.string.voice_mail_notification,
                    account.getString("title"),
                    voicemail.newMessages,
                    voicemail.oldMessages);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(text);

            showNotification(intent,
                    AndroidUtil.getString(R.string.app_name),
                    text, text,
                    style, null, 0, null,
                    ID_VOICEMAIL, null,
                    R.drawable.ic_voicemail_black_36dp,
                    false, true, Notification.PRIORITY_DEFAULT,
                    null,
                    null,
                    CHANNEL_VOICEMAIL,
                    NO_COUNT);
        }
    }

    /**
     * Posts the automatic-hold notice on the call channel. It opens CallActivity when tapped and
     * is neither ongoing nor auto-cancelled.
     */
    public void showCallOnHoldNotification() {
        Context context = AndroidUtil.getContext();

        Intent intent = new Intent(context, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        largeIcon = ContactDrawable.getNotificationBitmap(
                largeIcon,
                AndroidUtil.getResources(),
                null,
                "" /*call owner name*/,
                null /*hash code*/,
                Units.dp(40));

        String text = AndroidUtil.getString(R.string.on_hold_automatically);

        // Passing DUMMY_SOUND makes showNotification set an explicit sound and clear vibration, so
        // no default tone plays even on versions without channels.
        showNotification(intent,
                AndroidUtil.getString(R.string.app_name),
                text, text,
                null, null, 0, DUMMY_SOUND, ID_CALL_PUT_ON_HOLD, largeIcon,
                R.drawable.ic_notification_call,
                false, false, Notification.PRIORITY_HIGH,
                null,
                null, CHANNEL_CALL,
                NO_COUNT);
    }

    /**
     * Shared builder for every posted notification. Optional parts are applied only when non-null
     * or enabled, and the result replaces whatever is shown under the same id.
     */
    protected void showNotification(Intent intent, String contentTitle, String contentText,
                                    String ticker,
                                    NotificationCompat.Style style,
                                    ArrayList<NotificationCompat.Action> actions,
                                    @Defaults int defaults,
                                    Uri sound,
                                    int id, Bitmap largeIcon, int smallIcon,
                                    boolean ongoing,
                                    boolean autocancel,
                                    int priority,
                                    PendingIntent fullScreenIntent,
                                    String category,
                                    @NonNull @Channel String channelId,
                                    int number) {
        Context context = AndroidUtil.getContext();
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications whose intents differ only in
        // extras share one PendingIntent, and the most recent extras apply to all of them.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setPriority(priority)
                .setChannelId(channelId);
        if (category != null)
            builder.setCategory(category);

        if (number != NO_COUNT)
            builder.setNumber(number);

        // The second argument marks the full-screen intent as high priority, which lets it launch
        // the activity directly when the device allows.
        if (fullScreenIntent != null)
            builder.setFullScreenIntent(fullScreenIntent, true);
        if (autocancel)
            builder.setAutoCancel(true);

        if (style != null) {
            builder.setStyle(style);
        }

        if (actions != null)
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }

        // An ongoing notification cannot be swiped away, only cancelled by id.
        if (ongoing) {
            builder.setOngoing(true);
        }

        if (sound != null) {
            builder.setSound(sound);
            // Clearing DEFAULT_SOUND stops the default tone from overriding the explicit sound.
            // With DEFAULT_ALL (all bits set) this leaves -2, so the lights and vibrate default
            // bits stay set.
            defaults &= ~NotificationCompat.DEFAULT_SOUND;

            // Clears any explicit vibration pattern when a sound is set.
            builder.setVibrate(null);
        }

        // On Android O and later, the channel's settings govern sound, vibration and lights rather
        // than these defaults.
        builder.setDefaults(defaults);

        // Posting reuses the id slot, replacing any notification already shown under it.
        mManager.notify(id, builder.build());
    }

    /**
     * Searches all streams for unread messages and returns the number of all unread messages.
     *
     * @param recipient - Optional, could be NULL
     * @return The number of all unread messages in all streams
     */
    private int getUnreadMessagesCount(String recipient) {
        // Queries every stream except the call history stream.
        StreamQuery streams = new StreamQuery();
        streams.withoutStreamKeys = new String[]{StreamQuery
                .legacyCallHistoryStreamKey()};
        StreamFetchResult streamResult = Instance.Events.fetch(streams);

        // Resets the shared state first, so the values always describe this scan alone.
        mUnreadMessageList.clear();
        mConversationCount = 0;
        isOnlyOneConversationUnread = true;

        for (EventStream eventStream : streamResult.streams) {

            EventQuery messages = new EventQuery();
            messages.streamKey = eventStream.key;
            // incoming messages only
            messages.directionMask = 1;
            messages.eventType = MessageEvent.class;
            // Each stream is queried only for incoming message events, which keeps the cast to
            // MessageEvent below valid.
            EventFetchResult fetchResult = Instance.Events.fetch(messages);

            // Go through all messages and filter unreadMessages
            boolean unreadMessagesExist = false;
            for (Event event : fetchResult.events) {

                // A message counts as unread only when it is strictly newer than its stream's
                // last-seen timestamp; equal timestamps count as read.
                if (event.getStream().getLastSeenTimestamp().value < event.getTimestamp().value) {
                    mUnreadMessageList.add((MessageEvent) event);
                    // With no recipient given, the first unread message's transport URI becomes
                    // the reference.
                    if (TextUtils.isEmpty(recipient)) {
                        recipient = event.getStream().getStreamParty(0).currentTransportUri;
                    }
                    // Example: with reference "sip:a" and unread messages in the streams of
                    // "sip:a" and "sip:b", the flag becomes false and the Reply button is not
                    // offered.
                    if (!recipient.equals(event.getStream().getStreamParty(0).currentTransportUri)) {
                        isOnlyOneConversationUnread = false;
                    }
                    unreadMessagesExist = true;
                }
            }
            // A stream adds one conversation however many unread messages it holds.
            if (unreadMessagesExist) {
                ++mConversationCount;
            }
        }

        // The total counts unread messages across all streams, not conversations.
        return mUnreadMessageList.size();
    }

    /**
     * Cancels the notification with the given id.
     */
    public void cancelNotification(int id) {
        mManager.cancel(id);
    }

    /**
     * Cancels the in-progress call notification.
     */
    public void cancelRunningNotifications() {
        // Only the Trying or Established notification is removed; a ringing notification stays.
        mManager.cancel(ID_CALL_IN_PROGRESS);
    }

    public void cancelAllNotifications() {
        mManager.cancelAll();
    }

    /**
     * Broadcast PendingIntents match on action and component, not extras. Buttons with the same
     * action therefore share one PendingIntent, and the latest event id replaces the earlier one.
     */
    private static PendingIntent createCallNotificationPendingIntent(Context ctx, String action, long callEventId) {
        Intent intent = new Intent(action, null, ctx, NotificationBroadcastReceiver.class);
        Bundle extras = new Bundle();
        extras.putLong("eventId", callEventId);
        intent.putExtras(extras);
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Dismiss sends the decline action for the ringing call's event id.
     */
    private NotificationCompat.Action createDismissAction(Context ctx, long callEventId) {
        return new NotificationCompat.Action(
                R.drawable.ic_call_end_black_24dp,
                AndroidUtil.getString(R.string.dismiss),
                createCallNotificationPendingIntent(ctx,
                        "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL",
                        callEventId));
    }

    private NotificationCompat.Action createAnswerAction(Context ctx, long callEventId) {
        return new NotificationCompat.Action(
                R.drawable.ic_call_black_24dp,
                AndroidUtil.getString(R.string.answer),
                createCallNotificationPendingIntent(ctx,
                        "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL",
                        callEventId));
    }

    /**
     * The only answer button that sends the video answer action.
     */
    private NotificationCompat.Action createAnswerVideoAction(Context ctx, long callEventId) {
        return new NotificationCompat.Action(
                R.drawable.ic_videocam_black_24dp,
                AndroidUtil.getString(R.string.lbl_answer_video_short),
                createCallNotificationPendingIntent(ctx,
                        "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO",
                        callEventId));
    }

    /**
     * Uses the same action as the plain answer button, so both produce the same broadcast.
     */
    private NotificationCompat.Action createAnswerNoVideoAction(Context ctx, long callEventId) {
        return new NotificationCompat.Action(
                R.drawable.ic_videocam_off_black,
                AndroidUtil.getString(R.string.lbl_answer_audio_short),
                createCallNotificationPendingIntent(ctx,
                        "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL",
                        callEventId));
    }

    /**
     * Used for Trying and Established calls. Its label is decided when the notification is built.
     */
    private NotificationCompat.Action createHangupAction(Context ctx, long callEventId) {
        // With more than one group of live calls, the button hangs up all calls.
        int labelStringId =
        (CallUtil.getGroupsWithNonTerminalCallsCount() > 1) ? R.string.lbl_hang_up_all : R.string.lbl_hang_up;
        return new NotificationCompat.Action(
                R.drawable.ic_call_end_black_24dp,
                AndroidUtil.getString(labelStringId),
                createCallNotificationPendingIntent(ctx,
                        "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL",
                        callEventId));
    }

    /**
     * Below Android N the app name is appended to the caller address, since those versions do not
     * show the app name themselves.
     */
    private String getCallNotificationTitle(CallEvent callEvent) {
        String title = MessageUtil.getEventAddress(callEvent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            title = AndroidUtil.getString(R.string.notification_bullet, title,
                    AndroidUtil.getString(R.string.app_name));
        }
        return title;
    }
}
