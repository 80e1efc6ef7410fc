/*
 * Checks whether an installed package, whose name must contain "com.talnotia.xcsafe", is signed
 * with an expected certificate. isSignedByApp fetches the package's signing certificates from
 * PackageManager and passes the first one to matchesSignature. That method parses it as X.509 and
 * compares the certificate's own signature bytes with an embedded byte array. A failed package
 * lookup, a failed certificate parse or a mismatch all give false.
 */
package com.talnotia.xcsafe.butil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SignatureVerifier {

    /**
     * Compared byte for byte with the value of X509Certificate.getSignature(), which is the
     * issuer's signature inside the certificate, not a digest of the whole certificate.
     */
    private static final byte[] expectedSignature = new byte[]{ -74, -65, -30, -123, 32, -79, -10, 126, 78, -8, 51, -86, 30, -51, 39, -46, -2, 93, -2, 24, -28, 14, -94, -47, -23, -114, -43, -78, 80, 111, 120, 118, 76, -25, -108, 67, 10, 127, -61, 29, -19, -124, -80, 16, 100, 112, 113, -65, 43, 2, -58, 122, -125, -107, -52, -27, -77, -6, -125, 16, 95, 67, -4, 91, -97, 96, 80, -104, 116, 84, 71, -15, -79, 39, -32, -87, 113, 72, -53, -7, -126, -51, 75, -83, 64, 10, 52, -85, 52, 73, 90, 25, 21, -48, -46, 25, 14, -5, -87, 120, -42, 16, -22, -100, 1, 62, 123, -49, 118, 96, -19, -61, 60, 27, 101, 9, -49, -78, 6, -76, -48, 37, -100, 91, 80, -66, -62, 88, 101, 32, -90, -127, -93, -50, 24, -105, -8, 75, 100, -46, 108, -56, 111, 124, -22, -114, -87, -11, 84, 76, 46, 33, 53, 2, 111, 75, -104, 25, -102, -89, -19, -10, 108, 4, -64, -57, -43, -125, 65, 59, -7, -71, 85, -76, 60, 26, -62, -83, -55, 25, -5, 90, -69, 50, -26, -37, -48, 41, -9, 9, 95, -64, 126, -84, -12, -53, -47, -13, -83, 15, 97, 18, 77, 36, -29, -118, -123, 24, -6, -90, -34, 124, 66, 103, -108, -30, 122, -49, 50, -128, 78, 120, 11, -38, -25, -29, -85, 69, 55, 55, -46, 90, 27, 74, -7, 2, 17, -119, 126, -111, -111, -67, 0, -60, -49, 120, -82, -76, 42, -87, -113, 107, -118, -107, -54, 2};

    /**
     * Returns false for a null name, for a name without the required substring, for an unknown
     * package and for a signature mismatch.
     */
    public static boolean isSignedByApp(Context context, String packageName) {
        boolean ret = false;
        if (packageName == null) {
            return false;
        }

        if (!packageName.contains("com.talnotia.xcsafe")) {
            return ret;
        }

        byte[] expected = expectedSignature;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;
            // only the first signature is checked
            Signature signature = signatures[0];
            // The encoded certificate bytes that matchesSignature parses.
            byte[] certificate = signature.toByteArray();
            if (expected != null) {
                return matchesSignature(certificate, expected);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    /**
     * Returns true only when the parsed signature equals expected in length and in every byte. A
     * certificate that cannot be parsed returns false.
     */
    private static boolean matchesSignature(byte[] certificate, byte[] expected) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(certificate);
            X509Certificate x509 = (X509Certificate) cf.generateCertificate(in);

            byte[] signature = x509.getSignature();
            return Arrays.equals(expected, signature);
        } catch (CertificateException e) {
            e.printStackTrace();
            return false;
        }
    }

}
