package de.mirorix.api;

import android.content.Context;

import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read/write JSON provider over the app's internal files directory (tag "IFSProvider"): the
 * identifier is the file name. A write goes to a temporary file that replaces the old one only
 * when it is complete.
 */
public class InternalFSJsonProvider extends AbstractJsonProvider {

    public static final String TAG = "IFSProvider";

    private static final String TEMP_SUFFIX = ".tmp";

    public InternalFSJsonProvider(Context context) {
        super(context, TAG);
    }

    @Override
    protected InputStream openInputStream(String identifier) throws IOException {
        File file = getFile(identifier);
        if (!file.isFile()) {
            throw new FileNotFoundException(TAG + ": " + file.getName());
        }
        return new FileInputStream(file);
    }

    @Override
    protected OutputStream openOutputStream(String identifier) throws IOException {
        File temp = getTempFile(identifier);
        File dir = temp.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return new FileOutputStream(temp);
    }

    @Override
    protected void finishOutput(String identifier, boolean success) {
        File temp = getTempFile(identifier);
        if (success) {
            File target = getFile(identifier);
            if (target.exists() && !target.delete()) {
                Log.e(getClass(), "could not replace " + target.getName());
            }
            if (!temp.renameTo(target)) {
                Log.e(getClass(), "could not rename " + temp.getName());
            }
        } else {
            temp.delete();
        }
    }

    /**
     * Deletes the document of the identifier; true if a file was deleted.
     */
    public boolean delete(String identifier) {
        return getFile(identifier).delete();
    }

    public boolean exists(String identifier) {
        return getFile(identifier).isFile();
    }

    private File getFile(String identifier) {
        return new File(getContext().getFilesDir(), toFileName(identifier));
    }

    private File getTempFile(String identifier) {
        return new File(getContext().getFilesDir(), toFileName(identifier) + TEMP_SUFFIX);
    }

    /**
     * File names may not contain path separators, so they are replaced by underscores.
     */
    private static String toFileName(String identifier) {
        return identifier.replace('/', '_').replace('\\', '_');
    }
}
