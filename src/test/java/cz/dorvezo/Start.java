/*
 * Drives the app under Robolectric from its launcher entry through each activity it starts, then
 * reports the front screen as printed text and a PNG. For each started intent the loop finds the
 * activity class, builds it and idles the main looper. It passes a finishing screen's result back
 * to the previous screen and asks nextScreen for the following intent. With the login property set
 * it points the app at a local CloudServer, walks the welcome wizard with agree, and uses answer
 * for the login form and dialogs whenever no screen was started.
 */
package cz.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cloud.CloudServer;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric: the application from the manifest, then the
 * launcher alias and each screen it opens. Prints the visible text of the last screen and draws it
 * to target/screen.png. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * With -Dlogin=user:password it starts the cloud stand-in, points the app at it, logs in on the
 * welcome wizard's pages (its licence, each permission granted), logs in on the login screen and
 * accepts the prompts (the theme download) that follow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The intent names the launcher alias, not an activity class; the loop resolves the alias
        // to its target.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "cz.dorvezo.softphone.LauncherAlias"));
        String login = System.getProperty("login");
        if (login != null) {
            // The server address is set before any screen is built, so the app's first requests
            // already go to it.
            CloudphoneContext.instance().cloudUrl.set(new CloudServer(false).getBaseUrl());
        }
        // -Dlocation=lat,lng: the device's position, location allowed.
        String location = System.getProperty("location");
        if (location != null) {
            android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            // The property is split at the comma: the first part is the latitude, the second the
            // longitude.
            here.setLatitude(Double.parseDouble(location.split(",")[0]));
            here.setLongitude(Double.parseDouble(location.split(",")[1]));
            // Both location permissions are granted so that the app's permission checks pass for
            // the position set next.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(
                    android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        }
        java.util.List<Activity> screens = new java.util.ArrayList<>();
        Activity activity = null, home = null;
        // Ten screens at most end the walk, even if screens keep starting one another.
        while (intent != null && screens.size() < 10) {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), PackageManager.MATCH_ALL);
            // For an alias, targetActivity names the class to build; for a plain activity the
            // entry's own name does.
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            System.out.println("start: " + name);
            // setup takes the screen through create and resume, with the intent as its start
            // intent.
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // home keeps the last HomeActivity met, for the tab option below.
            home = activity instanceof cz.dorvezo.softphone.app.HomeActivity ? activity : home;
            // Idling runs what the screen posted to the main looper, so any screen it starts is
            // recorded before nextScreen asks.
            shadowOf(Looper.getMainLooper()).idle();
            if (login != null && activity instanceof cz.dorvezo.softphone.wizard.WelcomeWizardActivity) {
                agree(activity);
            }
            // A screen that finished hands its result back to the one that started it.
            if (activity.isFinishing() && !screens.isEmpty()) {
                // The result goes to the screen added before this one, together with this screen's
                // start intent, result code and data.
                shadowOf(screens.get(screens.size() - 1)).receiveResult(intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
            }
            screens.add(activity);
            intent = nextScreen();
            if (login != null && intent == null) {
                // When no screen was started, answer tries the login form or a showing dialog; a
                // null from it ends the loop.
                intent = answer(activity, login);
            }
        }
        // The screen in front: the last one that has not finished.
        for (Activity screen : screens) {
            // If every screen has finished, activity stays the last one started.
            activity = screen.isFinishing() ? activity : screen;
        }
        // -Dtab=<name of a cz.dorvezo.softphone.app.Tab>: that tab of the home screen, shown.
        if (System.getProperty("tab") != null && home != null) {
            // The ViewPager moves to the tab's ordinal, and two seconds of looper time let the
            // page settle.
            activity = home;
            ((android.support.v4.view.ViewPager) activity.findViewById(cz.dorvezo.gui.softphone.R.id.pager))
                    .setCurrentItem(cz.dorvezo.softphone.app.Tab.valueOf(System.getProperty("tab")).ordinal());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        print(decor);
        // A view that was never laid out has size 0, and a bitmap needs at least 1 by 1, hence the
        // Math.max.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn: " + png.getAbsolutePath());
    }

    /** The next screen started, past the system's permission prompts; or null. */
    private static Intent nextScreen() {
        Intent next;
        do {
            // Started intents without a component, such as the permission prompts, are skipped,
            // draining the queue until a screen or nothing is left.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Goes through the wizard's pages: Next on each, granting each permission that a page asks for. */
    private static void agree(Activity wizard) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest last = null;
        // Ten pages at most; the loop stops earlier once Next has finished the wizard.
        for (int page = 0; page < 10 && !wizard.isFinishing(); page++) {
            System.out.println("wizard: " + ((TextView) wizard.findViewById(cz.dorvezo.gui.softphone.R.id.next)).getText());
            wizard.findViewById(cz.dorvezo.gui.softphone.R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
            // Robolectric keeps the last request, so comparing it with the previous one grants
            // each request only once.
            if (request != null && request != last) {
                last = request;
                System.out.println("granted: " + String.join(", ", request.requestedPermissions));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission
                // reads as granted.
                wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Logs in on the login screen, or accepts the dialog shown; the screen started next, or null. */
    private static Intent answer(Activity activity, String login) throws InterruptedException {
        // The latest dialog may already be dismissed, hence the isShowing checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (activity instanceof LoginActivity) {
            // On the login screen, a showing alert is accepted before the form is filled in.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("dialog: agreed");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            ((EditText) activity.findViewById(R.id.login_user)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) activity.findViewById(R.id.login_password)).setText(login.substring(login.indexOf(':') + 1));
            // The login property is split at its first colon, user before and password after, so a
            // password may contain colons.
            activity.findViewById(R.id.login_button).performClick();
        } else if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            return null;
        }
        // Up to 200 rounds of idling and 50 ms sleeps, about ten seconds, give background work
        // time to start a screen.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = nextScreen();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Prints the text of each visible, non-empty text view, depth first; a hidden group skips its
     * whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
