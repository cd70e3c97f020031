package de.mirorix.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Static helpers for files and file names.
 */
public class FileUtils {

    /**
     * Deletes a folder with everything in it. A plain file is deleted too; a missing one is
     * ignored.
     */
    public static void deleteFolder(File folder) {
        if (folder == null || !folder.exists())
            return;

        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }

        if (!folder.delete())
            Log.e(FileUtils.class, "could not delete " + folder.getAbsolutePath());
    }

    /**
     * A byte count as readable text, e.g. 512 gives "512 B" and 1258291 gives "1.2 MB".
     */
    public static String bytesToString(long bytes) {
        if (bytes < 1024)
            return bytes + " B";

        final String[] units = new String[]{"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            ++unit;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * A file name made from a title: characters that file systems don't allow in names
     * (\ / : * ? " &lt; &gt; | and control characters) become '_', and surrounding blanks and dots
     * are dropped. The same title always gives the same name; an empty title gives "_".
     */
    public static String generateFilename(String title) {
        if (title == null)
            return "_";

        StringBuilder name = new StringBuilder(title.length());
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)
                name.append('_');
            else
                name.append(c);
        }

        String result = name.toString().trim();
        while (result.startsWith("."))
            result = result.substring(1);
        while (result.endsWith("."))
            result = result.substring(0, result.length() - 1);
        result = result.trim();

        return result.length() > 0 ? result : "_";
    }

    /**
     * Closes a stream, reader or writer; null is ignored and a failing close is only logged.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.d(FileUtils.class, "close failed: " + e.getMessage());
            }
        }
    }
}
