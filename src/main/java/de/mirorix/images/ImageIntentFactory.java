package de.mirorix.images;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import de.mirorix.activities.GalleryPager;
import de.mirorix.application.MyApplication;
import de.mirorix.tools.CameraActivity;

import java.io.File;

/**
 * Builds the intents of the photo features: taking a photo with the app's camera screen, picking
 * one from the device gallery, and showing the images of a comment in the gallery pager.
 */
public final class ImageIntentFactory {

    /** Width in pixels of the comment images shown full screen. */
    private static final int GALLERY_IMAGE_WIDTH = 1024;

    private ImageIntentFactory() {
    }

    /**
     * Starts the camera screen, which saves the photo in the app's "Photos" folder and returns its
     * path as the "uri" extra.
     */
    public static Intent createCameraIntent(FragmentActivity activity) {
        Intent intent = new Intent(activity, CameraActivity.class);
        File base = MyApplication.getCacheDirectory(activity);
        if (base != null) {
            File photos = new File(base, "Photos");
            if (!photos.exists()) {
                photos.mkdirs();
            }
            intent.putExtra("extra_storage_path", photos.getAbsolutePath());
        }
        return intent;
    }

    /**
     * Lets the user pick an image of the device gallery; the result's data is its content uri.
     */
    public static Intent createGalleryChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Shows the images of the comment at the position in the gallery pager, starting at the image
     * index. Null when the comment has no images.
     */
    public static Intent createGalleryIntent(Activity activity, IImageHolder imageHolder, int commentPosition, int imageIndex) {
        String[] imageIds = imageHolder.getCommentImagesForGalleryPager(commentPosition);
        if (imageIds == null || imageIds.length == 0) {
            return null;
        }
        String[] descriptions = imageHolder.getCommentImageDescriptionsForGalleryPager(commentPosition);
        String[] urls = new String[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            urls[i] = ImageLoaderManager.createImageUrl(imageIds[i], GALLERY_IMAGE_WIDTH, 0, false);
        }

        Intent intent = new Intent(activity, GalleryPager.class);
        intent.putExtra("extra_items", urls);
        intent.putExtra("extra_descs", descriptions);
        intent.putExtra("extra_index", Math.max(0, Math.min(imageIndex, urls.length - 1)));
        return intent;
    }
}
