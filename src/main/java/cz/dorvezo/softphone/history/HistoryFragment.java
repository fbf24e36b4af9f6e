/*
 * Shows the call history as an expandable list in which each group holds consecutive calls with
 * one remote address on one day. loadStreams fetches the legacy call history stream in batches of
 * up to EVENTS_PER_REQUEST events, starting at the offset in mPage. It appends the new groups to
 * mEventList, which HistoryAdapter renders from the same list object. A filter change, an event
 * change or a new view clears that list and resets the offset before loading again. Taps on a call
 * are split into single and double taps with a delayed runnable, a long press starts a third dial
 * action, and edit mode deletes whole groups through Instance.Events.
 */
package cz.dorvezo.softphone.history;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.DateTimeUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class HistoryFragment extends EditModeFragment implements Listeners.OnEventsChanged, Listeners.OnContactsChanged,
        GuiContext.OnKeyChanged, HistoryListView.LoadStreamsListener {
    private static final Log LOG = new Log(HistoryFragment.class);

    /**
     * Offset from Menu.NONE so the id can be matched in onOptionsItemSelected; the item is added
     * in group MENU_GROUP_CLEAR.
     */
    public static final int MENU_CLEAR_HISTORY = Menu.NONE + 0x30000;
    public static final int STREAMS_PER_REQUEST = 15;
    /**
     * Limit for each fetch in loadStreams; each call returns at most this many events, starting at
     * offset mPage.
     */
    public static final int EVENTS_PER_REQUEST = 50;
    public static final int MENU_GROUP_CLEAR = 1;

    /**
     * Used only to decide whether two calls to the same address fall on one calendar day and so
     * share a group.
     */
    private DateTimeUtils mDateTimeUtils = new DateTimeUtils();

    private final int CONTEXT_MENU_ITEM_DELETE_STREAM = 0;
    private final int CONTEXT_MENU_ITEM_EDIT_CONTACT = 1;

    /**
     * One entry per list group, indexed by group position. The adapter is built on this same
     * object, so it must be cleared and filled in place and never replaced, or the adapter would
     * keep showing the old list.
     */
    private ArrayList<HistoryGroup> mEventList;
    /**
     * Despite its name, this is an event offset and not a page number: it grows by the number of
     * events each fetch returns.
     */
    private int mPage;
    private HistoryAdapter mHistoryAdapter;
    private HistoryListView mListView;
    /**
     * Set by the group click listener when it had to collapse another group first; the collapse
     * listener then expands mGroupPosition.
     */
    private boolean mExpandAfterOtherGroupCollapsed;
    private int mGroupPosition = -1;
    private TextView mEmptyView;
    private TextView mFilterTextView;
    /**
     * The pending single-tap action and the event it belongs to; mClickedEvent is null when no tap
     * is waiting for a possible second tap.
     */
    private Runnable mClickRunnable;
    private Event mClickedEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventList = new ArrayList<>();
        // Listens for changes of the contact sources preference; onDestroy unregisters it.
        GuiContext.instance().register(this, Instance.preferences.contactSources);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(MENU_GROUP_CLEAR, MENU_CLEAR_HISTORY, 0, getString(R.string.menu_clear_history));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case MENU_CLEAR_HISTORY:
                clearCallHistory();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history, container, false);

        mListView = view.findViewById(R.id.list);
        // Keeps at most one group open: tapping a group while another is expanded collapses the
        // other one, and the collapse listener opens the tapped one. Example: group 2 is open and
        // group 5 is tapped, so group 2 collapses with the flag set and group 5 then expands.
        mListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (!isEditMode()) {
                mExpandAfterOtherGroupCollapsed = false;
                mGroupPosition = groupPosition;
                //Iterate through all the groups and find if any other group is expanded
                for (int i = 0; i < mHistoryAdapter.getGroupCount(); i++) {
                    if (mListView.isGroupExpanded(i)) {
                        //If yes, and if this group is not the clicked one, collapse the other group
                        if (i != mGroupPosition) {
                            mExpandAfterOtherGroupCollapsed = true;
                            mListView.collapseGroupWithAnimation(i);
                        }
                        break; //we needed to find if any one group is expanded, so break
                    }
                }
                //Expand or collapse the clicked group if needed
                if (!mExpandAfterOtherGroupCollapsed) {
                    if (mListView.isGroupExpanded(groupPosition)) {
                        mListView.collapseGroupWithAnimation(groupPosition);
                    } else {
                        mListView.expandGroupWithAnimation(groupPosition);
                    }
                    // Returning true consumes the click, so the list's own expand toggle does not
                    // run as well as the animated one.
                    return true;
                }
                return true;
            } else {
                exitEditMode();
                return true;
            }
        });
        //When the other group is collapsed, expand this one
        mListView.setOnGroupCollapseListener(groupPosition -> {
            if (mExpandAfterOtherGroupCollapsed) {
                mListView.expandGroupWithAnimation(mGroupPosition);
            }
        });
        // A tap posts the single-tap action after the double-tap timeout. A second tap on the same
        // event inside that time cancels it and runs the double-tap action instead. Calls without
        // a remote user still become mClickedEvent but never dial.
        mListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if (isEditMode()) {
                exitEditMode();
            } else {
                final Event event = (Event) mHistoryAdapter.getChild(groupPosition, childPosition);
                if (event.getRemoteUserCount() > 0) {
                    // The first remote user's transport URI is the number passed to the dial
                    // action.
                    final String number = event.getRemoteUser(0).getTransportUri();
                    synchronized (this) {
                        if (mClickedEvent != null && mClickedEvent.equals(event)) {
                            mClickedEvent = null;
                            Utils.performCallAction(number, DialActionSet.dialActionSetForDoubleTap(), "History", null);
                            AndroidUtil.handler.removeCallbacks(mClickRunnable);
                            return true;
                        }
                    }

                    // The null check lets a double tap that has already cleared mClickedEvent win
                    // over this delayed single tap.
                    mClickRunnable = () -> {
                        synchronized (HistoryFragment.this) {
                            if (mClickedEvent != null) {
                                mClickedEvent = null;
                                Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "History", null);
                            }
                        }
                    };
                    AndroidUtil.handler.postDelayed(mClickRunnable, ViewConfiguration.getDoubleTapTimeout());
                }
                // Set after the runnable is posted, so the next tap on this event inside the
                // timeout is detected as a double tap.
                mClickedEvent = event;
            }
            return true;
        });

        mListView.setOnItemLongClickListener((parent, v, position, id) -> {
            boolean handled = false;
            // The listener gets a flat row position; the packed expandable position tells whether
            // the row is a group or a call inside one.
            final long pos = mListView.getExpandableListPosition(position);
            int itemType = HistoryListView.getPackedPositionType(pos);
            int groupPosition = HistoryListView.getPackedPositionGroup(pos);
            int childPosition = HistoryListView.getPackedPositionChild(pos);

            // A long press on a call starts the long-press dial action. In edit mode it only
            // leaves edit mode.
            if (itemType == HistoryListView.PACKED_POSITION_TYPE_CHILD) {
                if (isEditMode()) {
                    exitEditMode();
                } else {
                    final Event event = (Event) mHistoryAdapter.getChild(groupPosition, childPosition);
                    if (event.getRemoteUserCount() > 0) {
                        final String number = event.getRemoteUser(0).getTransportUri();
                        Utils.performCallAction(number, DialActionSet.dialActionSetForLongPress(), "History", null);
                    }
                }
                handled = true;
            } else if (itemType == HistoryListView.PACKED_POSITION_TYPE_GROUP) {
                if (isEditMode()) {
                    exitEditMode();
                } else {
                    HistoryAdapter.HistoryGroupViewHolder historyGroupViewHolder = (HistoryAdapter.HistoryGroupViewHolder) v.getTag();
                    mHistoryAdapter.handleCheckStateChanged(historyGroupViewHolder);
                }
                handled = true;
            }
            // Rows that are neither a group nor a child return false, so the long press is not
            // consumed.
            return handled;
        });
        mEmptyView = view.findViewById(R.id.empty);
        mListView.setLoadStreamsListener(this);
        mListView.setDivider(AndroidUtil.getDrawable(R.drawable.events_list_divider));
        mListView.setChildDivider(AndroidUtil.getDrawable(R.drawable.events_list_divider));
        mListView.setDividerHeight(0);
        mListView.setChildIndicator(null);
        mListView.setGroupIndicator(null);

        setHasOptionsMenu(true);

        // The filter label lives in the host activity; without the HistoryFilterActivity interface
        // the filter menu is never attached.
        if (getActivity() instanceof HistoryFilterActivity) {
            mFilterTextView = ((HistoryFilterActivity) getActivity()).getHistoryFilterTextView();
            mFilterTextView.setContentDescription(AndroidUtil.getString(R.string.histroy_filter_tb, mFilterTextView.getText()));
            mFilterTextView.setOnClickListener(v -> {
                if (!isEditMode()) {
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    popup.getMenuInflater().inflate(R.menu.history_filter_menu, popup.getMenu());
                    // The recorded-calls filter is offered only while recording is enabled.
                    if (SoftphoneGuiContext.instance().recordingDisabled.get()) {
                        popup.getMenu().removeItem(R.id.recorded_calls);
                    }
                    popup.setOnMenuItemClickListener(item -> {
                        // The label shows the chosen filter, and its content description is
                        // rebuilt so accessibility services read the new value.
                        mFilterTextView.setText(item.getTitle());
                        if (item.getItemId() == R.id.all_calls) {
                            setFilter(FILTER_ALL);
                        } else if (item.getItemId() == R.id.missed_calls) {
                            setFilter(FILTER_MISSED);
                        } else if (item.getItemId() == R.id.recorded_calls) {
                            setFilter(FILTER_RECORDED);
                        }
                        mFilterTextView.setContentDescription(AndroidUtil.getString(R.string.histroy_filter_tb, mFilterTextView.getText()));
                        return true;
                    });
                    popup.show();
                }
            });
        } else {
            LOG.fail("Host Activity does not implement HistoryFilterActivity interface");
        }

        return view;
    }

    /**
     * Restricts setFilter arguments to the three FILTER_ constants at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FILTER_ALL, FILTER_MISSED, FILTER_RECORDED})
    public @interface Filter {}
    public static final int FILTER_ALL = 0;
    public static final int FILTER_MISSED = 1;
    public static final int FILTER_RECORDED = 2;

    private int mFilter = FILTER_ALL;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new view loads from the start, so groups loaded for an earlier view are dropped.
        mPage = 0;
        mEventList.clear();
        mHistoryAdapter = new HistoryAdapter(
            getActivity(),
            getActivity().getLayoutInflater(),
            mEventList,
            getOnCheckedChangedListener()
        );
        // Registered so the adapter takes part in cache flushes; onDestroy removes it again.
        Application.onFlushCache.add(mHistoryAdapter);
        mListView.setAdapter(mHistoryAdapter);
        // Loads the first batch from offset zero.
        loadStreams();
    }


    @Override
    public void onDestroy() {
        GuiContext.instance().unregister(this);
        Application.onFlushCache.remove(mHistoryAdapter);
        super.onDestroy();
    }

    @Override
    public void onKeyChanged(@NonNull Preferences.Key<?> key) {
        // Other preference keys are ignored; only a contact source change makes the adapter
        // refresh its sources.
        if (key.equals(Instance.preferences.contactSources)) {
            if (mHistoryAdapter != null) {
                mHistoryAdapter.updateSources();
            }
        }
    }

    /**
     * Appends the next batch to the groups already loaded. prevCli and lastEvent are local, so the
     * first event of every batch opens a new group even when it continues the last group of the
     * previous batch.
     */
    @Override
    public void loadStreams() {
        String prevCli = null;
        Event lastEvent = null;
        CallEventQuery query = new CallEventQuery();
        query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        // FILTER_ALL keeps the query defaults. The missed filter sets resultMask and clears
        // withRecording, and the recorded filter asks only for calls with a recording.
        switch (mFilter) {
            case FILTER_MISSED:
                query.resultMask = 2;
                query.withRecording = null;
                break;
            case FILTER_RECORDED:
                query.withRecording = true;
                break;
        }
        EventPaging eventPaging = new EventPaging();
        eventPaging.offset = mPage;
        eventPaging.limit = EVENTS_PER_REQUEST; //We need to limit the query if there are a lot of events in the history
        final EventFetchResult fetchResult = Instance.Events.fetch(query, eventPaging);

        // Example: events A today, A today, A yesterday, B today produce three groups [A, A], [A]
        // and [B]. A change of address or of day starts a new group, and the event always goes
        // into the last group.
        for (Event event : fetchResult.events) {
            // Calls without a remote user get an empty address, so consecutive ones on the same
            // day are grouped together.
            String cli = "";
            if (event.getRemoteUserCount() > 0) {
                cli = event.getRemoteUser(0).getTransportUri();
            }
            //If the previous cli is same as the one of this event
            if (prevCli != null && prevCli.equalsIgnoreCase(cli)) {
                //Add group only if the calls are from the different day
                if (!mDateTimeUtils.isSameDay(lastEvent.getTimestamp().toDate(), event.getTimestamp().toDate())) {
                    mEventList.add(new HistoryGroup());
                }
                //Otherwise add new group to the list
            } else {
                mEventList.add(new HistoryGroup());
                prevCli = cli;
            }

            lastEvent = event;
            //Adding the event to group, the group is always last element in the list
            mEventList.get(mEventList.size() - 1).add((CallEvent) event);
        }
        mListView.finishLoading();
        // The offset advances only while the list has groups to show. An empty result, or a call
        // before the adapter exists, falls through and shows the empty view instead.
        if (mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();
            if (mEventList.size() > 0) {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                // Moves the offset past the events just fetched, so the next loadStreams call
                // continues where this one stopped.
                mPage += fetchResult.events.length;
                return;
            }
        }

        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        // Any change in the event store drops all loaded groups and reloads from the start. Before
        // the views exist it only clears, and onActivityCreated does the loading later.
        mPage = 0;
        mEventList.clear();
        if (mListView != null && mHistoryAdapter != null) {
            loadStreams();
        }
    }


    @Override
    protected void onSelected() {
        super.onSelected();
        if (mFilterTextView != null) {
            mFilterTextView.setVisibility(View.VISIBLE);
        }
        // Opening the history tab counts as seeing the missed calls, so their notification and
        // counter are cleared.
        SoftphoneApplication.instance().cancelMissedCallNotification();
        SoftphoneGuiContext.instance().missedCount.set(0);
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        if (mFilterTextView != null) {
            mFilterTextView.setVisibility(View.GONE);
        }
        // Leaving the tab records the stream's last-seen time and stops any recording that is
        // playing.
        setStreamLastSeenTimestamp();
        RecordingPlayer.getInstance().stopRecording();
    }

    /**
     * Loads the call history stream, marks it seen now and saves it back; the stream is not
     * changed until save is called.
     */
    public void setStreamLastSeenTimestamp() {
        EventStream stream = EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
        stream.setLastSeenNow();
        stream.save();
    }

    /**
     * A new filter changes which events are fetched, so paging restarts from offset zero with an
     * empty list.
     */
    public void setFilter(@Filter int filter) {
        mFilter = filter;
        mEventList.clear();
        mPage = 0;
        loadStreams();
    }

    @Override
    public void onContactsChanged(@NonNull ContactSource source) {
        // A contact change only redraws rows, for example to update displayed names, and does not
        // fetch events again.
        notifyDataSetChanged();
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    private void notifyDataSetChanged() {
        if (mHistoryAdapter != null) {
            mHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deleteSelectedItems() {
        // Each selected group position is turned into the ids of all calls in that group, and
        // those ids are removed through Instance.Events; mEventList itself is not changed here.
        for (Integer groupPosition : mHistoryAdapter.getEventsToDelete()) {
            //Getting group that will be deleted
            final HistoryGroup historyGroup = mEventList.get(groupPosition);
            final long[] eventIds = new long[historyGroup.size()];
            //Adding all their ids to the event ids array
            for (int i = 0; i < historyGroup.size(); i++) {
                eventIds[i] = historyGroup.get(i).getEventId();
            }
            //Remove all the events from the array of current group
            Instance.Events.remove(eventIds);
        }
    }

    /**
     * The query holds only the stream key, so it removes the whole call history whatever filter is
     * shown.
     */
    private void deleteAllItems() {
        final CallEventQuery removeQuery = new CallEventQuery();
        removeQuery.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        Instance.Events.remove(removeQuery);
    }

    public interface HistoryFilterActivity {
        TextView getHistoryFilterTextView();
    }

    /**
     * After confirmation, every call is deleted and the adapter's set of groups marked for
     * deletion is emptied, so no stale positions remain.
     */
    public void clearCallHistory() {
        //Ask for confirmation before deleting a lot of records at once
        new AlertDialog.Builder(getContext()).setTitle(R.string.delete_all).setPositiveButton(R.string.ok, (dialog, which) -> {
            deleteAllItems();
            getAdapter().getEventsToDelete().clear();
            dialog.dismiss();
        }).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).create().show();
    }

    @Override
    protected RemoteUser getRemoteUserAt(Integer position) {
        // The first call of the group stands for the whole group, since all its calls share one
        // remote address.
        return mEventList.get(position).get(0).getRemoteUser();
    }

    @Override
    protected int getEditModeType() {
        return 3;
    }

    @Override
    protected EditModeAdapter getAdapter() {
        return mHistoryAdapter;
    }
}
