/*
 * Checks how HomeActivity routes the intents of notifications to a further screen and how its tab
 * pager obeys the swipe setting. startedBy builds the home screen from an intent, takes the next
 * activity it started (null if none) and pauses it. setUp sets wizardDone before any screen is
 * built.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.widget.ViewPager;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * What the home screen opened by that notification intent starts; it is left paused, so that
     * it is no longer the foreground context.
     */
    private static Intent startedBy(String action, String streamKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).setAction(action);
        if (streamKey != null) {
            // Only the message case carries a stream key; the extras are added just then.
            intent.putExtra("streamKey", streamKey).putExtra("showKeyboard", 0);
        }
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Null when the home screen started nothing, which is what the missed-call and
        // plain-launch cases assert.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        return started;
    }

    @Before
    public void setUp() {
        SoftphoneGuiContext.instance().wizardDone.set(true);
    }

    @Test
    public void messageNotificationOpensItsConversationOthersOnlyTheHomeScreen() {
        Intent started = startedBy("cz.dorvezo.softphone.MESSAGE", "s1");
        assertEquals(MessageDetailActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is fed into MessageDetailActivity to prove that the stream key "s1"
        // reaches the conversation screen.
        ActivityController<MessageDetailActivity> detail = Robolectric.buildActivity(MessageDetailActivity.class, started).setup();
        assertEquals("s1", detail.get().getEventStream().key);
        detail.pause();

        assertNull(startedBy("cz.dorvezo.softphone.MISSED_CALL", null));
        assertNull(startedBy(null, null));
    }

    @Test
    public void tabsSwipeOnlyWhileTheSettingAllowsIt() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ViewPager pager = home.get().findViewById(R.id.pager);
        // One ACTION_DOWN at (10, 10) is reused: it is consumed while swiping is allowed and
        // refused once it is switched off.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(pager.onTouchEvent(down));
        GuiContext.instance().swipeBetweenTabs.set(false);
        assertFalse(pager.onTouchEvent(down));
        // Puts the shared setting back so that later tests find swiping allowed.
        GuiContext.instance().swipeBetweenTabs.set(true);
        home.pause();
    }
}
