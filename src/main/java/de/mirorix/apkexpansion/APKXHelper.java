package de.mirorix.apkexpansion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;

import java.io.IOException;

/**
 * Collection of helper methods to access apk expansion files.
 * Manages apk files version codes, file existence and licence keys of the Google play console.
 */
public class APKXHelper {

    private static final byte[] SALT = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    private static final boolean CURRENTLY_PATCH_FILE_IS_NOT_USED = true;

    /**
     * Main and patch file must be delivered for successful expansion
     * @param context context to access file system
     * @return true if files are delivered
     */
    public static boolean expansionFilesDelivered(Context context) {
        // Since the patch check is always true, this result equals the main file check.
        return mainFileDelivered(context) && patchFileDelivered(context);
    }

    /**
     * Check if main APKX file exists
     * @param context context to access file system
     * @return true: APKX main file exists
     */
    public static boolean mainFileDelivered(Context context) {
        long fileSize = getMainFileSize();
        // A non-positive configured size counts as delivered and skips the file check; otherwise
        // the main file name is built from the resolved version code and checked against that
        // exact size.
        return fileSize <= 0 || Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, true, getMainFileVersionCode(context)), fileSize, false);
    }

    /**
     * Check if patch APKX file exists
     * @param context context to access file system
     * @return true: APKX patch file exists
     */
    public static boolean patchFileDelivered(Context context) {
        long fileSize = getPatchFileSize();
        // getPatchFileSize always returns -1, so this returns true without touching the file
        // system.
        return fileSize <= 0 || Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, false, getPatchFileVersionCode(context)), fileSize, false);
    }

    /**
     * Get version code of APKX main file, either from app properties or installed apk
     * @param context context to access applications meta data stored in package manager
     * @return version code of APKX main file
     */
    public static int getMainFileVersionCode(Context context) {
        int version = AppProperties.getAPKXMainFileVersionCode();
        // -1 from app properties means no version code is configured, so the installed app's own
        // versionCode is used. If the package lookup fails, -1 is returned.
        if (version == -1) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Get apk main file size in bytes from app properties
     * @return apk main file size
     */
    public static long getMainFileSize() {
        return AppProperties.getAPKXMainFileSize();
    }

    /**
     * Get version code of APKX patch file, either from app properties or installed apk
     * @param context context to access applications meta data stored in package manager
     * @return version code of APKX patch file
     */
    public static int getPatchFileVersionCode(Context context) {
        int version = AppProperties.getAPKXPatchFileVersionCode();
        if (version == -1) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Get apk patch file size in bytes
     * @return always -1, no patch file is used
     */
    public static long getPatchFileSize() {
        return -1L;
    }

    /**
     * Get Google public key for download licence check
     * @return Google public key for download licence check
     */
    public static String getPublicKey() {
        return MyApplication.getStringValue(R.string.googleplay_base64_rsa_publickey);
    }

    /**
     * Salt for obfuscation of file stored on device filesystem
     * @return salt for obfuscation of file stored on device filesystem
     */
    public static byte[] getSALT() {
        // Returns the shared array itself, so a caller that changes it changes the salt for every
        // later caller.
        return SALT;
    }

    /**
     * Factory for APKX file wrapper class
     * @param context context to access files
     * @return APKX file wrapper class
     * @throws IOException if any helpers method gets IOException
     */
    public static ZipResourceFile getZipFile(Context context) throws IOException {
        // Version codes are resolved the same way as in the delivery checks, so the opened zip
        // matches the file names checked there.
        return APKExpansionSupport.getAPKExpansionZipFile(context, getMainFileVersionCode(context), getPatchFileVersionCode(context));
    }
}
