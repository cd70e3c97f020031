package de.mirorix.saveoffline;

import android.os.Environment;

import java.io.File;

/**
 * Free space on the external storage (the "SD card"), a singleton.
 */
public class SdcardHelper {

    private static SdcardHelper sInstance;

    private SdcardHelper() {
    }

    public static synchronized SdcardHelper instance() {
        if (sInstance == null) {
            sInstance = new SdcardHelper();
        }
        return sInstance;
    }

    public boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Bytes free for the app on the external storage; 0 when it is not mounted.
     */
    public long bytesAvailableOnSdCard() {
        if (!isSdCardMounted()) {
            return 0;
        }
        return bytesAvailable(Environment.getExternalStorageDirectory());
    }

    /**
     * Bytes free for the app on the file system holding the given directory; 0 when unknown.
     */
    public long bytesAvailable(File directory) {
        // A directory that does not exist yet is measured on its nearest existing parent.
        File existing = directory;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing != null ? existing.getUsableSpace() : 0;
    }
}
