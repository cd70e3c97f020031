/*
 * Wraps a PhotoSelectionFragment with a confirm button. On first creation it adds the child under
 * a fixed tag, passing on the images list from its own arguments and asking for titles. On click
 * it looks the child up by that tag and hands its selected images to the host activity, which must
 * implement IPhotoSelectionListener.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.ImageWithTitle;

import java.util.ArrayList;

public class PhotoSelectionConfirmFragment extends Fragment {

	public interface IPhotoSelectionListener {
		public void onPhotosSelected(ArrayList<ImageWithTitle> selectedImages);
	}
	/**
	 * The same tag is used to add the child and to find it again on click.
	 */
	private static final String PHOTO_FRAGMENT_TAG = "PhotoFragment";
	private IPhotoSelectionListener mListener;
	private Button mConfirmButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_selection_confirm_fragment,
				container, false);
		mConfirmButton = (Button) view
				.findViewById(R.id.photo_selection_confirm_button);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After onDetach the listener is null, so clicks are ignored.
				if (mListener != null) {
					PhotoSelectionFragment photos = (PhotoSelectionFragment) getFragmentManager()
							.findFragmentByTag(PHOTO_FRAGMENT_TAG);
					mListener.onPhotosSelected(photos.getSelectedImages());
				}
			}
		});
		// The fragment manager restores the child after recreation, so it is added only on the
		// first creation to avoid a duplicate.
		if (savedInstanceState == null) {
			PhotoSelectionFragment photoSelection = new PhotoSelectionFragment();
			// Without arguments the child gets no arguments at all, so titles are not requested
			// either.
			if (getArguments() != null) {
				Bundle args = new Bundle();
				args.putParcelableArrayList("imageslist", getArguments()
						.getParcelableArrayList("imageslist"));
				args.putBoolean("imagesneedtitle", true);
				photoSelection.setArguments(args);
			}
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.photo_selection_fragment_container,
							photoSelection, PHOTO_FRAGMENT_TAG).commit();
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message that names the activity.
			this.mListener = (IPhotoSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IPhotoSelectionListener");
		}
	}

	@Override
	public void onDetach() {
		this.mListener = null;
		super.onDetach();
	}

}
