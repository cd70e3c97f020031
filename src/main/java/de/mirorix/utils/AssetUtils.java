/*
 * Locates and reads files bundled in the app's assets: templates, images, localized media and text
 * content. Lookups first list an asset folder through loadFilenames and build a path only when the
 * exact name appears in that listing, returning null otherwise. Localized media lives under
 * AdditionalMedia/<language>.lproj, with the language read from the API settings on each call, and
 * getContent falls back from that folder to AdditionalMedia and then to the asset root. Every
 * method swallows IOException, so callers must handle null results rather than exceptions.
 */
package de.mirorix.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.mirorix.application.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.sourceforge.jtpl.Template;

public class AssetUtils {
    /**
     * Wraps the asset stream in a reader using the platform default charset and hands it to the
     * template parser; returns null if the asset cannot be opened.
     */
    public static Template loadTemplate(Context context, String url) {
        Template _template = null;

        try {
            InputStreamReader _reader = new InputStreamReader(context.getAssets().open(url));
            _template = new Template(_reader);
        } catch (IOException _e) {
            _e.printStackTrace();
        }

        return _template;
    }

    public static String getImageUrl(Context context, String imageName) {
        final String _assetFolder = "AdditionalImages";
        String _imageUrl = null;
        String _assetImageName = null;

        ArrayList<String> _filenamesInAssetFolder = loadFilenames(context, _assetFolder);

        if (_filenamesInAssetFolder.contains(imageName))
            _assetImageName = imageName;
        else {
            String _retinaImageName = imageName.substring(0, imageName.length() - 4).concat("@2x")
                    .concat(imageName.substring(imageName.length() - 4, imageName.length()));

            if (_filenamesInAssetFolder.contains(_retinaImageName))
                _assetImageName = _retinaImageName;
        }

        if (_assetImageName != null)
            _imageUrl = _assetFolder + "/" + _assetImageName;

        return _imageUrl;
    }

    /**
     * Decodes the asset into a bitmap drawable bound to the context's resources; returns null when
     * the asset cannot be opened.
     */
    public static Drawable createDrawable(Context context, String url) {
        BitmapDrawable _drawable = null;

        try {
            InputStream _inputStream = context.getAssets().open(url);
            Bitmap _bitmap = BitmapFactory.decodeStream(_inputStream);
            _inputStream.close();
            _drawable = new BitmapDrawable(context.getResources(), _bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            _drawable = null;
        }

        return _drawable;
    }

    /**
     * Looks only in the current language folder, with no fallback. For language de and filename
     * info.html/, the trailing slash is dropped so the name matches the listing's bare entry
     * names, and the result is AdditionalMedia/de.lproj/info.html if that entry exists.
     */
    public static String getUrl(Context context, String filename) {
        final String _assetFolder = String.format("AdditionalMedia/%s.lproj", AppProperties.getApiSettings().getLanguage());
        String _url = null;

        if (filename != null && filename.endsWith("/")) {
            filename = filename.substring(0, filename.length() - 1);
        }

        ArrayList<String> _filenamesInAssetFolder = loadFilenames(context, _assetFolder);

        if (_filenamesInAssetFolder.contains(filename))
            _url = getUrl(_assetFolder, filename);

        return _url;
    }

    /**
     * Reads the asset at the given path as text; returns null when it cannot be opened.
     */
    public static String getContent(Context context, String url) {
        AssetManager _assetManager = context.getAssets();
        String _content = null;

        try {
            InputStream _inputStream = _assetManager.open(url);

            if (_inputStream != null) {
                _content = readContent(_inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return _content;
    }

    /**
     * The search order is AdditionalMedia/<language>.lproj/<pathname>, then
     * AdditionalMedia/<pathname>, then <pathname> from the asset root. An empty pathname searches
     * the folder itself. Each stage runs only if the earlier stages opened nothing.
     */
    public static String getContent(Context context, String pathname, String filename) {
        AssetManager _assetManager = context.getAssets();
        String _content = null;
        InputStream _inputStream = null;

        try {
            String _currentLanguage = AppProperties.getApiSettings().getLanguage();
            String _assetFolder = String.format("AdditionalMedia/%s.lproj", _currentLanguage);

            if (pathname.length() > 0)
                _assetFolder = _assetFolder.concat("/").concat(pathname);

            String[] _filenames = _assetManager.list(_assetFolder);
            for (int i = 0; i < _filenames.length; i++) {
                if (_filenames[i].equals(filename)) {
                    // The separator is appended only on a match, so later stages still list the
                    // unmodified pathname.
                    if (pathname.length() > 0)
                        pathname = pathname.concat("/");

                    _inputStream = _assetManager.open(String.format("AdditionalMedia/%s.lproj/", _currentLanguage).concat(pathname)
                            .concat(filename));
                }
            }

            // file not found: search in default AdditionalMedia folder
            if (_inputStream == null) {
                _assetFolder = "AdditionalMedia";

                if (pathname.length() > 0)
                    _assetFolder = _assetFolder.concat("/").concat(pathname);

                _filenames = _assetManager.list(_assetFolder);

                for (int i = 0; i < _filenames.length; i++) {
                    if (_filenames[i].equals(filename)) {
                        if (pathname.length() > 0)
                            pathname = pathname.concat("/");

                        _inputStream = _assetManager.open("AdditionalMedia/".concat(pathname).concat(filename));
                    }
                }
            }

            // still not found: search in whole asset folder
            if (_inputStream == null) {
                // An empty pathname lists the root of the assets.
                _filenames = _assetManager.list(pathname);

                for (int i = 0; i < _filenames.length; i++) {
                    if (_filenames[i].equals(filename)) {
                        if (pathname.length() > 0)
                            pathname = pathname.concat("/");

                        _inputStream = _assetManager.open(pathname.concat(filename));
                    }
                }
            }

            // readContent closes the stream after reading it.
            if (_inputStream != null) {
                _content = readContent(_inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return _content;
    }

    /**
     * Reads the stream whole and closes it. Bytes are decoded with the platform default charset.
     */
    private static String readContent(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyStream(input, output);
            return new String(output.toByteArray());
        } finally {
            input.close();
        }
    }

    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
    }

    /**
     * Any listing failure yields an empty list, so callers treat the file as not found.
     */
    private static ArrayList<String> loadFilenames(Context context, String assetFolder) {

        ArrayList<String> _filenames = new ArrayList<String>();

        try {
            String[] listFiles = context.getResources().getAssets().list(assetFolder);
            _filenames.addAll(Arrays.asList(listFiles));
        } catch (IOException e) {

        }

        return _filenames;
    }

    /**
     * Joins folder and name with a single slash and does no normalisation.
     */
    private static String getUrl(String assetFolder, String filename) {
        return assetFolder + "/" + filename;
    }
}
