package com.veldanix;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.NonNull;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class contains utility methods for extracting information out of the PackageManager
 */
public class PackageManagerUtils {

    /**
     * Returns the SHA-1 signature (as a 40-digit hexadecimal number) for the provided package.
     * Returns null when the package can't be found.
     */
    public static String getSignature(@NonNull PackageManager pm, @NonNull String packageName) {
        // Only the first signing certificate is digested. A package with no signatures, or whose
        // package info or first signature is null, yields null, as does an unknown package name.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (packageInfo == null
                    || packageInfo.signatures == null
                    || packageInfo.signatures.length == 0
                    || packageInfo.signatures[0] == null) {
                return null;
            }
            return signatureDigest(packageInfo.signatures[0]);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String signatureDigest(Signature sig) {
        byte[] signature = sig.toByteArray();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(signature);
            // SHA-1 gives 20 bytes, so this is always 40 lower-case hex characters.
            return BaseEncoding.base16().lowerCase().encode(digest);
        } catch (NoSuchAlgorithmException e) {
            // Reached only if the runtime has no SHA1 digest; getSignature then returns null too.
            return null;
        }
    }


}
