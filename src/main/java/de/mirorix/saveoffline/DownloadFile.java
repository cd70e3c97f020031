package de.mirorix.saveoffline;

import android.net.Uri;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A media file to download (audio guide, video, additional media): its URL and the local file it
 * is stored in. The local file lies in the AlpRegio directory on external storage and is named by
 * the last path segment of the URL, so the same URL always maps to the same file.
 */
public class DownloadFile {

    private String mUrl;

    public DownloadFile(String url) {
        mUrl = url;
    }

    public static DownloadFile[] createFilesToDownload(String[] urls) {
        if (urls == null) {
            return new DownloadFile[0];
        }
        DownloadFile[] files = new DownloadFile[urls.length];
        for (int i = 0; i < urls.length; i++) {
            files[i] = new DownloadFile(urls[i]);
        }
        return files;
    }

    /**
     * The local file, whether it exists or not; null without external storage or URL.
     */
    public File getTargetFile() {
        File directory = MyApplication.getAlpRegioCacheDirectory();
        String name = getFileName();
        if (directory == null || name == null) {
            return null;
        }
        return new File(directory, name);
    }

    /**
     * Creates an empty local file, replacing an older copy, and returns it; null without external
     * storage or URL.
     */
    public File createTargetFile() throws IOException {
        File target = getTargetFile();
        if (target != null) {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (target.exists()) {
                target.delete();
            }
            if (!target.createNewFile()) {
                throw new IOException("could not create " + target.getAbsolutePath());
            }
        }
        return target;
    }

    /**
     * The URL to load, or null when it is not a valid URL.
     */
    public URL getDownloadUrl() {
        if (mUrl == null) {
            return null;
        }
        try {
            return new URL(mUrl.trim());
        } catch (MalformedURLException e) {
            Log.e(getClass(), "invalid download url " + mUrl);
            return null;
        }
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The decoded last path segment of the URL, e.g. "http://host/media/intro%20de.mp3" gives
     * "intro de.mp3". Characters a file name must not hold become '_'.
     */
    private String getFileName() {
        if (mUrl == null || mUrl.trim().length() == 0) {
            return null;
        }
        String segment = Uri.parse(mUrl.trim()).getLastPathSegment();
        if (segment == null || segment.length() == 0) {
            // no path: name the file after the whole URL
            segment = Integer.toHexString(mUrl.hashCode());
        }
        return segment.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    @Override
    public String toString() {
        return "DownloadFile[" + mUrl + "]";
    }
}
