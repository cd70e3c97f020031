package de.mirorix.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.File;
import java.util.Locale;

/**
 * Configures and hands out the Universal Image Loader: images are kept in memory and in a disk
 * cache directory where each file is named after the hash code of its URL. Also builds the URLs of
 * the image server and describes images to load.
 */
public final class ImageLoaderManager {

    /**
     * Pattern of an image URL of the image server for String.format with width, height, mode
     * ("fit" keeps the aspect ratio within the box, "" fills it) and image id. A height of 0
     * keeps the aspect ratio at the given width.
     */
    public static String OA_IMAGE_BASE_URL = createImageBaseUrl();

    /** URL pattern of a category icon for String.format with the icon name. */
    public static final String CATEGORY_ICON_URL = "http://res.static.example/icons/brand/%1$s/%1$s.geocontent.png";

    private static final String CACHE_DIRECTORY_NAME = "imageloader";

    private ImageLoaderManager() {
    }

    private static String createImageBaseUrl() {
        String base = "http://img.tour-static.example/img/";
        try {
            if (MyApplication.getAppContext() != null) {
                base = MyApplication.getImageUrl();
            }
        } catch (RuntimeException e) {
            Log.d(ImageLoaderManager.class, "image host not configured yet: " + e);
        }
        return base + "%d/%d/%s/%s";
    }

    /**
     * The directory of the image loader's disk cache, created if needed.
     */
    public static File getImageLoaderCacheDir(Context context) {
        File base = MyApplication.getCacheDirectory(context);
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, CACHE_DIRECTORY_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The shared image loader, configured on first use.
     */
    public static synchronized ImageLoader getImageLoaderInstance(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(appContext)
                    .defaultDisplayImageOptions(options)
                    .diskCache(new UnlimitedDiskCache(getImageLoaderCacheDir(appContext), null, new HashCodeFileNameGenerator()))
                    .build();
            imageLoader.init(configuration);
        }
        return imageLoader;
    }

    /**
     * URL of an image of the image server.
     */
    public static String createImageUrl(String imageId, int width, int height, boolean fit) {
        return String.format(Locale.US, OA_IMAGE_BASE_URL, width, height, fit ? "fit" : "", imageId);
    }

    /**
     * Name of the disk cache file of a URL, as the image loader names it.
     */
    public static String getCacheFilename(String url) {
        return String.valueOf(url.hashCode());
    }

    /**
     * An image of the image server to load (id, size, whether to fit it into the box).
     */
    public static class ImageToLoad {
        private final String mImageId;
        private final int mWidth;
        private final int mHeight;
        private final boolean mFit;

        public ImageToLoad(String imageId, int width, int height, boolean fit) {
            mImageId = imageId;
            mWidth = width;
            mHeight = height;
            mFit = fit;
        }

        public String getImageId() {
            return mImageId;
        }

        public String getUrl() {
            return createImageUrl(mImageId, mWidth, mHeight, mFit);
        }

        /**
         * Name of the file the image loader caches this image in.
         */
        public String getFilename() {
            return getCacheFilename(getUrl());
        }
    }

    /**
     * An image placeholder of an HTML template: the id of its img tag and what to put in. It is
     * either a category icon (by icon name) or an image of the image server (by id and size).
     */
    public static class TemplateImage {
        private final String mImageId;
        private final String mIconName;
        private final int mWidth;
        private final int mHeight;
        private final boolean mFit;
        private final String mTagId;

        /**
         * A category icon.
         */
        public TemplateImage(String iconName, String tagId) {
            mIconName = iconName;
            mImageId = null;
            mWidth = 0;
            mHeight = 0;
            mFit = false;
            mTagId = tagId;
        }

        /**
         * A square image of the given width.
         */
        public TemplateImage(String imageId, int width, boolean fit, String tagId) {
            this(imageId, width, width, fit, tagId);
        }

        /**
         * An image of the given size; a height of 0 keeps the aspect ratio.
         */
        public TemplateImage(String imageId, int width, int height, boolean fit, String tagId) {
            mImageId = imageId;
            mIconName = null;
            mWidth = width;
            mHeight = height;
            mFit = fit;
            mTagId = tagId;
        }

        public String getTagId() {
            return mTagId;
        }

        public boolean isCategoryIcon() {
            return mIconName != null;
        }

        public String getIconName() {
            return mIconName;
        }

        public String getImageId() {
            return mImageId;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /**
         * The URL to load: the category icon URL or the image server URL.
         */
        public String getUrl() {
            if (isCategoryIcon()) {
                return String.format(CATEGORY_ICON_URL, mIconName);
            }
            return createImageUrl(mImageId, mWidth, mHeight, mFit);
        }
    }
}
