package de.mirorix.api;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read-only JSON provider over the assets folder given to the constructor, e.g. "ApiCache" for
 * the API cache bundled with the app. The identifier is the file name; the packed form
 * "identifier.gz.ogg" (gzip) is read when the plain file is missing.
 */
public class AssetsJsonProvider extends AbstractJsonProvider {

    public static final String TAG = "AssetsProvider";

    private final String mDirectory;

    public AssetsJsonProvider(Context context, String directory) {
        super(context, TAG);
        mDirectory = directory;
    }

    @Override
    protected InputStream openInputStream(String identifier) throws IOException {
        String path = (mDirectory == null || mDirectory.length() == 0) ? identifier : mDirectory + "/" + identifier;
        try {
            return getContext().getAssets().open(path);
        } catch (IOException e) {
            try {
                return getContext().getAssets().open(path + OAApiV1.APICACHE_FILE_EXTENSION);
            } catch (IOException e2) {
                throw new FileNotFoundException(TAG + ": " + path);
            }
        }
    }
}
