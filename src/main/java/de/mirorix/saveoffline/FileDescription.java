package de.mirorix.saveoffline;

import de.mirorix.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes the files of one directory that are to be deleted: every entry of the directory except
 * those whose name starts with a blacklisted prefix. The blacklist protects files from deletion;
 * e.g. after an app update MyApplication deletes the cached API data of the files directory but
 * keeps stored details, dynamic menus, favourites and, until they are converted, the old
 * favourites ("oids-merkzettel"). Without a blacklist the whole content of the directory is
 * deleted. Sub-directories are deleted with everything in them.
 */
public class FileDescription {

    private File mDirectory;
    private List<String> mBlacklist;

    public FileDescription(File directory) {
        mDirectory = directory;
        mBlacklist = new ArrayList<String>();
    }

    /**
     * Keeps every entry whose name starts with one of the given prefixes.
     */
    public void addToBlacklist(String... namePrefixes) {
        if (namePrefixes != null) {
            for (String prefix : namePrefixes) {
                if (prefix != null && !mBlacklist.contains(prefix)) {
                    mBlacklist.add(prefix);
                }
            }
        }
    }

    public boolean isBlacklisted(String fileName) {
        for (String prefix : mBlacklist) {
            if (fileName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes all entries of the directory that are not blacklisted. A missing directory is
     * ignored.
     */
    public void deleteFiles() {
        if (mDirectory == null || !mDirectory.isDirectory()) {
            return;
        }
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        int deleted = 0;
        for (File file : files) {
            if (!isBlacklisted(file.getName())) {
                if (delete(file)) {
                    deleted++;
                }
            }
        }
        Log.d(getClass(), "deleted " + deleted + " of " + files.length + " entries in " + mDirectory.getAbsolutePath());
    }

    private boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        boolean result = file.delete();
        if (!result) {
            Log.e(getClass(), "could not delete " + file.getAbsolutePath());
        }
        return result;
    }
}
