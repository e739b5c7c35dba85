/*
 * Derives identifiers from the app's first signing certificate: a lowercase hex SHA-1 digest of
 * its public key, and its URL-encoded serial number. The digest is compared case-insensitively
 * with a fixed hex constant to decide whether the paid build is running, and that result picks the
 * app code name string. Both lookups repeat the same steps: fetch package info with signatures,
 * parse the first signature as an X.509 certificate, then read the key or the serial.
 */
package com.beldenix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateHelper {

    private static final String TAG = "CertificateHelper";

    /**
     * Expected public-key digest of the paid build, compared against the result of getCertSerial.
     */
    private static final String PAYED_HASH = "c40c0fb1d909965af9ab08a0ff1cd63cd1bfaee8";

    public static boolean isPayedVersion(Context context)
    {
        // getCertSerial returns an empty string when SHA-1 is unavailable, and an empty string
        // never equals this constant.
        return PAYED_HASH.equalsIgnoreCase(getCertSerial(context));
    }

    public static String getAppCodeName(Context context)
    {
        return  isPayedVersion(context) ? "android-beldenix+" : "android-beldenix";
    }

    /**
     * Returns the SHA-1 of the certificate's encoded public key as 40 lowercase hex characters,
     * not the certificate serial number.
     */
    public static String getCertSerial(Context context) {
        String hex = "";
        PackageManager pm = context.getPackageManager();
        String packName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is read; any further signers are ignored.
        byte[] cert = signatures[0].toByteArray();

        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        try
        {
            // SHA1 of the signing certificate's public key, as lowercase hex
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getPublicKey().getEncoded());
            StringBuffer hexString = new StringBuffer();
            for ( int i = 0; i < publicKey.length; i ++) {
                // Masking with 0xFF maps the signed byte to 0..255, so a byte of -1 gives "ff"
                // rather than "ffffffff".
                String appendString = Integer.toHexString(0xFF & publicKey[i]);
                // A leading zero is added so that each byte takes exactly two characters; for
                // example, 0x0a becomes "0a".
                if (appendString.length() == 1) hexString.append("0");
                hexString.append(appendString);
            }

            hex = hexString.toString();
        }
        catch (NoSuchAlgorithmException e1)
        {
            e1.printStackTrace();
        }
        return hex;
    }

    /**
     * Returns the certificate's serial number in decimal, passed through URLEncoder. Digits and a
     * minus sign are left unchanged by that encoding, so a serial of 12345 comes back as "12345".
     */
    public static String getCertSerialId(Context context) {
        PackageManager pm = context.getPackageManager();
        String packName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();

        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        try {
            String serialNumber = String.valueOf(c.getSerialNumber());
            String encodedSerialNumber = URLEncoder.encode(serialNumber, "UTF-8");
            return encodedSerialNumber;
        } catch (Exception e) {
            // Any failure here, including the checked encoding exception, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
