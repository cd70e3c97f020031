package de.mirorix.images;

/**
 * An activity that can hand the gallery the image ids and descriptions of the comment at a
 * position of its comment list.
 */
public interface IImageHolder {

    String[] getCommentImagesForGalleryPager(int commentPosition);

    String[] getCommentImageDescriptionsForGalleryPager(int commentPosition);
}
