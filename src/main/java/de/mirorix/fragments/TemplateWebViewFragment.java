package de.mirorix.fragments;

import android.support.v4.app.FragmentActivity;

import de.mirorix.navigation.UriHandler;
import de.mirorix.templates.TemplateBase;
import de.mirorix.utils.Log;
import de.mirorix.utils.TemplateWebViewClient;

/**
 * A base class for all fragments that should show HTML content in a webview by
 * building it from templates instead of just loading a server page. Subclasses
 * are forced to provide a {@link TemplateBase}, which are responsible for
 * correctly integrating the data.
 * 
 * @param <T>
 *            the content class for this fragment
 */
public abstract class TemplateWebViewFragment<T> extends BaseWebViewFragment<TemplateWebViewClient> {

	/**
	 * Created once from the first non-null data and reused for all later data.
	 */
	private TemplateBase<T> mTemplate;

	/**
	 * Loads the template.
	 */
	public void onDataLoadedAsync(final T data) {
		// Null data is ignored.
		if (data != null) {
			if (mTemplate == null) {
				mTemplate = createTemplate(data);
			}

			// createTemplate may return null. Then nothing is populated, and creation is retried
			// on the next call.
			if (mTemplate != null) {
				updateData(data);
				mTemplate.populateTemplate(data);
				Log.i(getClass(), "Preloaded webview content");
			}
		}
	}

	/**
	 * Actually fills the webview with the template content.
	 */
	public void onDataLoaded(final T data) {
		if (data != null) {
			// This runs the preload step itself, so updateData is called twice per onDataLoaded
			// call.
			onDataLoadedAsync(data);

			if (mTemplate != null) {
				updateData(data);
				getWebViewClient().addPageLoadingListener(mTemplate);
				mTemplate.populateWebView(data, getWebView());
			}
		}
	}

	/**
	 * Hands a requested URL to the {@link UriHandler}.
	 */
	@Override
	public void onUrlRequested(final String link) {
		UriHandler.handleUrl(getActivity(), link);
	}

	/**
	 * Creates the template.
	 */
	protected abstract TemplateBase<T> createTemplate(T loadedObject);

	/**
	 * Updates required data after the template has been loaded.
	 */
	protected void updateData(final T data) {
	}

	protected boolean hasContent() {
		// True once the web view has loaded any URL.
		return getWebView().getUrl() != null;
	}

	@Override
	protected TemplateWebViewClient createWebViewClient(final FragmentActivity context) {
		return new TemplateWebViewClient(context);
	}
}
