package cz.dorvezo.cloudsoftphone;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Server certificates the TLS check refused, told by their SHA-256 hash.
 */
public final class Certificate {

    private Certificate() {
    }

    /**
     * Upper-case hex SHA-256 of the certificate's encoding, bytes separated by ':'.
     */
    @NonNull
    public static String hash(@NonNull X509Certificate certificate) {
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                hash.append(hash.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes a refused certificate as trusted from now on.
     */
    public interface CertificateExceptionListener {
        void addCertificateException(@NonNull String hostname, @NonNull String hash);
    }

    /**
     * Hears that a server's certificate was refused. The listener given can trust it.
     */
    public interface CertificateVerificationListener {
        void onCertificateVerificationFailed(@NonNull CertificateExceptionListener listener,
                                             @NonNull String hostname,
                                             @NonNull String hash);
    }
}
