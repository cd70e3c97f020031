package de.mirorix.apkexpansion;

import android.content.Context;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import de.mirorix.application.AppProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files of the bundled API cache (JSON files and category icons) from the folder
 * "ApiCache", which is in the APK expansion zip when the app uses one, else in the assets.
 */
public final class ApiCacheAccess {

    public static final String CACHE_FOLDER = "ApiCache";

    private static final String ICON_EXTENSION = ".png";

    private ApiCacheAccess() {
    }

    /**
     * @param filename name of the cache file, e.g. "regiontree-de"
     * @return the open stream; the caller closes it
     * @throws IOException if the file is not in the cache
     */
    public static InputStream getCacheStream(Context context, String filename) throws IOException {
        return open(context, CACHE_FOLDER + "/" + filename);
    }

    /**
     * @param iconFile name of the icon, with or without the ".png" extension
     * @return the open stream; the caller closes it
     * @throws IOException if the icon is not in the cache
     */
    public static InputStream getIconStream(Context context, String iconFile) throws IOException {
        try {
            return open(context, CACHE_FOLDER + "/" + iconFile);
        } catch (IOException e) {
            if (iconFile.endsWith(ICON_EXTENSION)) {
                throw e;
            }
            return open(context, CACHE_FOLDER + "/" + iconFile + ICON_EXTENSION);
        }
    }

    private static InputStream open(Context context, String path) throws IOException {
        if (AppProperties.useAPKXApiCache()) {
            final ZipResourceFile zipFile = APKXHelper.getZipFile(context);
            final InputStream stream = zipFile != null ? zipFile.getInputStream(path) : null;
            if (stream == null) {
                throw new FileNotFoundException(path + " not found in the expansion file");
            }
            return stream;
        }
        return context.getAssets().open(path);
    }
}
