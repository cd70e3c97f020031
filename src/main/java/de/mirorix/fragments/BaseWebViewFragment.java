package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import de.mirorix.utils.BaseWebViewClient;

/**
 * Fragment for WebViews that utilize custom subclasses of {@link BaseWebViewClient}. The fragment registers itself via
 * {@link BaseWebViewClient#setUrlRequestListener(de.mirorix.utils.BaseWebViewClient.IUrlRequestListener)} as the client's url request listener.
 */
public abstract class BaseWebViewFragment<T extends BaseWebViewClient> extends Fragment implements BaseWebViewClient.IUrlRequestListener {

	private WebView			mWebView;
	private T				mWebViewClient;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A FrameLayout wraps the WebView built in code, so no layout resource is needed.
		FrameLayout rootLayout = new FrameLayout(getActivity());

		// Destroy old WebView, if existent.
		if (mWebView != null) {
			// onCreateView can run again after the view was destroyed while the fragment lives on.
			// The previous WebView is destroyed so only one exists.
			mWebView.destroy();
		}

		// Create new WebView
		mWebViewClient = createWebViewClient(getActivity());
		// A fresh client is made for every view, and this fragment becomes its url request
		// listener before any page can load.
		mWebViewClient.setUrlRequestListener(this);
		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(mWebViewClient);
		// JavaScript is enabled for every subclass's pages.
		mWebView.getSettings().setJavaScriptEnabled(true);
		rootLayout.addView(mWebView);

		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause assume onCreateView already ran. mWebView is null before that and
		// after onDestroy.
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		// The WebView pauses before the fragment's own pause, mirroring onResume where it resumes
		// after.
		mWebView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Destroy the web view.
		if (mWebView != null) {
			mWebView.destroy();
			// Nulled so getWebView returns null after destruction and a later onCreateView does
			// not destroy it twice.
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * Get the created instance of a {@link BaseWebViewClient} subclass.
	 *
	 * @return Instance of {@link BaseWebViewClient} subclass, or null if {@link #onCreateView(LayoutInflater, ViewGroup, android.os.Bundle)} was not
	 * called.
	 */
	protected T getWebViewClient() {
		return mWebViewClient;
	}

	/**
	 * Get the created instance of {@link WebView}
	 *
	 * @return Instance of WebView, or null if {@link #onCreateView(LayoutInflater, ViewGroup, android.os.Bundle)} was not called.
	 */
	protected WebView getWebView() {
		return mWebView;
	}

	/**
	 * Called from {@link #onCreateView(LayoutInflater, ViewGroup, android.os.Bundle)} to instantiate the specified {@link BaseWebViewClient}
	 * subclass.
	 *
	 * @return Instance of an {@link BaseWebViewClient} subclass.
	 */
	protected abstract T createWebViewClient(FragmentActivity activity);
}
