/*
 * One page of a full-screen image pager: loads an image from a URL through the shared ImageLoader
 * and shows an optional caption. newInstance stores URL, caption and page position in the
 * arguments, which onCreate reads back. onActivityCreated registers with the GalleryPager host for
 * scroll-state events, builds the fade animations and starts the image load. While its own page is
 * dragged the caption fades out and when scrolling settles it fades back in; events for other
 * positions hide it. The listener is removed in onDestroyView and the load is cancelled in
 * onDestroy.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.activities.GalleryPager;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoaderManager;

public class GalleryFullscreenFragment extends Fragment implements GalleryPager.OnGalleryPageChangeListener{
	
	private static final String BUNDLE_IMAGEURL_KEY = "imageurl-key";
	private static final String BUNDLE_IMAGEDESC_KEY = "imagedesc-key";
	private static final String BUNDLE_POSITION_IN_PAGER_KEY = "positioninpager-key";
	
	private ImageView mImageView;
	private String mImageUrl;
	private String mImageDescription;
	private ImageLoader mImageLoader;
	private TextView mTextViewDescription;
	private Animation mAnimationFadeIn;
	private Animation mAnimationFadeOut;
	private int mPositionInPager;
	
	
	/**
	 * Values go into the arguments bundle rather than fields, so they are still there when the
	 * system recreates the fragment.
	 */
	public static GalleryFullscreenFragment newInstance(String imageUrl, String description, int positionInPager){
		GalleryFullscreenFragment f = new GalleryFullscreenFragment();
		
		Bundle args = new Bundle();
		args.putString(BUNDLE_IMAGEURL_KEY, imageUrl);
		args.putString(BUNDLE_IMAGEDESC_KEY, description);
		args.putInt(BUNDLE_POSITION_IN_PAGER_KEY, positionInPager);
		
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null) {
			mImageUrl = getArguments().getString(BUNDLE_IMAGEURL_KEY);
			mImageDescription = getArguments().getString(BUNDLE_IMAGEDESC_KEY);
			// -1 when the key is missing, so the position check in onGalleryPageScrollStateChanged
			// then matches no page and the caption is hidden on every event.
			mPositionInPager = getArguments().getInt(BUNDLE_POSITION_IN_PAGER_KEY, -1);
		}
		
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery_fullscreen_fragment, container, false);
		
		mImageView = (ImageView) v.findViewById(R.id.galleryImageViewFull);
		
		mTextViewDescription = (TextView) v.findViewById(R.id.galleryTextViewDescription);
		
		// Without a description the caption keeps the visibility set by the layout.
		if(mImageDescription != null){
			mTextViewDescription.setVisibility(View.VISIBLE);
			mTextViewDescription.setText(mImageDescription);
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Listener in der Activity registrieren
		((GalleryPager)getActivity()).addGalleryOnPageChangeListener(this);
		
		mAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
		mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The fade-out below ends by setting GONE, so the fade-in has to make the caption
				// visible again before it can be seen.
				mTextViewDescription.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		mAnimationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mTextViewDescription.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Leaves the caption hidden after fading out until the next fade-in starts.
				mTextViewDescription.setVisibility(View.GONE);
			}
		});
		
		// Started here, after onCreateView has set mImageView.
		mImageLoader.displayImage(mImageUrl, mImageView);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Registered again in onActivityCreated when the pager makes the page's view anew.
		((GalleryPager) getActivity()).removeGalleryOnPageChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mImageView is null when no view was ever created.
		if(mImageView != null) {
			mImageLoader.cancelDisplayTask(mImageView);
			// Drops the drawable so the view no longer holds the loaded image.
			mImageView.setImageDrawable(null);
		}
	}

	@Override
	public void onGalleryPageScrollStateChanged(int itemPosition, int state) {
		// Page 3 receiving position 3 with IDLE fades its caption in; receiving position 4 hides
		// it at once. clearAnimation stops a running fade so the new one starts from its
		// beginning.
		if(itemPosition == mPositionInPager && mImageDescription != null){
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				mTextViewDescription.clearAnimation();
				mTextViewDescription.startAnimation(mAnimationFadeIn);
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				mTextViewDescription.clearAnimation();
				mTextViewDescription.startAnimation(mAnimationFadeOut);
				break;
			default:
				break;
			}
		}
		else{
			mTextViewDescription.setVisibility(View.GONE);
		}
	}
}
