/*
 * Robolectric tests that open the home screen with a missed-call intent and drive its history tab.
 * setUp clears the SDK's history and resets shared GUI state, builds the activity, and keeps the
 * history fragment and its expandable list. Test calls come from call(), which places and hangs up
 * a call, and from call/cancel push pairs, so each leaves one finished history event. Both tests
 * read the list only through adapter(), so they follow mList when the pager rebuilds the view.
 * Every step that posts work is followed by idle() before anything is asserted.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.History;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/** The home screen's tabs and its history tab over the SDK's call history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
    /**
     * Rebuilt for each test in setUp and taken through pause, stop and destroy in tearDown.
     */
    private ActivityController<HomeActivity> mHome;
    private HistoryFragment mHistory;
    /**
     * Reassigned in the second test once the pager has made the tab's view again.
     */
    private HistoryListView mList;

    @Before
    public void setUp() {
        // Starting from an empty history is what lets the second test first expect the empty view.
        History.clear();
        SoftphoneGuiContext.instance().wizardDone.set(true);
        // Starting at 2 lets the first test's check for 0 show that opening the history tab reset
        // the count.
        SoftphoneGuiContext.instance().missedCount.set(2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The MISSED_CALL action is what the first test expects to open the pager on the history
        // tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).setAction("cz.dorvezo.softphone.MISSED_CALL");
        mHome = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Posted fragment work must finish before the fragment manager and the list are read.
        idle();
        // Casts the first attached fragment, so a different fragment at index 0 fails here with a
        // ClassCastException.
        mHistory = (HistoryFragment) mHome.get().getSupportFragmentManager().getFragments().get(0);
        mList = mHome.get().findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        mHome.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void call(String uri) {
        // Hanging up at once leaves one finished call event in the history, and idle() lets the
        // list catch up with it.
        Instance.Calls.hangUp(Instance.Calls.place(null, uri, Call.DesiredMedia.Audio));
        idle();
    }

    private ExpandableListAdapter adapter() {
        return mList.getExpandableListAdapter();
    }

    private void longPressGroup(int group) {
        // The row is built by the adapter with no view to reuse, and the long-click listener is
        // called directly with the flat position worked out from the group's packed position and
        // an id of 0.
        View row = adapter().getGroupView(group, false, null, mList);
        mList.getOnItemLongClickListener().onItemLongClick(mList, row, mList.getFlatListPosition(HistoryListView.getPackedPositionForGroup(group)), 0);
    }

    @Test
    public void missedCallNotificationShowsTheSelectedHistoryTabAndBackLeavesEditModeFirst() {
        assertEquals(Tab.HISTORY.ordinal(), ((android.support.v4.view.ViewPager) mHome.get().findViewById(R.id.pager)).getCurrentItem());
        View filter = mHome.get().findViewById(R.id.history_filter);
        assertTrue(mHistory.isSelected());
        assertEquals(View.VISIBLE, filter.getVisibility());
        // The count set to 2 in setUp is 0 here.
        assertEquals(0, (int) SoftphoneGuiContext.instance().missedCount.get());

        // Leaving the screen deselects the tab; coming back selects it again.
        mHome.pause().stop();
        assertFalse(mHistory.isSelected());
        assertEquals(View.GONE, filter.getVisibility());
        mHome.restart().resume();
        assertTrue(mHistory.isSelected());

        // One call gives a single group to long-press.
        call("sip:bob@example.org");
        longPressGroup(0);
        assertTrue(mHistory.isEditMode());
        // The first back press only leaves edit mode, and the second one finishes the activity.
        mHome.get().onBackPressed();
        assertFalse(mHistory.isEditMode());
        assertFalse(mHome.get().isFinishing());
        mHome.get().onBackPressed();
        assertTrue(mHome.get().isFinishing());
    }

    @Test
    public void historyGroupsCallsDialsFromARowFiltersDeletesAndClears() {
        assertEquals(View.VISIBLE, mHome.get().findViewById(R.id.empty).getVisibility());
        call("sip:bob@example.org");
        call("sip:carol@example.org");
        call("sip:carol@example.org");
        Map<String, String> push = new HashMap<>();
        push.put("type", "call");
        push.put("from", "sip:dave@example.org");
        // A call push followed by a cancel push from the same party gives dave's call; the missed
        // filter later shows it as the only missed group.
        Application.handlePush(push);
        push.put("type", "cancel");
        Application.handlePush(push);
        idle();
        // Newest first, consecutive calls with one party in one group.
        assertEquals(3, adapter().getGroupCount());
        assertEquals(2, adapter().getChildrenCount(1));
        assertEquals(View.VISIBLE, mList.getVisibility());

        // The pager drops the tab's view two tabs away; made again, it shows each group once.
        android.support.v4.view.ViewPager pager = mHome.get().findViewById(R.id.pager);
        pager.setCurrentItem(Tab.CONTACTS.ordinal(), false);
        idle();
        pager.setCurrentItem(Tab.HISTORY.ordinal(), false);
        idle();
        // The left operand is evaluated before the assignment, so the old list is compared with
        // the new one and mList then points at the new list.
        assertNotSame(mList, mList = mHome.get().findViewById(R.id.list));
        assertEquals(3, adapter().getGroupCount());

        // A tap on a call row dials its party once the double-tap time is over.
        mList.performItemClick(null, 1, 0);
        assertTrue(mList.isGroupExpanded(1));
        mList.performItemClick(null, 2, 0);
        // The dial is delayed by the double-tap timeout, so the clock is moved on by that much
        // before the new call shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        // The new call to carol is newer than dave's, so it starts its own group at index 0
        // instead of joining her older group, which is now at index 2.
        assertEquals(4, adapter().getGroupCount());
        assertEquals("sip:carol@example.org", ((CallEvent) adapter().getChild(0, 0)).getRemoteUser().getTransportUri());
        // Ends the dialled call so that it is a finished history entry before filtering.
        Instance.Calls.hangUpAll();
        idle();

        mHistory.setFilter(HistoryFragment.FILTER_MISSED);
        assertEquals(1, adapter().getGroupCount());
        mHistory.setFilter(HistoryFragment.FILTER_ALL);

        // A long press selects a group, its check box another; both go in one delete.
        longPressGroup(0);
        // With the groups carol (new), dave, carol (2 calls) and bob, this checks carol's older
        // group; the delete then removes both carol groups and leaves dave and bob.
        adapter().getGroupView(2, false, null, mList).findViewById(R.id.check).performClick();
        // The action-mode callback is called directly with a null mode and a menu item carrying
        // the delete id.
        mHistory.onActionItemClicked(null, new RoboMenuItem(EditModeFragment.MENU_DELETE));
        idle();
        assertFalse(mHistory.isEditMode());
        assertEquals(2, adapter().getGroupCount());
        assertEquals("sip:dave@example.org", ((CallEvent) adapter().getChild(0, 0)).getRemoteUser().getTransportUri());

        mHistory.clearCallHistory();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, adapter().getGroupCount());
        assertEquals(View.VISIBLE, mHome.get().findViewById(R.id.empty).getVisibility());
    }
}
