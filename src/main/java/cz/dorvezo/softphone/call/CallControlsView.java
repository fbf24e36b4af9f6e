/*
 * Builds the in-call control panel: it inflates the call_controls layout, wires the hold, record,
 * transfer, attended-transfer, join and split buttons to a single CallControlListener, and drives
 * two volume-boost sliders that read and write GuiContext settings. The owner pushes call state in
 * through updateControls, which picks which buttons are shown, animates hold and shows jitter and
 * packet-loss figures. A ViewPager pages through its own inflated child views using
 * WorkspaceAdapter. All views are looked up in the constructor, so the public methods rely on
 * those ids being present in the layout.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;

public class CallControlsView extends RelativeLayout {

    private ViewPager mPager;
    private TextView jitterView;
    private TextView packetLossView;
    private CallControlButton mButtonKeypad;
    private CallControlButton mHoldButton;
    private CallControlButton mRecordButton;
    private CallControlButton mTransferButton;
    private CallControlButton mJoinButton;
    private CallControlButton mSplitButton;
    private CallControlButton mAttTransferButton;
    private FrameLayout mJoinSplitView;
    /**
     * Receives the forwarded button clicks; it is set from outside through setCallControlListener.
     */
    private CallControlListener mCallControlListener;
    /**
     * Resolved once in the constructor and passed to the record button's background animation each
     * time it starts.
     */
    private int mRecordButtonColor;

    View.OnClickListener mKeypadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    View.OnClickListener mHoldClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallControlListener.onHoldClicked();
        }
    };

    View.OnClickListener mRecordClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mCallControlListener.onRecordClicked();
        }
    };

    View.OnClickListener mTransferClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mCallControlListener != null)
                mCallControlListener.onTransferClicked();
        }
    };

    View.OnClickListener mAttTransferClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mCallControlListener != null)
                mCallControlListener.onAttTransferClicked();
        }
    };

    View.OnClickListener mJoinClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallControlListener.onJoinClicked();
        }
    };

    View.OnClickListener mSplitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallControlListener.onSplitClicked();
        }
    };

    /**
     * The layout is inflated into this view before any findViewById call, because every lookup
     * below depends on it; the pager's adapter is built from the pager's children as they exist at
     * that moment.
     */
    public CallControlsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_controls, this);

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new WorkspaceAdapter(mPager));

        jitterView = findViewById(R.id.jitter);
        packetLossView = findViewById(R.id.packet_loss);
        mButtonKeypad = findViewById(R.id.keypad_btn);
        mHoldButton = findViewById(R.id.hold_btn);
        mRecordButton = findViewById(R.id.recording_btn);
        mTransferButton = findViewById(R.id.transfer_btn);
        mJoinButton = findViewById(R.id.join_btn);
        mSplitButton = findViewById(R.id.split_btn);
        mAttTransferButton = findViewById(R.id.att_transfer_btn);
        mJoinSplitView = findViewById(R.id.join_split_view);

        mButtonKeypad.setOnClickListener(mKeypadClickListener);
        mHoldButton.setOnClickListener(mHoldClickListener);
        mRecordButton.setOnClickListener(mRecordClickListener);
        mTransferButton.setOnClickListener(mTransferClickListener);
        mAttTransferButton.setOnClickListener(mAttTransferClickListener);
        mJoinButton.setOnClickListener(mJoinClickListener);
        mSplitButton.setOnClickListener(mSplitClickListener);
        mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);
        DrawableUtil.setButtonAlpha(mJoinButton, 0x99);
        setUpSeekBars();
    }

    /**
     * Both sliders are optional in the layout and are skipped when absent. Each maps a stored
     * boost in the range -7..8 onto slider positions 0..15 by adding 7. For example, a stored 0
     * shows at position 7, and dragging to 15 stores 8. The progress is set before the listener is
     * attached, so loading the stored value does not write it straight back.
     */
    public void setUpSeekBars(){
        ContinuousSlider seekBarInputBoost = findViewById(R.id.input_boost_seek_bar);
        ContinuousSlider seekBarOutputBoost = findViewById(R.id.output_boost_seek_bar);

        if (seekBarInputBoost != null) {
            seekBarInputBoost.setMax(15);
            final int progressMicInputBoost = GuiContext.instance().volumeBoostMicrophone.get();
            seekBarInputBoost.setProgress(progressMicInputBoost+7);
            seekBarInputBoost.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(BaseSlider slider, float value, boolean fromUser) {
                    // The float slider value is truncated toward zero, so 10.9 stores 10 - 7 = 3.
                    int progress = (int) value;
                    GuiContext.instance().volumeBoostMicrophone.set(progress - 7);
                }

                @Override
                public void onStartTracking(BaseSlider slider) {

                }

                @Override
                public void onStopTracking(BaseSlider slider) {

                }
            });
        }

        if (seekBarOutputBoost != null) {
            seekBarOutputBoost.setMax(15);
            final int progressPlaybackOutputBoost = GuiContext.instance().volumeBoostPlayback.get();
            seekBarOutputBoost.setProgress(progressPlaybackOutputBoost+7);
            seekBarOutputBoost.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(BaseSlider slider, float value, boolean fromUser) {
                    int progress = (int) value;
                    GuiContext.instance().volumeBoostPlayback.set(progress - 7);
                }

                @Override
                public void onStartTracking(BaseSlider slider) {

                }

                @Override
                public void onStopTracking(BaseSlider slider) {

                }
            });
        }
    }

    /**
     * Sets the top margin of this view and of the transfer and conference buttons
     * @param margin margin in pixels
     */
    public void setMargins(int margin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = margin;

        setMargins(mTransferButton.getLayoutParams(), margin);
        setMargins(mJoinButton.getLayoutParams(), margin);
        setMargins(mSplitButton.getLayoutParams(), margin);
        setMargins(mAttTransferButton.getLayoutParams(), margin);
    }

    /**
     * Only RelativeLayout and FrameLayout params get the margin, and any other params type is left
     * as it is. The two types are unrelated subclasses of MarginLayoutParams, so at most one
     * branch runs.
     */
    private void setMargins(ViewGroup.LayoutParams layoutParams, int margin) {
        if(layoutParams instanceof RelativeLayout.LayoutParams)
            setMargins((RelativeLayout.LayoutParams) layoutParams, margin);
        if(layoutParams instanceof FrameLayout.LayoutParams)
            setMargins((FrameLayout.LayoutParams) layoutParams, margin);
    }

    private void setMargins(RelativeLayout.LayoutParams layoutParams, int margin) {
        layoutParams.topMargin = margin;
    }

    private void setMargins(FrameLayout.LayoutParams layoutParams, int margin) {
        layoutParams.topMargin = margin;
    }

    /**
     * A null functions argument returns at once and leaves every control in its previous state.
     * Hold and record state are read from Instance.Calls only when the matching function is on.
     */
    public void updateControls(@Nullable final CallEvent event,
                                  @Nullable final CallStates functions) {
        if(functions == null)
            return;
        if(functions.hold) {
            boolean locallyHeld = false;
            Call.HoldStates states;
            // When a conference is the selected target, hold is judged for the conference as a
            // whole: it counts as held when no conference is active. Otherwise only the local hold
            // state of this call counts, so a remote hold does not animate the button.
            if(CallUtil.isConference(event) && CallUtil.sConferenceSelected) {
                if (Instance.Calls.Conferences.getActive() == null)
                    locallyHeld = true;
            }else{
                states = Instance.Calls.isHeld(event);
                locallyHeld = states.local == Call.HoldState.Held;
            }
            changeHoldState(locallyHeld);
        }

        if(functions.record){
            changeRecordState(Instance.Calls.isRecording(event));
        }
        // This first sets join from the conference flag alone. When conferencing is on, the block
        // below overrides it so that exactly one of join and split is visible, based on whether
        // the selected event is itself a conference.
        mJoinButton.setVisibility(functions.conference ?
                View.VISIBLE : View.GONE);

        if(functions.conference) {
            boolean split = CallUtil.isConference(CallUtil.sSelectedEvent);
            mSplitButton.setVisibility(
                    split ?
                    View.VISIBLE : View.GONE);
            mJoinButton.setVisibility(
                    split ?
                            View.GONE : View.VISIBLE);
        }

        mRecordButton.setVisibility(functions.record ?
                View.VISIBLE : View.GONE);
        // The transfer buttons use INVISIBLE rather than GONE, so they keep their space in the
        // layout while record and join collapse.
        mTransferButton.setVisibility(functions.transfer ?
                View.VISIBLE : View.INVISIBLE);
        mAttTransferButton.setVisibility(functions.transfer ?
                View.VISIBLE : View.INVISIBLE);

        // Statistics are fetched only for a non-null event. Jitter is shown with two decimals and
        // a trailing space, and the percent sign is passed to the packet-loss template as a
        // separate argument.
        if(event != null){
            Call.Statistics statistics = Instance.Calls.getStatistics(event);
            String jitterAverageString = String.format(LocaleUtil.getDefaultFormatLocale(), "%1.2f ",
                    statistics.avgJitter);

            jitterView.setText(AndroidUtil.getString(R.string.lbl_jitter_template,
                    AndroidUtil.getString(R.string.lbl_jitter), jitterAverageString));

            packetLossView.setText(AndroidUtil.getString(R.string.lbl_packet_loss_template,
                    AndroidUtil.getString(R.string.lbl_packet_loss), statistics.jitterBufferPacketLossPercentage, "%"));

        }
    }

    /**
     * Only the local side of the hold state is considered.
     */
    public void changeHoldState(Call.HoldStates state){
        changeHoldState(state.local == Call.HoldState.Held);
    }

    /**
     * A true value starts the hold button's background animation and false stops it; this is all
     * the visual hold state there is.
     */
    public void changeHoldState(boolean locallyHeld ){
        if (locallyHeld)
            mHoldButton.playBackgroundAnimation();
        else
            mHoldButton.stopBackgroundAnimation();
    }

    public void changeRecordState(Call.RecordingStatus recordingStatus){

    }

    public void setCallControlListener(CallControlListener listener){
        mCallControlListener = listener;
    }

    public void setOnKeypadButtonClickListener(OnClickListener listener){
        mButtonKeypad.setOnClickListener(listener);
    }

    public void stopRecordButtonAnimation(){
        mRecordButton.stopBackgroundAnimation();
    }

    /**
     * Uses the record colour cached in the constructor.
     */
    public void startRecordButtonAnimation(){
        mRecordButton.playBackgroundAnimation(mRecordButtonColor);
    }

    /**
     * The callbacks that the button listeners above forward to, plus screen-level actions for the
     * owner to implement.
     */
    public interface CallControlListener{

        void finishCallScreen();
        void updateCallControls();
        void onHoldClicked();
        void onRecordClicked();
        void onTransferClicked();
        void onJoinClicked();
        void onSplitClicked();
        void onAttTransferClicked();
    }

    /**
     * A pager adapter whose pages are the views already inflated inside the ViewPager instead of
     * views created on demand.
     */
    public static final class WorkspaceAdapter extends PagerAdapter {

        private final ArrayList<View> mViews;

        /**
         * Captures the pager's children in order, tagging each one with its index, so page N is
         * child N. Children added later are not included.
         */
        public WorkspaceAdapter(ViewPager pager) {
            int count = pager.getChildCount();
            mViews = new ArrayList<View>(count);

            for(int index = 0; index < count; index++) {
                View item = pager.getChildAt(index);
                item.setTag(Integer.valueOf(index));
                mViews.add(item);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViews.get(position);
            view.setVisibility(View.VISIBLE);
            return view;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity because instantiateItem returns the view itself as the
            // key.
            return view == object;
        }
    }

}
