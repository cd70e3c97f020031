/*
 * Shows the general terms from an HTML asset in a WebView and reports acceptance to the host
 * activity when the WebView is clicked.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.AssetLoaderTask;

public class GeneralTermsFragment extends Fragment {
	
	private IGeneralTermsAcceptedListener mListener;
	
	public interface IGeneralTermsAcceptedListener {
		public void onGeneralTermsAccepted();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement IGeneralTermsAcceptedListener; otherwise the
			// rethrown exception names the activity.
			mListener = (IGeneralTermsAcceptedListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement IGeneralTermsAcceptedListener");
		}
	}
	
	@Override
	public void onDetach() {
		// Drops the reference to the activity once the fragment is detached.
		mListener = null;
		super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_general_terms, container, false);

		WebView generalTerms = (WebView)v.findViewById(R.id.general_terms_webview);
		
		//HTML Datei aus den Assets laden
		AssetLoaderTask assetLoader = new AssetLoaderTask(getActivity());
		// AssetLoaderTask loads the asset file into the WebView.
		assetLoader.load("oa_agb.html", generalTerms);
		
		generalTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click anywhere on the WebView counts as acceptance.
				mListener.onGeneralTermsAccepted();
			}
		});
		
		return v;
	}
}
