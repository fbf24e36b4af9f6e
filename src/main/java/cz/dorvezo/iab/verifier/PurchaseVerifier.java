package cz.dorvezo.iab.verifier;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.util.Conversions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the verification server whether a store purchase is genuine and until when it runs.
 *
 * <p>Request: POST to {@link #verifierUrl}, form {@code sku=…&subscription=true|false&token=…}.
 * Answer: HTTP 200 with JSON {@code {"valid": bool, "expires": epoch ms, "autoRenew": bool}}.</p>
 */
public class PurchaseVerifier {
    private static final Log LOG = new Log(PurchaseVerifier.class);

    /**
     * The verification server's address; provisioning or a test sets it (a run points it at the
     * cloud stand-in on loopback). The default is the place of the real address.
     */
    public static final Preferences.Key<String> verifierUrl = new Preferences.Key<>("purchaseVerifierUrl", "https://cloud.example/verify");

    public interface Callback {
        void onResult(VerifierResult result);
    }

    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Verifies on a background thread; the result arrives on the main thread.
     */
    public void verifyPurchase(String sku, boolean isSubscription, String purchaseToken) {
        new Thread(() -> {
            VerifierResult result = request(sku, isSubscription, purchaseToken);
            AndroidUtil.handler.post(() -> mCallback.onResult(result));
        }, "PurchaseVerifier").start();
    }

    private VerifierResult request(String sku, boolean isSubscription, String purchaseToken) {
        String body;
        try {
            byte[] form = ("sku=" + URLEncoder.encode(sku, "UTF-8") + "&subscription=" + isSubscription
                    + "&token=" + URLEncoder.encode(purchaseToken, "UTF-8")).getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(verifierUrl.get()).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LOG.error("Purchase verification: HTTP %d", connection.getResponseCode());
                    return new VerifierResult(VerifierResult.STATUS_HTTP_ERROR, false, 0, false);
                }
                // Conversions closes the stream; an empty answer is null.
                body = Conversions.toString(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            LOG.error("Purchase verification failed: %s", e);
            return new VerifierResult(VerifierResult.STATUS_HTTP_ERROR, false, 0, false);
        }
        try {
            JSONObject json = new JSONObject(body == null ? "" : body);
            boolean valid = json.getBoolean("valid");
            // A purchase the server refuses has no expiry, so it enables nothing.
            return new VerifierResult(VerifierResult.STATUS_OK, valid, valid ? json.getLong("expires") : 0,
                    json.optBoolean("autoRenew"));
        } catch (JSONException e) {
            LOG.error("Purchase verification: bad answer %s", e);
            return new VerifierResult(VerifierResult.STATUS_RESPONSE_ERROR, false, 0, false);
        }
    }
}
