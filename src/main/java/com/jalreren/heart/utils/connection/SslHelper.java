package com.jalreren.heart.utils.connection;

import android.net.http.SslCertificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Reads the certificate behind a WebView SSL error and gives its fingerprint, the SHA-256 of its
 * encoding in hex, as the Heart reports it.
 */
public class SslHelper {

    public static Certificate getX509Certificate(SslCertificate sslCertificate) {
        return sslCertificate == null ? null : sslCertificate.getX509Certificate();
    }

    /**
     * Null for a null certificate or one that can't be encoded.
     */
    public static String getFingerprint(Certificate certificate) {
        if (certificate == null) return null;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
