/*
 * Shows a dialog with live details of CallUtil.sSelectedEvent: state, account, codec, network
 * interface, jitter, packet loss, round-trip time and signal bars. onCreateDialog binds the item
 * views and then calls refresh, which rereads the event and posts itself back onto
 * AndroidUtil.handler every 1000 ms. The loop ends when dismissal removes the pending runnable or
 * when no event is selected at refresh time. As a call-state listener, it closes itself when the
 * call reaches an ending state.
 */
package cz.dorvezo.softphone.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

public class CallInfoDialog extends DialogFragment implements Listeners.OnCallStateChanged {
    /**
     * A single stored instance, so that onDismiss can cancel exactly the callback refresh posts.
     */
    final Runnable mRefreshRunnable = this::refresh;
    private CallInfoItem mSignalStrengthView;
    private CallInfoItem mCallStateView;
    private CallInfoItem mCodecView;
    private CallInfoItem mNetworkView;
    private CallInfoItem mAccountView;
    private CallInfoItem mJitterView;
    private CallInfoItem mPacketLossView;
    private CallInfoItem mRoundTripTimeView;
    /**
     * -1 matches no event type, so the first refresh always sets row visibility.
     */
    private int mLastCallType = -1;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.call_info_screen, null);
        mSignalStrengthView = view.findViewById(R.id.signal_strength);
        mCallStateView = view.findViewById(R.id.call_state);
        mNetworkView = view.findViewById(R.id.network);
        mCodecView = view.findViewById(R.id.codecs);
        mAccountView = view.findViewById(R.id.account);
        mJitterView = view.findViewById(R.id.jitter);
        mPacketLossView = view.findViewById(R.id.packet_loss);

        mRoundTripTimeView = view.findViewById(R.id.round_trip_time);

        // This must run after every item view is bound, because refresh writes to all of them.
        refresh();

        builder.setView(view);
        builder.setPositiveButton(AndroidUtil.getString(R.string.lbl_close), (dialog, id) -> dialog.dismiss());

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing the pending refresh stops the one-second loop from touching the views after the
        // dialog is gone.
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onDismiss(dialog);
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
        // Each state listed ends the call from this dialog's point of view and closes it; any
        // other state leaves it open.
        switch (state) {
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                dismiss();
                break;
        }
    }

    /**
     * Does nothing and schedules no further refresh when no event is selected, which also ends the
     * polling loop. Account and call state are shown for every event type, while network
     * statistics are only read for type 1.
     */
    public void refresh() {
        if (CallUtil.sSelectedEvent != null) {
            CallEvent callEvent = CallUtil.sSelectedEvent;

            setCallState(callEvent);
            mAccountView.setInfoText(callEvent.getAccountName());

            int type = callEvent.getType();

            // type 1 is a call event
            if(type == 1){
                Call.Statistics statistics = Instance.Calls.getStatistics(callEvent);

                setCodec(callEvent);
                // Max jitter is rounded to the nearest whole number before the integer cast, so
                // 39.6 becomes 40.
                setBars(signalBarsFromPacketLoss(statistics.jitterBufferPacketLossPercentage,
                        (int) (statistics.maxJitter + .5)));
                String netInterfaceName = Types.getString(callEvent.transients.get("netInterfaceName"));
                // An empty interface name shows the N/A label, while screen readers get the
                // separate N/A content-description string.
                mNetworkView.setInfoText(!TextUtils.isEmpty(netInterfaceName)
                        ? netInterfaceName
                        : getString(R.string.lbl_na));
                mNetworkView.setInfoContentDescription(TextUtils.isEmpty(netInterfaceName)
                        ? getString(R.string.lbl_na_cd)
                        : netInterfaceName);
                mJitterView.setInfoText(String.format(LocaleUtil.getDefaultFormatLocale(), "%1.2f ms", statistics.avgJitter));
                mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, statistics.jitterBufferPacketLossPercentage));
                // A negative average round-trip time is treated as unknown and shown as N/A.
                mRoundTripTimeView.setInfoText(statistics.avgRoundTripTimeInMilliseconds >= 0
                        ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds)
                        : getString(R.string.lbl_na));
                mRoundTripTimeView.setInfoContentDescription(statistics.avgRoundTripTimeInMilliseconds >= 0
                        ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds)
                        : getString(R.string.lbl_na_cd));
            }

            // Row visibility is only recomputed when the event type changes, not on every tick.
            if (type != mLastCallType) {
                mLastCallType = type;
                updateViewsForEventType(type);
            }

            AndroidUtil.handler.postDelayed(mRefreshRunnable, 1000);
        }
    }

    /**
     * Any type other than 1 hides all six network-related rows and leaves only state and account
     * visible.
     */
    private void updateViewsForEventType(int type) {
        int visibility = type == 1 ? View.VISIBLE : View.GONE;
        mJitterView.setVisibility(visibility);
        mPacketLossView.setVisibility(visibility);
        mRoundTripTimeView.setVisibility(visibility);
        mCodecView.setVisibility(visibility);
        mNetworkView.setVisibility(visibility);
        mSignalStrengthView.setVisibility(visibility);
    }

    /**
     * Local hold takes precedence over remote hold, and only when neither side holds is the raw
     * state enum name shown.
     */
    private void setCallState(CallEvent callEvent) {
        Call.State callState = Instance.Calls.getState(CallUtil.sSelectedEvent);
        Call.HoldStates holdStates = Instance.Calls.isHeld(callEvent);
        if (holdStates.local == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.on_hold));
        } else if (holdStates.remote == Call.HoldState.Held) {
            mCallStateView.setInfoText(getString(R.string.placed_on_hold));
        } else {
            mCallStateView.setInfoText(callState.toString());
        }
    }

    /**
     * Reads the event's transient "codecs" dictionary, whose "audio" and "video" entries each
     * carry an outgoing payload number. When both resolve, the names are joined as "audio/video",
     * for example "A/V"; when only one resolves, it is used alone; when neither does, N/A is
     * shown.
     */
    private void setCodec(@NonNull CallEvent event) {
        Json codecs = event.transients.get("codecs");

        String audioCodec;
        String videoCodec;

        String codec = null;

        if (codecs != null) {
            Json audioCodecs = codecs.asDict().get("audio");

            if (audioCodecs != null) {
                audioCodec = getCodec(audioCodecs, Instance.System.getAudioCodecs());
                codec = audioCodec;
            }

            Json videoCodecs = codecs.asDict().get("video");

            if (videoCodecs != null) {
                videoCodec = getCodec(videoCodecs, Instance.System.getVideoCodecs());

                if (codec == null) {
                    codec = videoCodec;
                } else if (videoCodec != null) {
                    codec = String.format("%s/%s", codec, videoCodec);
                }
            }
        }

        if (codec == null) {
            mCodecView.setInfoText(getString(R.string.lbl_na));
            mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
        } else {
            mCodecView.setInfoText(codec);
            mCodecView.setInfoContentDescription(codec);
        }
    }

    @Nullable
    private String getCodec(@NonNull Json media, @NonNull CodecInfo[] codecInfos) {
        String outPayloadNumber = Types.getString(media.asDict().get("out"));

        for (CodecInfo codecInfo : codecInfos) {
            if (codecInfo.payloadNumber.equals(outPayloadNumber))
                return codecInfo.displayNameShort;
        }
        return null;
    }

    /**
     * Each full 5% of loss and each full 40 of jitter adds one step, and the step total maps to 5
     * down to 1 bars. For example, 12% loss and 85 jitter give 2 + 2 = 4 steps, which shows 3
     * bars. Total loss of 100% short-circuits to 0 bars.
     */
    private int signalBarsFromPacketLoss(int percentLoss, int avgJitter) {
        int packetLossBars;

        if (percentLoss == 100)
            return 0;

        int barsDiff = (percentLoss / 5) + (avgJitter / 40);

        if (barsDiff < 2)
            packetLossBars = 5;
        else if (barsDiff < 4)
            packetLossBars = 4;
        else if (barsDiff < 5)
            packetLossBars = 3;
        else if (barsDiff < 6)
            packetLossBars = 2;
        else
            packetLossBars = 1;

        return packetLossBars;
    }

    /**
     * Values from 0 to 5 pick the matching signal icon, and anything else shows the exclamation
     * icon. The bar count as text serves as the content description.
     */
    public void setBars(int bars) {
        int drawable;
        switch (bars) {
            case 0:
                drawable = R.drawable.signal0;
                break;
            case 1:
                drawable = R.drawable.signal1;
                break;
            case 2:
                drawable = R.drawable.signal2;
                break;
            case 3:
                drawable = R.drawable.signal3;
                break;
            case 4:
                drawable = R.drawable.signal4;
                break;
            case 5:
                drawable = R.drawable.signal5;
                break;
            default:
                drawable = R.drawable.ico_excl;
                break;
        }

        mSignalStrengthView.setInfoDrawable(drawable, String.valueOf(bars));
    }
}
