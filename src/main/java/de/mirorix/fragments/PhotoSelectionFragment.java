/*
 * Lets the user collect photos from the camera or a gallery app into a grid, optionally asking for
 * a title for each one, and hands the collected list back through getSelectedImages. A camera or
 * gallery result becomes mCurrentImage. setImageTitle either adds it at once or shows a title
 * dialog that adds it once a title is entered, and addCurrentImage appends it to both mImages and
 * the adapter's drawable list. Those two lists are kept index-aligned, so a grid position, a
 * remove tag and a pager index all refer to the same image. The list and the title flag come from
 * the arguments on first creation and from the saved state afterwards, and a pending image
 * survives recreation so its dialog can be shown again.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import de.mirorix.activities.GalleryPager;
import de.mirorix.adapters.ImageAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.images.ImageIntentFactory;
import de.mirorix.images.ImageUtils;
import de.mirorix.views.ListButton;
import de.mirorix.views.TitleInputDialog;

import java.util.ArrayList;
import java.util.Iterator;

public class PhotoSelectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the two picture sources apart.
     */
    private static final int GALLERY = 1;

    private static final int CAMERA = 2;

    /**
     * Argument and saved-state key for the flag that makes each new image go through the title
     * dialog before it is added.
     */
    public static final String IMAGES_NEED_TITLE_KEY = "imagesneedtitle";

    private static final String CURRENT_IMAGE_KEY = "currentimage";

    private ImageAdapter mAdapter;

    private ListButton mOpenGalleryButton;

    private ListButton mTakePictureButton;

    private GridView mPictureView;

    /**
     * Drawables shown by the grid, one per entry of mImages at the same index.
     */
    private ArrayList<BitmapDrawable> mElements;

    /**
     * Images collected so far; this is the list returned by getSelectedImages and written to the
     * saved state.
     */
    private ArrayList<ImageWithTitle> mImages;

    /**
     * Image just returned by the camera or gallery and not yet added; null when nothing is
     * pending.
     */
    private ImageWithTitle mCurrentImage;

    private TitleInputDialog mTitleInput;

    private boolean mImagesNeedTitle;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // this forces the keyboard to be always closed since this fragment is
        // shown (otherwise other views retain focus)

        final View view = inflater.inflate(R.layout.photo_selection_fragment, container, false);
        view.findViewById(R.id.photo_selection_focus_layout).requestFocus();
        mTakePictureButton = (ListButton) view.findViewById(R.id.photo_selection_take_picture_button);
        mTakePictureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Intent intent = ImageIntentFactory.createCameraIntent(getActivity());
                startActivityForResult(intent, CAMERA);
            }
        });
        mOpenGalleryButton = (ListButton) view.findViewById(R.id.photo_selection_open_gallery_button);
        mOpenGalleryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Intent intent = ImageIntentFactory.createGalleryChooserIntent();
                startActivityForResult(intent, GALLERY);
            }
        });
        mPictureView = (GridView) view.findViewById(R.id.photo_selection_pictureview);

        // The lists start empty here; the arguments may replace mImages, and onActivityCreated
        // later fills the grid from mImages.
        mElements = new ArrayList<BitmapDrawable>();
        mImages = new ArrayList<ImageWithTitle>();
        mCurrentImage = null;
        mAdapter = new ImageAdapter(getActivity(), this, mElements);
        mPictureView.setAdapter(mAdapter);
        mPictureView.setOnItemClickListener(this);

        if (getArguments() != null)
        {
            // The arguments use the same key as the saved state, so a caller can pass in images
            // picked earlier.
            mImages = getArguments().getParcelableArrayList("imageslist");
            mImagesNeedTitle = getArguments().getBoolean(IMAGES_NEED_TITLE_KEY);
        }

        return view;
    }

    @Override
    public void onPause()
    {
        // If a title dialog exists, the text typed so far is stored on the pending image;
        // onSaveInstanceState then saves it, and setImageTitle offers it again as the prefilled
        // text after recreation.
        if (mTitleInput != null)
        {
            if (mCurrentImage != null)
            {
                mCurrentImage.setTitle(mTitleInput.getEnteredTitle());
            }
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        outState.putParcelable(CURRENT_IMAGE_KEY, mCurrentImage);
        outState.putParcelableArrayList("imageslist", mImages);
        outState.putBoolean(IMAGES_NEED_TITLE_KEY, mImagesNeedTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Saved state replaces what onCreateView read from the arguments, since it holds the list
        // as the user has edited it.
        if (savedInstanceState != null)
        {
            mCurrentImage = savedInstanceState.getParcelable(CURRENT_IMAGE_KEY);
            mImages = savedInstanceState.getParcelableArrayList("imageslist");
            mImagesNeedTitle = savedInstanceState.getBoolean(IMAGES_NEED_TITLE_KEY);
        }

        // if no arguments were passed on for images, e.g. when the fragment is
        // created for the first time - create list for image uris here
        if (mImages == null)
        {
            mImages = new ArrayList<ImageWithTitle>();
        }
        // Rebuilds the grid from mImages, then resumes a pending image: a restored mCurrentImage
        // is added or gets its title dialog again, and with none nothing happens.
        loadPhotosFromUris();
        setImageTitle();
        // this forces the keyboard to be always closed since this fragment is
        // shown (otherwise other views retain focus)
        getView().findViewById(R.id.photo_selection_focus_layout).requestFocus();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == CAMERA)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                final String picturePath = data.getStringExtra("uri");
                final BitmapDrawable image = ImageUtils.getPicture(picturePath);
                if (image != null)
                {
                    mCurrentImage = new ImageWithTitle("file://" + picturePath, image);
                    setImageTitle();
                }
            }

        }
        else if (requestCode == GALLERY)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // receive image from gallery app with this filepath
                final Uri imageUri = data.getData();
                if (imageUri != null)
                {
                    // get image path to fetch its orientation afterwards
                    final String picturePath = ImageUtils.getPicturePathFromGalleryUri(imageUri);
                    final BitmapDrawable image = ImageUtils.getOrientatedPicture(imageUri, picturePath);
                    mCurrentImage = new ImageWithTitle("file://" + picturePath, image);
                    setImageTitle();
                }
            }
        }
    }

    public ArrayList<ImageWithTitle> getSelectedImages()
    {
        return mImages;
    }

    // onclick for the x on the images
    @Override
    public void onClick(final View v)
    {
        // Only views tagged with an Integer count; the tag is the index into both lists, so tag 2
        // removes the third drawable and the third image together.
        if (v.getTag() != null && v.getTag() instanceof Integer)
        {
            final int pos = (Integer) v.getTag();
            removePicture(pos);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The pager gets every image path in list order plus the tapped position; because the grid
        // and mImages share indexes, that position selects the tapped image.
        Intent i = new Intent(getActivity(), GalleryPager.class);
        String[] forPager = new String[mImages.size()];
        for (int j = 0; j < mImages.size(); j++)
        {
            forPager[j] = mImages.get(j).getPath();
        }
        i.putExtra("extra_items", forPager);
        i.putExtra("extra_index", position);
        startActivity(i);
    }

    /**
     * Copies each image's drawable into the grid list and removes images without a drawable from
     * mImages, so both lists keep the same length and order. With three images where the second
     * has no drawable, the grid shows two and mImages keeps two.
     */
    private void loadPhotosFromUris()
    {
        final Iterator<ImageWithTitle> it = mImages.iterator();
        while (it.hasNext())
        {
            final BitmapDrawable picture = it.next().getDrawable();
            if (picture != null)
            {
                mElements.add(picture);
            }
            else
            {
                it.remove();
            }
        }
        mAdapter.setElements(mElements);
        mAdapter.notifyDataSetChanged();
    }

    private void addCurrentImage()
    {
        // An image without a drawable is dropped rather than added, and mCurrentImage is cleared
        // in both cases so the same image is never added twice.
        final BitmapDrawable picture = mCurrentImage.getDrawable();
        if (picture != null)
        {
            mElements.add(picture);
            mAdapter.setElements(mElements);
            mAdapter.notifyDataSetChanged();

            // and also add to the elements from which the intent is populated
            mImages.add(mCurrentImage);
        }
        mCurrentImage = null;
    }

    private void removePicture(final int pos)
    {
        // Both lists lose the same index to stay aligned.
        mElements.remove(pos);
        mImages.remove(pos);
        mAdapter.setElements(mElements);
        mAdapter.notifyDataSetChanged();
        mPictureView.invalidate();
    }

    /**
     * Finishes handling a pending image: without titles it is added at once; with titles a dialog
     * that cannot be cancelled is shown, prefilled with the image's current title and the cursor
     * at its end, and the image is only added once a title is entered. Does nothing when no image
     * is pending.
     */
    private void setImageTitle()
    {
        if (mCurrentImage != null)
        {
            if (!mImagesNeedTitle)
            {
                addCurrentImage();
            }
            else
            {
                mTitleInput = TitleInputDialog.create(getActivity(), new TitleInputDialog.ITitleInputListener()
                {
                    @Override
                    public void onTitleEntered(final String title)
                    {
                        // The title is set before adding so the stored image carries it.
                        mCurrentImage.setTitle(title);
                        addCurrentImage();
                    }
                }).setCaption(R.string.Bild_Titel).setCancelable(false).setEditText(mCurrentImage.getTitle()).setEditSelection(mCurrentImage.getTitle().length());

                mTitleInput.show();
            }
        }
    }
}
