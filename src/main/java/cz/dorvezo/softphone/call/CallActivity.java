package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.service.VideoService;

/**
 * The call screen: the selected call (CallUtil.sSelectedEvent) with answer and reject while it
 * rings, the in-call controls, the DTMF keypad and the hang-up bar. It shows over the lock screen
 * for a ringing call and closes when the last call has ended.
 */
public class CallActivity extends Activity implements Listeners.OnCallStateChanged, Listeners.OnNewCall,
        CallControlsView.CallControlListener, FullScreenBottomControls.OnClickListener {

    private static final String DTMF_DIGITS = "123456789*0#";

    private TextView mName;
    private TextView mStatus;
    private View mIncomingControls;
    private CallControlsView mCallControls;
    private DtmfView mDtmfView;
    private LinearLayout mKeypad;
    private FullScreenBottomControls mBottomControls;
    private CallInfoDialog mCallInfoDialog;

    /**
     * Opens the call screen for that call: ACTION_MAIN in a new task, with the call's "eventId".
     */
    public static void startCallActivity(@NonNull Context ctx, @NonNull CallEvent call) {
        Intent intent = new Intent(ctx, CallActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("eventId", call.getEventId());
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen);
        mName = findViewById(R.id.call_name);
        mStatus = findViewById(R.id.call_status);
        mIncomingControls = findViewById(R.id.incoming_controls);
        mCallControls = findViewById(R.id.call_controls);
        mDtmfView = findViewById(R.id.dtmf_view);
        mKeypad = findViewById(R.id.dtmf_keypad);
        mBottomControls = findViewById(R.id.bottom_controls);

        findViewById(R.id.answer_btn).setOnClickListener(v -> Instance.Calls.answer(CallUtil.sSelectedEvent, Call.DesiredMedia.Audio));
        findViewById(R.id.reject_btn).setOnClickListener(v -> Instance.Calls.reject(CallUtil.sSelectedEvent));
        findViewById(R.id.call_info_btn).setOnClickListener(v -> showCallInfo());
        findViewById(R.id.switch_btn).setOnClickListener(v -> {
            CallUtil.switchCall();
            updateCallControls();
        });
        mCallControls.setCallControlListener(this);
        mCallControls.setOnKeypadButtonClickListener(v -> mKeypad.setVisibility(
                mKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        mDtmfView.setOnCrossClickedListener(() -> mKeypad.setVisibility(View.GONE));
        mBottomControls.setOnClickListener(this);
        for (int row = 0; row < 4; row++) {
            LinearLayout keys = new LinearLayout(this);
            for (int column = 0; column < 3; column++) {
                final String digit = String.valueOf(DTMF_DIGITS.charAt(row * 3 + column));
                Button key = new Button(this);
                key.setText(digit);
                key.setOnClickListener(v -> sendDtmf(digit));
                keys.addView(key);
            }
            mKeypad.addView(keys);
        }

        Application.listeners.register(this);
        selectCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectCall(intent);
    }

    @Override
    protected void onDestroy() {
        Application.listeners.unregister(this);
        if (mCallInfoDialog != null) {
            Application.listeners.unregister(mCallInfoDialog);
        }
        super.onDestroy();
    }

    /**
     * Selects the intent's call ("eventId"), else the one the call handler shows, else the
     * current one; a ringing incoming call takes the full screen, over the lock screen.
     */
    private void selectCall(Intent intent) {
        CallUtil.onRepositoryChanged();
        CallEvent call = CallUtil.getCallById(intent.getLongExtra("eventId", 0));
        if (call == null) {
            call = GuiContext.instance().getCallHandler().getControlledCall();
        }
        if (call != null && CallUtil.getCallById(call.getEventId()) != null) {
            // Its conference becomes the current one, as join and split take it.
            String conference = Instance.Calls.Conferences.get(call);
            CallUtil.sConferences.remove(conference);
            CallUtil.sConferences.push(conference);
            CallUtil.sSelectedEvent = call;
        }
        if (CallUtil.sSelectedEvent == null) {
            finish();
            return;
        }
        if (isRinging(CallUtil.sSelectedEvent)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        updateCallControls();
    }

    private static boolean isRinging(CallEvent call) {
        Call.State state = Instance.Calls.getState(call);
        return call.getDirection() == 1 && (state == Call.State.IncomingTrying
                || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored);
    }

    /**
     * An ended call is closed (the app closes most itself); the screen follows the calls left, or
     * closes when there are none.
     */
    @Override
    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        if (state.isTerminal()) {
            Instance.Calls.close(call);
            CallUtil.onRepositoryChanged();
        }
        if (CallUtil.noCallExist()) {
            finishCallScreen();
        } else {
            updateCallControls();
        }
    }

    /**
     * A new call's conference joins the stack of calls.
     */
    @Override
    public void onNewCall(@NonNull CallEvent call) {
        CallUtil.onRepositoryChanged();
    }

    @Override
    public void finishCallScreen() {
        CallUtil.cancelRedirect();
        finish();
    }

    /**
     * Shows the selected call and offers the functions the call policy allows it.
     */
    @Override
    public void updateCallControls() {
        CallEvent call = CallUtil.sSelectedEvent;
        if (call == null) {
            return;
        }
        Call.State state = Instance.Calls.getState(call);
        boolean established = state == Call.State.Established;
        mName.setText(CallUtil.getUserName(call.getRemoteUser()));
        mStatus.setText(state.toString());
        mIncomingControls.setVisibility(isRinging(call) ? View.VISIBLE : View.GONE);
        // With two calls, split or one held, the other one is a switch away.
        findViewById(R.id.switch_btn).setVisibility(CallUtil.sConferences.size() == 2 ? View.VISIBLE : View.GONE);
        mCallControls.setVisibility(established ? View.VISIBLE : View.GONE);

        CallStates functions = new CallStates();
        functions.hold = established;
        functions.record = established && !SoftphoneGuiContext.instance().recordingDisabled.get();
        functions.conference = established && CallUtil.isConference()
                && (CallUtil.sConferences.size() > 1 || CallUtil.isConference(call));
        functions.transfer = established && CallUtil.isFullCallControl();
        mCallControls.updateControls(call, functions);

        mBottomControls.setMuteVisible(established);
        mBottomControls.setCameraVisible(CallUtil.shouldShowVideoControls(call));
        if (established && CallUtil.shouldShowVideoControls(call)) {
            startService(new Intent(this, VideoService.class));
        }
    }

    @Override
    public void onHoldClicked() {
        String conference = Instance.Calls.Conferences.get(CallUtil.sSelectedEvent);
        if (Instance.Calls.isHeld(CallUtil.sSelectedEvent).local == Call.HoldState.Held) {
            CallUtil.holdAllButThis(conference);
            Instance.Calls.Conferences.setActive(conference);
        } else {
            CallUtil.holdConference(conference);
        }
        updateCallControls();
    }

    @Override
    public void onRecordClicked() {
        boolean recording = Instance.Calls.isRecording(CallUtil.sSelectedEvent) == Call.RecordingStatus.Recording;
        Instance.Calls.setRecording(CallUtil.sSelectedEvent, !recording);
        if (recording) {
            mCallControls.stopRecordButtonAnimation();
        } else {
            mCallControls.startRecordButtonAnimation();
        }
    }

    /**
     * Blind transfer: the call is held while the target is asked for, then handed over.
     */
    @Override
    public void onTransferClicked() {
        CallUtil.beginRedirect(CallUtil.REDIRECT_TRANSFER);
        askTarget(uri -> {
            Instance.Calls.transfer(CallUtil.getRedirectEvent(), uri);
            CallUtil.finishRedirect();
        });
    }

    /**
     * With a second call the selected one is connected to it; else the call is held and the
     * consultation call placed, within the allowed number of calls.
     */
    @Override
    public void onAttTransferClicked() {
        if (CallUtil.getRedirectMode() == CallUtil.REDIRECT_ATT_TRANSFER && CallUtil.getEstablishedSipCallCount() > 1) {
            CallUtil.attendedTransfer();
            CallUtil.finishRedirect();
        } else if (CallUtil.getGroupsWithNonTerminalCallsCount() >= CallUtil.getMaxAllowedCalls()) {
            GuiContext.instance().getCallHandler().showMaxCallAlert(CallUtil.getMaxAllowedCalls());
        } else {
            CallUtil.beginRedirect(CallUtil.REDIRECT_ATT_TRANSFER);
            askTarget(uri -> Instance.Calls.place(CallUtil.getRedirectEvent().getAccountId(), uri, Call.DesiredMedia.Audio));
        }
    }

    @Override
    public void onJoinClicked() {
        CallUtil.join();
        updateCallControls();
    }

    @Override
    public void onSplitClicked() {
        CallUtil.split();
        updateCallControls();
    }

    /**
     * Hangs up the selected call, or every call of the selected conference.
     */
    @Override
    public void onHangupClicked() {
        CallEvent call = CallUtil.sSelectedEvent;
        if (call == null) {
            return;
        }
        for (CallEvent member : CallUtil.sConferenceSelected ? Instance.Calls.Conferences.getCalls(call)
                : new CallEvent[]{call}) {
            Instance.Calls.hangUp(member);
        }
    }

    @Override
    public void onMuteClicked() {
        Instance.Calls.setMuted(CallUtil.sSelectedEvent, !Instance.Calls.isMuted(CallUtil.sSelectedEvent));
        Drawable icon = AndroidUtil.getDrawable(R.drawable.ic_mic_off_24dp).mutate();
        DrawableUtil.setDrawableColor(icon, AndroidUtil.getColor(Instance.Calls.isMuted(CallUtil.sSelectedEvent)
                ? R.color.record_color : R.color.white_color));
        mBottomControls.setMuteDrawable(icon);
    }

    @Override
    public void onCameraClicked() {
        startService(new Intent(this, VideoService.class));
    }

    private void sendDtmf(String digit) {
        Instance.Calls.sendDtmf(CallUtil.sSelectedEvent, digit);
        mDtmfView.setText(Instance.Calls.getDtmf(CallUtil.sSelectedEvent));
    }

    /**
     * The statistics of the selected call; the dialog hears the call states so it closes itself
     * when the call ends.
     */
    private void showCallInfo() {
        if (mCallInfoDialog != null) {
            Application.listeners.unregister(mCallInfoDialog);
        }
        mCallInfoDialog = new CallInfoDialog();
        Application.listeners.register(mCallInfoDialog);
        mCallInfoDialog.show(getSupportFragmentManager(), "callInfo");
    }

    private interface OnTarget {
        void onTarget(String uri);
    }

    /**
     * Asks for the redirect target; cancelling cancels the redirect.
     */
    private void askTarget(OnTarget onTarget) {
        EditText input = new EditText(this);
        input.setId(R.id.transfer_target);
        new AlertDialog.Builder(this)
                .setTitle(R.string.lbl_transfer_to)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onTarget.onTarget(input.getText().toString()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> CallUtil.cancelRedirect())
                .setOnCancelListener(dialog -> CallUtil.cancelRedirect())
                .show();
    }
}
