// Small replacement for the Google Play APK expansion zip library (com.android.vending.expansion.zipfile), built on java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One or more zip files read as one: an entry of a later (patch) file hides the entry of the same
 * path in an earlier one.
 */
public class ZipResourceFile {

    private final List<ZipFile> mZipFiles = new ArrayList<ZipFile>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    public void addPatchFile(String zipFileName) throws IOException {
        mZipFiles.add(0, new ZipFile(zipFileName));
    }

    /**
     * A stream of the entry at assetPath (a path inside the zip, "/"-separated, no leading "/").
     *
     * @throws FileNotFoundException if no file holds that entry
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        String path = assetPath.startsWith("/") ? assetPath.substring(1) : assetPath;
        for (ZipFile zipFile : mZipFiles) {
            ZipEntry entry = zipFile.getEntry(path);
            if (entry != null && !entry.isDirectory()) {
                return zipFile.getInputStream(entry);
            }
        }
        throw new FileNotFoundException(assetPath);
    }
}
