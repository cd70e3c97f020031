package de.mirorix.tools;

import android.content.Context;

import com.google.gson.Gson;

import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.Log;

/**
 * Texts of a content collector read from the asset "collector_texts.json" in the language folder,
 * e.g. {"facebook": {"text": "...", "url": "http://..."}}.
 */
public class CollectorTexts {

	private static final String ASSET_FILE = "collector_texts.json";

	private Facebook facebook;

	/**
	 * Text and link for sharing the collector on Facebook.
	 */
	public static class Facebook {
		private String text;
		private String url;

		public String getText() {
			return text;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * The texts, or null when the asset is missing or unreadable.
	 */
	public static CollectorTexts load(Context context) {
		String url = AssetUtils.getUrl(context, ASSET_FILE);
		if (url == null)
			return null;
		String content = AssetUtils.getContent(context, url);
		if (content == null)
			return null;
		try {
			return new Gson().fromJson(content, CollectorTexts.class);
		} catch (Exception e) {
			Log.e(CollectorTexts.class, "unreadable " + ASSET_FILE + ": " + e);
			return null;
		}
	}

	/**
	 * Null when no Facebook texts are given.
	 */
	public Facebook getFacebook() {
		return facebook;
	}
}
