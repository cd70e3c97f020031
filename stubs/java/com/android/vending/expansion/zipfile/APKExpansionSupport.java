// Small replacement for the Google Play APK expansion zip library (com.android.vending.expansion.zipfile), built on java.util.zip.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Opens the app's expansion files (main, then patch) as one zip. */
public class APKExpansionSupport {

    /**
     * Opens the main file of mainVersion and, over it, the patch file of patchVersion. A version
     * of 0 or less, or a file that is not there, is skipped.
     *
     * @throws FileNotFoundException if neither file is there
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        ZipResourceFile zipFile = null;
        if (mainVersion > 0) {
            File main = new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, mainVersion)));
            if (main.isFile()) {
                zipFile = new ZipResourceFile(main.getPath());
            }
        }
        if (patchVersion > 0) {
            File patch = new File(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, false, patchVersion)));
            if (patch.isFile()) {
                if (zipFile == null) {
                    zipFile = new ZipResourceFile(patch.getPath());
                } else {
                    zipFile.addPatchFile(patch.getPath());
                }
            }
        }
        if (zipFile == null) {
            throw new FileNotFoundException("no APK expansion file in " + Helpers.getSaveFilePath(ctx));
        }
        return zipFile;
    }
}
