/*
 * Shows a single dialog that either uploads the text of the last SipLogActivity to SIP_LOG_URL or
 * saves it to a file, chosen by the "action_state" extra. Send and save dialogs, result dialogs
 * and the permission-retry dialog are all built in onCreateDialog and chained through showDialog.
 * An upload runs in ShareLogTask: it shows a progress dialog, posts the description and the log as
 * plain text, and then shows a success or error dialog on whichever instance of this screen is
 * current. Saving first requests write-storage permission and then writes the log as UTF-8 to the
 * path typed by the user. Every dialog path ends in finish, through its cancel button, its cancel
 * listener or its dismiss listener.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareSaveSipLogActivity extends cz.dorvezo.app.Activity {
    private static final Log LOG = new Log(ShareSaveSipLogActivity.class);

    /**
     * Public and non-final, so other code can reassign the endpoint before an upload starts.
     */
    public static String SIP_LOG_URL = "https://siplog-upload.example/SIPLog/upload.php";

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; they only need to be
     * distinct.
     */
    private static final int SEND_DIALOG = 1;
    private static final int SAVE_DIALOG = 2;
    private static final int POST_OK_DIALOG = 3;
    private static final int POST_ERROR_DIALOG = 4;
    private static final int SAVE_DONE_DIALOG = 7;
    private static final int SAVE_ERROR_DIALOG = 8;
    private static final int SAVE_PERMISSION_ERROR_DIALOG = 9;

    /**
     * Progress dialog for the running upload, created in onPreExecute and dismissed in
     * onPostExecute or onStop.
     */
    private ProgressDialog mDialog;
    /**
     * Path chosen in the save dialog, set just before the write and shown in the done and error
     * messages.
     */
    private String mFilename;

    @NonNull
    private String getFullText()
    {
        // Requires a SipLogActivity to have been created, because its result is dereferenced here
        // without a check.
        return cz.dorvezo.app.Activity.getLast(SipLogActivity.class).getFullText();
    }

    @Override
    @MainThread
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets back the dialogs that were open, and only those.
        if (savedInstanceState != null) {
            return;
        }
        // action_state 2 opens the send dialog and 4 opens the save dialog; any other value, or no
        // extra (default 0), shows nothing and leaves the screen open.
        if (getIntent().getIntExtra("action_state", 0) == 2) {
            showDialog(SEND_DIALOG);
        } else if (getIntent().getIntExtra("action_state", 0) == 4) {
            showDialog(SAVE_DIALOG);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the window from outliving the stopped screen; the upload keeps
        // running, and onPostExecute then finds the dialog not showing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void postSipLog(@NonNull String description) {
        ShareLogTask logTask = new ShareLogTask();
        // The body is the description, a newline, a line of 60 dashes and the full log; for
        // example, "no audio" becomes "no audio\n------...\n" followed by the log text.
        logTask.execute(description + "\n" +
                "------------------------------------------------------------\n" +
                getFullText());
    }

    private class ShareLogTask extends AsyncTask<String, Void, Boolean> {
        private String userAgent;
        @Override
        @MainThread
        protected void onPreExecute() {
            // Read on the main thread before the task starts, because doInBackground uses it as
            // the User-Agent header.
            userAgent = GuiContext.instance().userAgent.get();
            mDialog = new ProgressDialog(ShareSaveSipLogActivity.this);
            mDialog.setMessage(getString(R.string.post_log_sending));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.show();
            super.onPreExecute();
        }

        @Override
        @MainThread
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Both result dialogs finish the activity when dismissed. They go to the screen now
            // shown, which a rotation during the upload has recreated.
            ShareSaveSipLogActivity activity = getLast(ShareSaveSipLogActivity.class);
            if (activity != null) {
                activity.showDialog(success ? POST_OK_DIALOG : POST_ERROR_DIALOG);
            }
        }

        @Override
        @WorkerThread
        protected Boolean doInBackground(String... log) {
            // Stays false on any exception from URL parsing, connecting, writing or reading the
            // response.
            Boolean success = false;
            try {
                URL url = new URL(SIP_LOG_URL);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                try {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "text/plain");
                    urlConnection.setRequestProperty("User-Agent", userAgent);
                    urlConnection.setDoOutput(true);
                    urlConnection.setInstanceFollowRedirects(true);
                    // The bytes use the platform default charset, and the streaming length is
                    // taken from this same array, so the declared length matches what is written.
                    byte[] postData = log[0].getBytes();
                    urlConnection.setFixedLengthStreamingMode(postData.length);
                    OutputStream postOut = urlConnection.getOutputStream();
                    postOut.write(postData);
                    int responseCode = urlConnection.getResponseCode();
                    LOG.info("Post result: %d", responseCode);
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, leads to the error dialog.
                    success = responseCode == HttpURLConnection.HTTP_OK;
                } finally {
                    // Disconnect runs whether or not the write and response read succeeded.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    @Override
    @MainThread
    protected Dialog onCreateDialog(int id)
    {
        // Shared by every result dialog, so dismissing any of them by its OK button, by back or
        // otherwise ends the activity.
        DialogInterface.OnDismissListener dismissListener = (DialogInterface dialog) -> finish();
        switch (id) {
        // The listener's EditText becomes the dialog's input view, and the positive button hands
        // its text to postSipLog; cancel and back both finish the activity.
        case SEND_DIALOG: {
            SendLogListener listener = new SendLogListener();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.description)
                    .setMessage(R.string.please_enter_description)
                    .setPositiveButton(getResources().getString(R.string.send), listener)
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) ->
                            finish())
                    .setView(listener.edit)
                    .setOnCancelListener((dialog -> finish()))
                    .create();
        }
        case SAVE_DIALOG: {
            SaveListener listener = new SaveListener();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.save)
                    .setMessage(R.string.please_enter_filename)
                    .setPositiveButton(getResources().getString(R.string.save), listener)
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) ->
                            finish())
                    .setView(listener.edit)
                    .setOnCancelListener((dialog -> finish()))
                    .create();
        }
        case SAVE_DONE_DIALOG:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.saved)
                    .setMessage(String.format(getString(R.string.save_log_done), mFilename))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setOnDismissListener(dismissListener)
                    .create();
        case SAVE_ERROR_DIALOG:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(String.format(getString(R.string.save_log_error), mFilename))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setOnDismissListener(dismissListener)
                    .create();
        case SAVE_PERMISSION_ERROR_DIALOG:
            // Not cancelable, so back does nothing and only Retry or Cancel leave this dialog.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(String.format(getString(R.string.save_log_permission_error)))
                    .setPositiveButton(getResources().getString(R.string.retry),
                        (dialog, which) -> {
                                dialog.dismiss();
                                // Show the save dialog again after a short delay
                                AndroidUtil.handler.postDelayed(() -> showDialog(SAVE_DIALOG), 100);
                        })
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) ->
                            finish())
                        .create();
        case POST_OK_DIALOG:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.post_log_success_title)
                    .setMessage(R.string.post_log_success)
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setOnDismissListener(dismissListener)
                    .create();
        case POST_ERROR_DIALOG:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.post_log_failed_title)
                    .setMessage(AndroidUtil.getString(R.string.post_log_failed,
                            GuiContext.instance().supportEmail.get()))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setOnDismissListener(dismissListener)
                    .create();
        default:
            // Unknown ids fall through to the superclass.
            return super.onCreateDialog(id);
        }
    }

    public class SendLogListener implements DialogInterface.OnClickListener {
        /**
         * Built with the activity context so it can be placed into the send dialog by setView.
         */
        public final EditText edit = new EditText(ShareSaveSipLogActivity.this);
        @Override
        @MainThread
        public void onClick(@NonNull DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            // The send dialog has no dismiss listener, so the activity stays open during the
            // upload and finishes only after the result dialog is dismissed.
            postSipLog(edit.getText().toString());
        }
    }
    public class SaveListener implements DialogInterface.OnClickListener {
        public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

        SaveListener() {
            // Prefills the save path as sip.txt in the root of external storage; the user may edit
            // it to any path.
            edit.setText(
                new File(Environment.getExternalStorageDirectory(), "sip.txt").getPath());
        }

        @Override
        @MainThread
        public void onClick(@NonNull DialogInterface dialog, int whichButton) {
            // The save starts only inside the permission callback; a status other than Granted
            // shows the retry dialog, and no file is written.
            Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request((permissions, status) -> {
                    if (status != Permission.Status.Granted) {
                        showDialog(SAVE_PERMISSION_ERROR_DIALOG);
                        return;
                    }
                    // Taken from the field when the permission result arrives, so the done and
                    // error dialogs show exactly the path that was attempted.
                    mFilename = edit.getText().toString();
                    try {
                        File file = new File(mFilename);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            // The stream is closed even when the write fails, and any exception,
                            // such as a missing directory, leads to the save-error dialog.
                            fileOutputStream.write(getFullText().getBytes("UTF-8"));
                        } finally {
                            fileOutputStream.close();
                        }
                        showDialog(SAVE_DONE_DIALOG);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog(SAVE_ERROR_DIALOG);
                    }
                });
        }
    }
}
