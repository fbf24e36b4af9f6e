/*
 * Robolectric tests of the welcome wizard: start() builds InitialActivity, takes the intent it
 * started and builds WelcomeWizardActivity from it, so the wizard runs as it does on a fresh
 * install. Which pages appear depends on what each test sets beforehand: EULA agreement, granted
 * permissions, contact sources, the telephony feature and the default dialer. answer() clicks
 * Next, checks which permission was requested and delivers the result by hand, and clarification()
 * fetches the refusal dialog by its tag. The wizard ends by finishing with RESULT_OK and setting
 * wizardDone.
 */
package cz.dorvezo.softphone.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.cloudsoftphone.InitialActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ViewPager;
import cz.dorvezo.util.GsmCallUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The welcome wizard on the real application: pages by grants and settings, refusals, finish. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardActivityTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private WelcomeWizardActivity mWizard;
    private ActivityController<WelcomeWizardActivity> mController;

    /** The app's start on a fresh install: the start screen opens the wizard. */
    private WelcomeWizardActivity start() {
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent wizard = shadowOf(mApp).getNextStartedActivity();
        mController = Robolectric.buildActivity(WelcomeWizardActivity.class, wizard).setup();
        // Lets posted work run, so a wizard with no pages left has already finished when start
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return mWizard = mController.get();
    }

    private Button next() {
        return mWizard.findViewById(R.id.next);
    }

    /** Next is clicked; the permission request it made is answered with the result. */
    private void answer(String permission, int result) {
        next().performClick();
        // Checking the first requested permission fixes the order of the permission pages, not
        // just that some request was made.
        ShadowActivity.PermissionsRequest request = shadowOf(mWizard).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        if (result == GRANTED) {
            // The grant is also recorded in the application, so later permission checks see it,
            // before the result is passed to the activity.
            shadowOf(mApp).grantPermissions(permission);
        }
        mWizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ClarificationDialog clarification() {
        // Idling first commits a pending dialog transaction; null means no dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (ClarificationDialog) mWizard.getSupportFragmentManager().findFragmentByTag("clarification");
    }

    private int current() {
        // Cast to the support ViewPager, which the app's pager widget of the same id extends, as
        // the later test's cast shows.
        return ((android.support.v4.view.ViewPager) mWizard.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void theWizardRunsThroughEulaFromTheCloudAndPermissions() {
        cz.dorvezo.cloudsoftphone.content.CloudphoneContext.instance().cloudUrl.set("http://127.0.0.1:1");
        start();
        // The EULA page loads the cloud URL with "/eula" appended.
        assertEquals("http://127.0.0.1:1/eula",
                shadowOf((android.webkit.WebView) mWizard.findViewById(cz.dorvezo.cloudsoftphone.R.id.eula_web_web)).getLastLoadedUrl());
        assertEquals(mWizard.getString(R.string.wizard_agree), next().getText().toString());
        // On the EULA page the button reads agree; clicking it records the agreement and moves to
        // page 1, where the button reads next.
        next().performClick();
        assertTrue(SoftphoneGuiContext.instance().eulaAgreed.get());
        assertEquals(1, current());
        assertEquals(mWizard.getString(R.string.wizard_next), next().getText().toString());

        // The permission pages come in this order: microphone, phone, contacts; answering the last
        // finishes the wizard.
        answer(Manifest.permission.RECORD_AUDIO, GRANTED);
        answer(Manifest.permission.CALL_PHONE, GRANTED);
        answer(Manifest.permission.READ_CONTACTS, GRANTED);
        assertTrue(mWizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mWizard).getResultCode());
        assertTrue(SoftphoneGuiContext.instance().wizardDone.get());
    }

    @Test
    public void grantedPermissionsAndAgreedEulaLeaveNoPagesSoTheWizardFinishesAtOnce() {
        SoftphoneGuiContext.instance().eulaAgreed.set(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // Without the address book the contacts page is not needed either.
        cz.dorvezo.libsoftphone.Instance.preferences.contactSources.set("");
        assertTrue(start().isFinishing());
        assertTrue(SoftphoneGuiContext.instance().wizardDone.get());
    }

    @Test
    public void backStepsToThePreviousPageButNeverLeavesTheFirst() {
        SoftphoneGuiContext.instance().eulaAgreed.set(true);
        start();
        // On the first page back neither finishes nor moves.
        mWizard.onBackPressed();
        assertFalse(mWizard.isFinishing());
        assertEquals(0, current());
        answer(Manifest.permission.RECORD_AUDIO, GRANTED);
        assertEquals(1, current());
        mWizard.onBackPressed();
        assertEquals(0, current());
    }

    @Test
    public void aRotationAfterAGrantStaysOnThePageShown() {
        SoftphoneGuiContext.instance().eulaAgreed.set(true);
        start();
        answer(Manifest.permission.RECORD_AUDIO, GRANTED);
        // The granted page is left out of the rebuilt pages; the phone page is still the one shown.
        mWizard = mController.recreate().get();
        answer(Manifest.permission.CALL_PHONE, GRANTED);
    }

    @Test
    public void refusalAsksWhetherToContinueOrRetry() {
        SoftphoneGuiContext.instance().eulaAgreed.set(true);
        start();
        // The system would still ask again: retry stays on the page.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(Manifest.permission.RECORD_AUDIO, DENIED);
        ClarificationDialog dialog = clarification();
        Button right = dialog.getView().findViewById(R.id.right);
        assertEquals(mWizard.getString(R.string.wizard_clarification_description, mWizard.getString(R.string.form_permissions_microphone)),
                ((TextView) dialog.getView().findViewById(R.id.description)).getText().toString());
        right.performClick();
        assertNull(clarification());
        assertEquals(0, current());

        // Continue goes on without the permission.
        answer(Manifest.permission.RECORD_AUDIO, DENIED);
        // The left button continues without the permission, moving to page 1.
        clarification().getView().findViewById(R.id.left).performClick();
        assertEquals(1, current());
    }

    @Test
    public void permanentRefusalOffersTheAppSettings() {
        SoftphoneGuiContext.instance().eulaAgreed.set(true);
        start();
        // No rationale is set here, so the refusal counts as permanent and the right button is
        // labelled settings.
        answer(Manifest.permission.RECORD_AUDIO, DENIED);
        Button right = clarification().getView().findViewById(R.id.right);
        assertEquals(mWizard.getString(R.string.settings), right.getText().toString());
        right.performClick();
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        // Opening the app settings leaves the wizard on the same page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(0, current());
    }

    /** The licence agreed and every permission granted, on a phone. */
    private void onlyTheDialerPageLeft() {
        SoftphoneGuiContext.instance().eulaAgreed.set(true);
        // The telephony feature turns on the dialer page, and it is the only one left because
        // every permission is granted.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    @Test
    public void dialerPageAsksForTheDialerRoleWhileAnotherAppHasIt() {
        onlyTheDialerPageLeft();
        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.example.dialer";
        dialer.applicationInfo = new ApplicationInfo();
        dialer.applicationInfo.packageName = dialer.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(dialer);
        TelecomManager telecom = mApp.getSystemService(TelecomManager.class);
        shadowOf(telecom).setDefaultDialerPackage(dialer.packageName);

        start();
        // Next on the dialer page asks for the default dialer change with startActivityForResult.
        next().performClick();
        ShadowActivity.IntentForResult request = shadowOf(mWizard).getNextStartedActivityForResult();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, request.intent.getAction());
        // Refused while the other app is still default: the clarification dialog.
        shadowOf(mWizard).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(mWizard.getString(R.string.wizard_clarification_description, mWizard.getString(R.string.form_permissions_dialer)),
                ((TextView) clarification().getView().findViewById(R.id.description)).getText().toString());
        shadowOf(telecom).setDefaultDialerPackage(mApp.getPackageName());
        // Once this app is default, an OK result finishes the wizard.
        shadowOf(mWizard).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(mWizard.isFinishing());

        // The role is not offered back to the saved dialer once that app is gone.
        shadowOf(mApp.getPackageManager()).deletePackage(dialer.packageName);
        shadowOf(mWizard).clearNextStartedActivities();
        // With the saved dialer's app removed, resetting starts no new request.
        GsmCallUtil.resetDialerPackage();
        assertNull(shadowOf(mWizard).getNextStartedActivityForResult());
    }

    @Test
    public void pagersSwipeOnlyWhereEnabledAndWhileTheSettingAllows() {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The wizard's pager ignores the touch, while the home pager handles it until swiping
        // between tabs is turned off.
        assertFalse(((ViewPager) start().findViewById(R.id.pager)).onTouchEvent(down));
        ViewPager home = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.pager);
        assertTrue(home.onTouchEvent(down));
        SoftphoneGuiContext.instance().swipeBetweenTabs.set(false);
        assertFalse(home.onTouchEvent(down));
    }

    @Test
    public void withoutAnyDefaultDialerTheDialerPageAsksForTheRole() {
        onlyTheDialerPageLeft();
        start();
        next().performClick();
        // With no default dialer set, the role is still requested.
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, shadowOf(mWizard).getNextStartedActivityForResult().intent.getAction());
    }
}
