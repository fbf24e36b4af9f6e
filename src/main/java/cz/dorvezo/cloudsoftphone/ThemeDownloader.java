/*
 * Runs one theme download at a time. downloadTheme cancels any earlier download and stores the new
 * thread in mTask, and every later step compares against that field. The worker writes to a
 * ".part" file next to the zip and renames it only after the whole body is read, so a cut-off
 * download never replaces the zip. Results reach the main thread through post(), which drops a
 * callback once mTask no longer names its thread. A delivered final callback clears mTask.
 */
package cz.dorvezo.cloudsoftphone;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Downloads the theme zip of a cloud id from the cloud server into
 * CloudphoneContext.getThemeZipFile(), on a thread of its own. Every callback arrives on the main
 * thread, and none after cancel(). A server certificate that the system refuses and no exception
 * trusts ends the download with the certificate listener instead of the completion callback.
 */
public class ThemeDownloader implements Certificate.CertificateExceptionListener {

    private static final Log LOG = new Log(ThemeDownloader.class);

    private ProgressCallback mProgressCallback;
    private CompletionCallback mCompletionCallback;
    private Certificate.CertificateVerificationListener mCertificateListener;

    /** Trusted certificate hash per host name. */
    private final Map<String, String> mExceptions = new ConcurrentHashMap<>();

    /** The running download; null when none runs or it was cancelled. */
    private volatile Thread mTask;

    public interface ProgressCallback {
        void onProgress(int percent);
    }

    public interface CompletionCallback {
        /**
         * success is false after an HTTP or I/O error, after a TLS failure not caused by our
         * certificate check, or when the rename fails.
         */
        void onDownloadComplete(boolean success);
    }

    public void setProgressCallback(ProgressCallback callback) {
        mProgressCallback = callback;
    }

    public void setCompletionCallback(CompletionCallback callback) {
        mCompletionCallback = callback;
    }

    public void setCertificateListener(Certificate.CertificateVerificationListener listener) {
        mCertificateListener = listener;
    }

    public void downloadTheme(String cloudId, String portalType) {
        // Cancelling first makes the old thread fail every mTask comparison, so only the new
        // download reports.
        cancel();
        String address = CloudphoneContext.instance().cloudUrl.get()
                + "/theme?id=" + encode(cloudId) + "&portal=" + encode(portalType);
        Thread task = new Thread(() -> download(address), "theme download");
        // mTask is set before start, so the worker's first comparison already sees its own thread.
        mTask = task;
        task.start();
    }

    public void cancel() {
        Thread task = mTask;
        // Clearing mTask is what makes the worker stop at its next buffer and drops its queued
        // callbacks.
        mTask = null;
        if (task != null) {
            task.interrupt();
        }
    }

    @Override
    public void addCertificateException(@NonNull String hostname, @NonNull String hash) {
        // Read on the download thread during the handshake, hence the concurrent map. A later hash
        // for the same host replaces the earlier one.
        mExceptions.put(hostname, hash);
    }

    private void download(String address) {
        final Thread self = Thread.currentThread();
        File zip = CloudphoneContext.getThemeZipFile();
        File part = new File(zip.getPath() + ".part");
        // A one-slot array lets the trust manager, which runs inside the handshake, hand the
        // refused hash back to this method.
        String[] refused = new String[1];
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            // Only HTTPS gets the custom factory; a plain http address has no certificate check.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory(url.getHost(), refused));
            }
            // getResponseCode opens the connection, so a refused certificate surfaces here as an
            // SSLException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The length is -1 when the server sends none; progress is then never reported.
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    // A cancel or a newer downloadTheme changes mTask. Returning here still runs
                    // finally, which deletes the partial file, and skips the completion callback.
                    if (mTask != self) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0 && mProgressCallback != null) {
                        // Long arithmetic keeps done * 100 from overflowing on large files; 4096
                        // of 8192 bytes gives 50.
                        int percent = (int) (done * 100 / length);
                        post(self, () -> mProgressCallback.onProgress(percent));
                    }
                }
            }
            success = part.renameTo(zip);
        } catch (SSLException e) {
            // refused[0] is set only when our trust manager rejected the certificate. Any other
            // TLS failure takes the ordinary failure path.
            if (refused[0] != null) {
                String host = connection.getURL().getHost();
                String hash = refused[0];
                LOG.error("Certificate of %s refused: %s", host, hash);
                post(self, () -> {
                    mTask = null;
                    if (mCertificateListener != null) {
                        mCertificateListener.onCertificateVerificationFailed(this, host, hash);
                    }
                });
                // Returning skips the completion callback, so a refused certificate is reported
                // through the listener only.
                return;
            }
            LOG.error("Theme download failed: %s", e);
        } catch (IOException | GeneralSecurityException e) {
            LOG.error("Theme download failed: %s", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists, so this removes only what
            // a failed or cancelled download left behind.
            part.delete();
        }
        final boolean result = success;
        post(self, () -> {
            mTask = null;
            if (mCompletionCallback != null) {
                mCompletionCallback.onDownloadComplete(result);
            }
        });
    }

    /**
     * Runs on the main thread unless the download was cancelled meanwhile.
     */
    private void post(Thread task, Runnable callback) {
        AndroidUtil.handler.post(() -> {
            // Checked on the main thread when the callback runs, so a cancel that comes after
            // posting but before running still drops it.
            if (mTask == task) {
                callback.run();
            }
        });
    }

    /**
     * The system's trust, plus the exception for this host; the hash of a refused certificate goes
     * to refused[0].
     */
    private SSLSocketFactory socketFactory(String host, String[] refused) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore gives the system's default trust anchors.
        factory.init((KeyStore) null);
        X509TrustManager system = (X509TrustManager) factory.getTrustManagers()[0];
        X509TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // Only the leaf certificate's hash is compared. A host with no exception gets
                    // null from the map, which never equals a hash.
                    String hash = Certificate.hash(chain[0]);
                    if (!hash.equals(mExceptions.get(host))) {
                        refused[0] = hash;
                        throw e;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trust}, null);
        return ssl.getSocketFactory();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the catch is not reached. String.valueOf sends a null
            // value as the text "null".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
