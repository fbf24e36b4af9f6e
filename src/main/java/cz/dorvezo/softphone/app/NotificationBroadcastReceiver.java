package cz.dorvezo.softphone.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.util.ExitActivity;

import java.util.ArrayList;

/**
 * Acts on the buttons of the notifications NotificationHandler posts, with the extras it puts:
 * "eventId" names the call, "streamKey" the conversations.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(NotificationBroadcastReceiver.class);

    private static final String EXTRA_REPLY = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST":
                ExitActivity.invoke();
                return;
            case "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ": {
                ArrayList<String> streamKeys = intent.getStringArrayListExtra("streamKey");
                if (streamKeys != null) {
                    for (String streamKey : streamKeys) {
                        markAsRead(streamKey);
                    }
                }
                cancel(context, NotificationHandler.ID_MESSAGE);
                return;
            }
            case "cz.dorvezo.gui.ACTION_MESSAGE_REPLY": {
                // The typed text comes as the RemoteInput result, the notification id as an int
                // extra under the same key.
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                CharSequence text = results == null ? null : results.getCharSequence(EXTRA_REPLY);
                String streamKey = intent.getStringExtra("streamKey");
                if (text != null && text.length() > 0 && streamKey != null) {
                    EventStream stream = EventStream.load(streamKey);
                    if (stream.getStreamPartyCount() > 0) {
                        Instance.Events.sendMessage(null, stream.getStreamParty(0).currentTransportUri, text.toString());
                    }
                    markAsRead(streamKey);
                }
                cancel(context, intent.getIntExtra(EXTRA_REPLY, NotificationHandler.ID_MESSAGE));
                return;
            }
            default:
                break;
        }

        CallEvent call = CallUtil.getCallById(intent.getLongExtra("eventId", 0));
        if (call == null) {
            LOG.error("No call for %s", intent);
            return;
        }
        switch (action) {
            case "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL":
                Instance.Calls.reject(call);
                break;
            case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL":
                answer(context, call, Call.DesiredMedia.Audio);
                break;
            case "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO":
                answer(context, call, Call.DesiredMedia.Video);
                break;
            case "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL":
                // The button reads "hang up all" while there is more than one conference.
                if (Instance.Calls.Conferences.count() > 1) {
                    Instance.Calls.hangUpAll();
                } else {
                    Instance.Calls.hangUp(call);
                }
                break;
            default:
                LOG.error("Unknown action %s", action);
        }
    }

    private static void answer(Context context, CallEvent call, Call.DesiredMedia media) {
        Instance.Calls.answer(call, media);
        CallActivity.startCallActivity(context, call);
    }

    private static void markAsRead(String streamKey) {
        EventStream stream = EventStream.load(streamKey);
        stream.setLastSeenNow();
        stream.save();
    }

    private static void cancel(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
