/*
 * Robolectric tests of the quick dial tab, run with native graphics so that pictures are really
 * encoded, decoded, rotated and cropped. start() clears QuickDialUtil's in-memory store, saves a
 * one-account provisioning document with optional quick dial XML and starts the application.
 * edit() takes the editor intent from the home screen through the name and number fields, an
 * optional photo picked or taken, the cropping screen, and saving. The first test adds, dials,
 * edits, moves and deletes an item, with a restart in between; the second checks that provisioned
 * quick dials replace the store and give incoming callers their name.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.BasePermissionActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/** The quick dial tab of the home screen, its editor and photo cropping, and the SDK's view of the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickDialTabTest {
    /**
     * Stays null in the second test, which never builds the home screen, so tearDown checks for
     * it.
     */
    private ActivityController<HomeActivity> mHome;

    /** A process start: nothing of the store in memory. */
    static void forgetItems() throws Exception {
        // The two caches are set to null and sMaxId to -1 on the static fields, so the next read
        // has to go back to the stored data.
        for (String name : new String[]{"sItems", "sContactMatchMap", "sMaxId"}) {
            Field field = QuickDialUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("sMaxId") ? (Object) (-1) : null);
        }
    }

    static void start(String quickDials) throws Exception {
        forgetItems();
        // The quick dial XML is placed after the account inside the provisioning element; the
        // first test passes none.
        Xml.parse(new ByteArrayInputStream(("<provisioning id=\"demo-cloud\"><account id=\"a1\"><title>Alice</title>"
                + "<username>alice</username></account>" + quickDials + "</provisioning>").getBytes()))
                .save(CloudphoneApplication.instance().getProvisioningFile());
        Application.start();
        idle();
    }

    @Before
    public void setUp() {
        SoftphoneGuiContext.instance().wizardDone.set(true);
        // Camera, storage and audio permissions are granted before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (mHome != null)
            mHome.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        // Takes the next intent started through the application, so each one can be read only
        // once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void chooseInDialog(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private void longPress(GridView grid, int cell) {
        // Calls the grid's long-click listener directly, with no view and the cell index as both
        // position and id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, cell);
        idle();
    }

    /** The editor of the intent: fields filled, a picture picked or taken and cropped, saved. */
    private static void edit(Intent intent, String name, String number, File picture, boolean camera) throws Exception {
        QuickDialEditActivity editor = Robolectric.buildActivity(QuickDialEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.quick_dial_name)).setText(name);
        ((EditText) editor.findViewById(R.id.quick_dial_number)).setText(number);
        // With no picture only the fields are filled before saving.
        if (picture != null) {
            editor.findViewById(R.id.quick_dial_photo).performClick();
            // The photo button's dialog offers camera and gallery, and its item index comes from
            // BasePermissionActivity's constants.
            chooseInDialog(camera ? BasePermissionActivity.OPTION_CAMERA : BasePermissionActivity.OPTION_GALLERY);
            Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
            if (camera) {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
                // The capture intent must name a content Uri as its output.
                assertEquals("content", ((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
                // The picture is copied over camera.jpg in external storage, and the capture
                // result then comes back with no data intent.
                Files.copy(picture.toPath(), new File(Environment.getExternalStorageDirectory(), "camera.jpg").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, null);
            } else {
                assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
                // A gallery pick returns the picture's file Uri as the result data.
                shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            }

            // After either kind of pick, the editor starts the cropping screen for a result.
            Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
            // Polls at most 200 times, sleeping 10 ms and idling each time (about 2 s in all), for
            // as long as the loading view is still showing.
            for (int i = 0; i < 200 && cropper.findViewById(R.id.loading).getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(10);
                idle();
            }
            cropper.findViewById(R.id.crop_rotate_left).performClick();
            // Rotates left and confirms; the cropping screen must report RESULT_OK before the
            // editor is given that result.
            cropper.findViewById(R.id.crop_image_ok).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
            shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);
        }
        editor.findViewById(R.id.quick_dial_save).performClick();
        // Saving finishes the editor.
        assertTrue(editor.isFinishing());
        idle();
    }

    @Test
    public void quickDialIsAddedWithACroppedPhotoDialledEditedMovedAndDeletedAndSurvivesARestart() throws Exception {
        start("");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        ((android.support.v4.view.ViewPager) mHome.get().findViewById(R.id.pager)).setCurrentItem(Tab.QUICK_DIAL.ordinal());
        idle();
        GridView grid = mHome.get().findViewById(R.id.quick_dial_grid);

        // An empty cell adds an item there.
        grid.performItemClick(null, 4, 4);
        // Cell 4 was empty, so the tap opened the editor for a new item; the saved item is
        // expected at row 1, column 1.
        edit(next(), "Ann", "sip:ann@example.org", picture, false);
        QuickDialUtil.QuickDialItem ann = QuickDialUtil.queryByNumber("sip:ann@example.org");
        assertEquals(1, ann.getRow());
        assertEquals(1, ann.getCol());
        assertEquals(ann, grid.getAdapter().getItem(4));
        // The picture turned upright and cut square.
        Bitmap photo = QuickDialUtil.loadLargePhoto(RuntimeEnvironment.getApplication(), ann.getPhotoId());
        // The 200x100 picture turned left is 100 wide and 200 high, and cut square it is 100x100.
        assertEquals(100, photo.getWidth());
        assertEquals(100, photo.getHeight());

        // A tap offers the dial actions on the SDK's action sheet; Call places the call.
        grid.performItemClick(null, 4, 4);
        // The tap starts the action sheet screen; item 0 in its dialog places the call to the
        // item's number.
        Robolectric.buildActivity(CallActionSheetConfigDialogActivity.class, next()).setup();
        chooseInDialog(0);
        CallEvent call = Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.list()[0])[0];
        assertEquals("sip:ann@example.org", call.getRemoteUser().getTransportUri());
        Instance.Calls.hangUpAll();
        idle();

        // Edit keeps the item; a photo taken replaces the picked one.
        longPress(grid, 4);
        chooseInDialog(0);
        // The first long-press option edits the item; the count stays at 1, so the edit changed
        // the same item instead of adding one.
        edit(next(), "Anna", "sip:ann@example.org", picture, true);
        assertEquals("Anna", QuickDialUtil.queryById(ann.getId()).getName());
        assertEquals(1, QuickDialUtil.getItemCount());

        // Move, then the next tap places it.
        longPress(grid, 4);
        // Option 1 starts a move, and the next tap on cell 0 puts the item there; the item object
        // is updated in place.
        chooseInDialog(1);
        grid.performItemClick(null, 0, 0);
        assertEquals(0, ann.getRow());
        assertEquals(0, ann.getCol());

        // After a restart the store reads back the same.
        forgetItems();
        QuickDialUtil.QuickDialItem stored = QuickDialUtil.getItem(0);
        assertEquals("Anna", stored.getName());
        assertEquals(0, stored.getRow() + stored.getCol());
        assertNotNull(QuickDialUtil.loadLargePhoto(RuntimeEnvironment.getApplication(), stored.getPhotoId()));

        longPress(grid, 0);
        // Option 2 deletes the item, and its photo file QuickDial.<photo id> in the files
        // directory goes with it.
        chooseInDialog(2);
        assertEquals(0, QuickDialUtil.getItemCount());
        assertNull(grid.getAdapter().getItem(0));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "QuickDial." + stored.getPhotoId()).exists());
    }

    @Test
    public void provisionedQuickDialsReplaceTheStoreAndNameTheirCallers() throws Exception {
        start("<quickDials><item id=\"3\"><name>Bob</name><label>work</label><number>sip:bob@example.org</number>"
                + "<bl_account>a1</bl_account></item></quickDials>");
        assertEquals("Bob", QuickDialUtil.getItem(0).getName());
        // The provisioned item is in the store and the store's file has been written.
        assertTrue(QuickDialUtil.getFile(RuntimeEnvironment.getApplication()).exists());

        Map<String, String> push = new HashMap<>();
        push.put("type", "call");
        push.put("from", "sip:bob@example.org");
        // An incoming call push from Bob's number, whose display name is expected to come from the
        // provisioned quick dial.
        Application.handlePush(push);
        idle();
        CallEvent call = Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.list()[0])[0];
        assertEquals("Bob", call.getRemoteUser().getDisplayName());
        // Hangs up so that no call is left from this test.
        Instance.Calls.hangUpAll();
        idle();
    }
}
