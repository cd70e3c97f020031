// Small replacement for the Google Play APK expansion downloader library (com.google.android.vending.expansion.downloader): expansion file names and places only.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Names and places of APK expansion files: "main|patch.&lt;versionCode&gt;.&lt;package&gt;.obb" in
 * "&lt;external storage&gt;/Android/obb/&lt;package&gt;".
 */
public class Helpers {

    private static final String EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;

    /** The expansion file name for the main or patch file of the given version. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The folder that holds this app's expansion files. */
    public static String getSaveFilePath(Context c) {
        File root = Environment.getExternalStorageDirectory();
        return root.toString() + EXP_PATH + c.getPackageName();
    }

    /** The full path of an expansion file. */
    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /**
     * True when the file exists with exactly fileSize bytes. A file of another size is deleted when
     * deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File fileForNewFile = new File(generateSaveFileName(c, fileName));
        if (fileForNewFile.exists()) {
            if (fileForNewFile.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                fileForNewFile.delete();
            }
        }
        return false;
    }
}
