package de.mirorix.apkexpansion;

import android.content.Context;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import de.mirorix.api.AbstractJsonProvider;
import de.mirorix.api.OAApiV1;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read-only JSON provider over the API cache in the APK expansion file (folder "ApiCache" of the
 * expansion zip), used instead of the assets when the app ships its cache that way. The packed
 * form "identifier.gz.ogg" is read when the plain file is missing.
 */
public class APKXJsonProvider extends AbstractJsonProvider {

    public static final String TAG = "APKXProvider";

    private ZipResourceFile mZipFile;

    public APKXJsonProvider(Context context) {
        super(context, TAG);
    }

    @Override
    protected InputStream openInputStream(String identifier) throws IOException {
        final ZipResourceFile zipFile = getZipFile();
        final String path = ApiCacheAccess.CACHE_FOLDER + "/" + identifier;
        InputStream stream;
        try {
            stream = zipFile.getInputStream(path);
        } catch (FileNotFoundException e) {
            stream = null;
        }
        if (stream == null) {
            try {
                stream = zipFile.getInputStream(path + OAApiV1.APICACHE_FILE_EXTENSION);
            } catch (FileNotFoundException e) {
                stream = null;
            }
        }
        if (stream == null) {
            throw new FileNotFoundException(TAG + ": " + path);
        }
        return stream;
    }

    private synchronized ZipResourceFile getZipFile() throws IOException {
        if (mZipFile == null) {
            mZipFile = APKXHelper.getZipFile(getContext());
            if (mZipFile == null) {
                throw new FileNotFoundException(TAG + ": no expansion file");
            }
        }
        return mZipFile;
    }
}
