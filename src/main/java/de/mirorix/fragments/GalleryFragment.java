/*
 * Shows the current object's images as a grid of square thumbnails and opens a full-screen pager
 * on a tap. mImages is one list shared by the adapter, the click handler and the data callbacks.
 * onNewDetailedData refills it and notifies the adapter, and onResume pulls the activity's object
 * while the list is still empty. Thumbnails are requested at a third of the screen width, and the
 * pager gets full-screen URLs, titles and the tapped index as extras.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GalleryPager;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The images tab of the detail screen: a grid of the object's images. A tap opens the gallery
 * pager at that image.
 */
public class GalleryFragment extends Fragment implements IDetailsFragment {

    /**
     * Width in pixels of the images shown full screen.
     */
    private static final int FULLSCREEN_IMAGE_WIDTH = 1024;

    /**
     * Final and refilled in place, so the adapter and the click handler always read the same list.
     */
    private final List<Images.Image> mImages = new ArrayList<Images.Image>();
    private GridView mGridView;
    private ImageAdapter mAdapter;
    private ImageLoader mImageLoader;
    private int mThumbnailSize;

    public GalleryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = ImageLoaderManager.getImageLoaderInstance(getActivity());
        // A third of the screen width, e.g. 1080 px gives 360 px; it sets both the cell size and
        // the size requested from the server, so three thumbnails span the screen width.
        mThumbnailSize = (int) (getResources().getDisplayMetrics().widthPixels / 3.0f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_fragment, container, false);
        mGridView = (GridView) rootView.findViewById(R.id.galleryGridView);
        mAdapter = new ImageAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openGalleryPager(position);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The images may have been loaded while this tab was not shown.
        if (mImages.isEmpty() && getActivity() instanceof DetailsTabActivity) {
            // An object with no images leaves the list empty, so the activity's object is read
            // again on every resume.
            onNewDetailedData(((DetailsTabActivity) getActivity()).getCurrentObjectData());
        }
    }

    @Override
    public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
        mImages.clear();
        // A null object, image container or image list leaves the gallery empty instead of
        // failing.
        if (newDetailed != null && newDetailed.getImages() != null && newDetailed.getImages().getImage() != null) {
            mImages.addAll(newDetailed.getImages().getImage());
        }
        Log.d(getClass(), mImages.size() + " images in the gallery");
        // Data can arrive before onCreateView; the adapter created there then reads the filled
        // list.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed) {
    }

    private void openGalleryPager(int position) {
        // Parallel arrays, so extra_index selects both the URL and the title of the tapped image
        // in the pager.
        String[] urls = new String[mImages.size()];
        String[] descriptions = new String[mImages.size()];
        for (int i = 0; i < mImages.size(); i++) {
            Images.Image image = mImages.get(i);
            // Full-screen URLs ask for width FULLSCREEN_IMAGE_WIDTH, while thumbnails below ask
            // for a square of mThumbnailSize.
            urls[i] = ImageLoaderManager.createImageUrl(image.getId(), FULLSCREEN_IMAGE_WIDTH, 0, false);
            descriptions[i] = image.getTitle();
        }
        Intent intent = new Intent(getActivity(), GalleryPager.class);
        intent.putExtra("extra_items", urls);
        intent.putExtra("extra_descs", descriptions);
        intent.putExtra("extra_index", position);
        startActivity(intent);
    }

    /**
     * One square thumbnail per image.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled cells are reused as they are; new cells get the square size, and
            // center-crop fills the square whatever the image's aspect ratio.
            if (convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new ImageView(getActivity());
                imageView.setLayoutParams(new AbsListView.LayoutParams(mThumbnailSize, mThumbnailSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            Images.Image image = mImages.get(position);
            String url = ImageLoaderManager.createImageUrl(image.getId(), mThumbnailSize, mThumbnailSize, false);
            // The loader is given the new URL for this view, so a recycled cell shows this
            // position's image, not its old one.
            mImageLoader.displayImage(url, imageView);
            imageView.setContentDescription(image.getTitle());
            return imageView;
        }
    }
}
