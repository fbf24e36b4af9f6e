/*
 * Tests the SIP log screen end to end. setUp starts the application and a local SipLogServer,
 * points SIP_LOG_URL at it and places an audio call so the engine's log has content. It then opens
 * SipLogActivity through HomeActivity's options menu. run picks a log menu item, builds the
 * ShareSaveSipLogActivity it starts, fills the first dialog's text field and confirms it. result
 * idles the main looper until a dialog with the wanted title shows and returns its message. Tests
 * cover upload success and failure, a recreate during upload and saving to a file; SIP_LOG_URL is
 * static, so a test can change it mid-way.
 */
package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.ShareSaveSipLogActivity;
import cz.dorvezo.forms.activity.SipLogActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.app.HomeActivity;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import siplog.SipLogServer;

/** The SIP log screen uploads the engine's log (a call placed shows in it) to the log server or saves it to a file. */
@RunWith(RobolectricTestRunner.class)
public class SipLogTest {
    private SipLogServer mServer;
    private SipLogActivity mLog;

    @Before
    public void setUp() throws Exception {
        Application.start();
        mServer = new SipLogServer(0);
        ShareSaveSipLogActivity.SIP_LOG_URL = mServer.getUrl();
        // RECORD_AUDIO is granted before the audio call is placed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Instance.Calls.place(null, "sip:777@example.org", Call.DesiredMedia.Audio);
        // The home screen's options menu opens the log.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clears earlier starts so that the next started activity read is the one the menu item
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.menu_sip_log));
        Intent log = shadowOf(home).getNextStartedActivity();
        assertEquals(SipLogActivity.class.getName(), log.getComponent().getClassName());
        mLog = Robolectric.buildActivity(SipLogActivity.class, log).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The share screen the log's menu item opens, with its first dialog filled in and confirmed. */
    private ActivityController<ShareSaveSipLogActivity> run(int item, String input) {
        // Item ids come from the tests: 2 uploads the log, 4 saves it to a file.
        mLog.onOptionsItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(mLog).getNextStartedActivity();
        ActivityController<ShareSaveSipLogActivity> share = Robolectric.buildActivity(ShareSaveSipLogActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's input is found by searching its view tree, since no id is used for it.
        EditText edit = find(dialog.getWindow().getDecorView());
        edit.setText(input);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return share;
    }

    private static EditText find(View view) {
        EditText edit = view instanceof EditText ? (EditText) view : null;
        // Depth-first search that stops at the first EditText found; returns null if the tree has
        // none.
        for (int i = 0; edit == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            edit = find(((ViewGroup) view).getChildAt(i));
        }
        return edit;
    }

    /** The message of the dialog shown once the result is in. */
    private static String result(String title) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so results
        // posted from background work can show their dialog.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title is read from appcompat's AlertDialog title view; a dialog without one
            // never matches.
            TextView titleView = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && titleView != null && title.equals(titleView.getText().toString())) {
                return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    @Test
    public void logIsUploadedWithItsDescriptionAnOtherAnswerIsAFailure() throws Exception {
        GuiContext.instance().userAgent.set("Softphone/1");
        GuiContext.instance().supportEmail.set("help@example.org");
        ShareSaveSipLogActivity share = run(2, "No audio").get();
        assertEquals(share.getString(R.string.post_log_success), result(share.getString(R.string.post_log_success_title)));
        // The uploaded body is the typed description, a dashed separator line and the log's full
        // text.
        assertEquals("No audio\n------------------------------------------------------------\n" + mLog.getFullText(),
                mServer.getLogs().get(0));
        // The server also records the user agent the upload was sent with.
        assertEquals("Softphone/1", mServer.getAgents().get(0));
        // The placed call shows in the uploaded log as a Trying line to its target.
        assertTrue(mServer.getLogs().get(0).contains(" to sip:777@example.org: Trying\n"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());

        // With the URL changed, the upload fails with a message naming the support email, and the
        // server stores no second log.
        ShareSaveSipLogActivity.SIP_LOG_URL = mServer.getUrl() + ".old";
        share = run(2, "No audio").get();
        assertEquals(share.getString(R.string.post_log_failed, "help@example.org"),
                result(share.getString(R.string.post_log_failed_title)));
        assertEquals(1, mServer.getLogs().size());
    }

    @Test
    public void aRotationWhileSendingShowsTheResultOnTheNewScreenAndAsksNothingAgain() throws Exception {
        ActivityController<ShareSaveSipLogActivity> share = run(2, "No audio");
        // Recreating the share screen while the upload is running must still show the success
        // dialog.
        share.recreate();
        assertEquals(share.get().getString(R.string.post_log_success), result(share.get().getString(R.string.post_log_success_title)));
        // The result dialog belongs to the recreated activity, and exactly one dialog is showing,
        // so the description was not asked for again.
        assertSame(share.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            showing += dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, showing);
    }

    @Test
    public void logIsSavedToTheFileNamed() throws Exception {
        // Saving needs WRITE_EXTERNAL_STORAGE; the target is a file in the app's cache directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt");
        ShareSaveSipLogActivity share = run(4, file.getPath()).get();
        assertEquals(share.getString(R.string.save_log_done, file.getPath()), result(share.getString(R.string.saved)));
        // The saved file holds the log's full text only, with no description or separator.
        assertEquals(mLog.getFullText(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
