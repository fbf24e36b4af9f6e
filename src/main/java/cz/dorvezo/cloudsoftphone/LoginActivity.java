package cz.dorvezo.cloudsoftphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudEulaDialog;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.qrcode.QRCodeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Logs in to the cloud. The provisioning the cloud gives is saved as the provisioning file and
 * the start screen takes over; an empty field, a wrong login or an unreachable server is told
 * below the fields. The login can also come from a scanned QR code "user:password".
 */
public class LoginActivity extends Activity {

    private static final Log LOG = new Log(LoginActivity.class);
    private static final int REQUEST_SCAN = 1;

    private EditText mUser;
    private EditText mPassword;
    private Button mLogin;
    private TextView mMessage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mUser = findViewById(R.id.login_user);
        mPassword = findViewById(R.id.login_password);
        mLogin = findViewById(R.id.login_button);
        mMessage = findViewById(R.id.login_message);
        mLogin.setOnClickListener(v -> login());
        // A login code can be scanned instead of typed; QRCodeActivity asks this screen to check
        // each code it reads.
        View scan = findViewById(R.id.login_scan);
        scan.setVisibility(QRCodeActivity.isCameraAvailable() ? View.VISIBLE : View.GONE);
        scan.setOnClickListener(v -> startActivityForResult(new Intent(this, QRCodeActivity.class), REQUEST_SCAN));
        registerReceiver(mQrValidator, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE), RECEIVER_NOT_EXPORTED);
        // The EULA is agreed to here, before the first login, unless the wizard's page agreed to it.
        if (savedInstanceState == null && !CloudphoneContext.instance().eulaAgreed.get()) {
            new CloudEulaDialog().show(getSupportFragmentManager(), "eula");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mQrValidator);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
            String code = data.getStringExtra(QRCodeActivity.QRCODE_RESULT);
            mUser.setText(code.substring(0, code.indexOf(':')));
            mPassword.setText(code.substring(code.indexOf(':') + 1));
            login();
        }
    }

    /**
     * A login code is "user:password", both parts non-empty.
     */
    static boolean isLoginCode(String code) {
        int colon = code.indexOf(':');
        return colon > 0 && colon < code.length() - 1;
    }

    /**
     * Checks the codes QRCodeActivity scanned and tells it, with the "qrcode" broadcast, when the
     * first is a login code.
     */
    private final BroadcastReceiver mQrValidator = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> codes = intent.getBundleExtra(QRCodeActivity.SCANNED_QR_CODE)
                    .getStringArrayList(QRCodeActivity.QR_CODES);
            if (codes != null && !codes.isEmpty() && isLoginCode(codes.get(0))) {
                // Answered once the scan's own broadcast has ended.
                AndroidUtil.handler.post(() -> sendBroadcast(new Intent(QRCodeActivity.QRCODE_RESULT)
                        .setPackage(getPackageName()).putExtra(QRCodeActivity.QRCODE_RESULT, true)));
            }
        }
    };

    private void login() {
        String user = mUser.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            mMessage.setText(R.string.login_empty);
            return;
        }
        mMessage.setText(R.string.login_progress);
        mLogin.setEnabled(false);
        new Thread(() -> {
            Xml provisioning = null;
            int error = R.string.login_wrong;
            try {
                provisioning = requestProvisioning(user, password);
            } catch (IOException e) {
                LOG.error("Login failed: %s", e);
                error = R.string.login_failed;
            }
            final Xml result = provisioning;
            final int message = error;
            AndroidUtil.handler.post(() -> onLoginResult(user, password, result, message));
        }, "login").start();
    }

    private void onLoginResult(String user, String password, @Nullable Xml provisioning, @StringRes int error) {
        mLogin.setEnabled(true);
        if (provisioning == null) {
            mMessage.setText(error);
            return;
        }
        provisioning.save(CloudphoneApplication.instance().getProvisioningFile());
        CloudphoneContext context = CloudphoneContext.instance();
        context.cloudUser.set(user);
        context.cloudPassword.set(password);
        // A new provisioning needs its own theme.
        context.provisioned.set(false);

        Intent next = new Intent(this, InitialActivity.class);
        next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        next.setData(getIntent().getData());
        startActivity(next);
        finish();
    }

    /**
     * Asks the cloud server for the provisioning of the login.
     *
     * @return the provisioning, or null when the server refuses the login
     * @throws IOException when the server can't be reached or gives no provisioning
     */
    @Nullable
    @WorkerThread
    public static Xml requestProvisioning(String user, String password) throws IOException {
        URL url = new URL(CloudphoneContext.instance().cloudUrl.get() + "/login");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("user=" + URLEncoder.encode(user, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                Xml provisioning = Xml.parse(in);
                if (provisioning == null) {
                    throw new IOException("No provisioning in the answer");
                }
                return provisioning;
            }
        } finally {
            connection.disconnect();
        }
    }
}
