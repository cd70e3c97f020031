package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.images.JSTemplateImageLoader;
import de.mirorix.location.LocationUtils;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;

public abstract class TemplateBaseWithImages<T> extends TemplateBase<T> {
	private int mThumbnailSize;
	private int mFaviconSize;
	private int mElevationProfileSize;
	private String mCustomerColor;

	protected TemplateBaseWithImages(Context ctx) {
		super(ctx);
		// Load image sizes from the dimension resources
		mThumbnailSize = ctx.getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mFaviconSize = ctx.getResources().getDimensionPixelSize(
				R.dimen.favicon_size);
		mElevationProfileSize = ctx.getResources().getDimensionPixelSize(
				R.dimen.profile_template_default_width);
		mCustomerColor = String.format("%X",
				ctx.getResources().getColor(R.color.customer_color));
		// Drops the alpha byte from the ARGB color, so 0xFF3366CC formats as "FF3366CC" and leaves
		// "3366CC".
		mCustomerColor = mCustomerColor.substring(2);
	}
	
	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		// Runs after the base class has handled the finished load. It fills the empty image tags,
		// matched by tag id, with the images collected while the HTML was built.
		if (mTemplateImages != null && mTemplateImages.size() > 0) {
			new JSTemplateImageLoader(getContext(), webView, mTemplateImages)
					.load();
		}
	}

	/**
	 * Filled by the add*Image methods while the HTML is generated. The tag ids stored here must
	 * match the id attributes written into the markup.
	 */
	private List<ImageLoaderManager.TemplateImage> mTemplateImages = new ArrayList<ImageLoaderManager.TemplateImage>();

	protected String getCustomerColor() {
		return mCustomerColor;
	}

	/**
	 * Each item's HTML always has its image tags, but a loader entry is queued only for values
	 * that are not null. A missing favicon tag is also hidden.
	 */
	protected String additionalToursToHtml(ArrayList<TourOrPoi> additionalTours) {
		StringBuilder sb = new StringBuilder();
		for (TourOrPoi tourOrPoi : additionalTours) {
			sb.append(tourOrPoiToHtml(tourOrPoi));
			if (tourOrPoi.getImageid() != null) {
				addThumbImage(tourOrPoi.getImageid());
			}
			if (tourOrPoi.getIconName() != null) {
				addCategoryIcon(tourOrPoi);
			}
			if (tourOrPoi.getFavicon() != null) {
				addFavicon(tourOrPoi);
			}
		}
		return sb.toString();
	}

	/**
	 * Create an image with width of thumbnail size. Insert empty html-image
	 * tag. The image is asynchronously loaded and then inserted
	 * 
	 * @param resId
	 * @return The tag id of the image tag which contains the added image
	 */
	protected String addOriginSizeThumbImage(String resId) {
		String tagId = "image".concat(resId);
		return addAutoHeightImage(resId, mThumbnailSize, tagId);
	}

	/**
	 * Create an image with size of thumbnail size. Insert empty html-image tag.
	 * The image is asynchronously loaded and then inserted
	 * 
	 * @param resId
	 * @return The tag id of the image tag which contains the added image
	 */
	protected String addThumbImage(String resId) {
		String tagId = "image".concat(resId);
		return addImage(resId, mThumbnailSize, true, tagId);
	}

	/**
	 * Create an image with width of the elevation profile size. Insert empty
	 * html-image tag. The image is asynchronously loaded and then inserted
	 * 
	 * @param resId
	 * @return The tag id of the image tag which contains the added image
	 */
	protected String addElevationProfileImage(String resId) {
		String tagId = "image".concat(resId);
		return addAutoHeightImage(resId, mElevationProfileSize, tagId);
	}

	/**
	 * Create an image with a width of 500 and scaled height. Insert empty
	 * html-image tag. The image is asynchronously loaded and then inserted
	 * 
	 * @param resId
	 * @return The tag id of the image tag which contains the added image
	 */
	protected String addSourceIcon(String resId) {
		// The separate "imageSource" prefix keeps this tag apart from the thumbnail tag "image" +
		// resId when both use the same resource id.
		String tagId = "imageSource".concat(resId);
		return addAutoHeightImage(resId, 500, tagId);
	}

	/**
	 * Create an image with size of favicon size. Insert empty html-image tag.
	 * The image is asynchronously loaded and then inserted
	 * 
	 * @param tourOrPoi
	 * @return The tag id of the image tag which contains the added image
	 */
	protected String addFavicon(TourOrPoi tourOrPoi) {
		// Keyed by the item id rather than the favicon, so items that share a favicon still get
		// distinct tags.
		String tagId = "imageFavicon".concat(tourOrPoi.getId());
		return addImage(tourOrPoi.getFavicon(), mFaviconSize, false, tagId);
	}

	/**
	 * Create the category icon image. Insert empty html-image tag. The image
	 * is asynchronously loaded and then inserted
	 * 
	 * @param tourOrPoi
	 * @return The tag id of the image tag which contains the added image
	 */
	protected String addCategoryIcon(TourOrPoi tourOrPoi) {
		String tagId = "imageCategory".concat(tourOrPoi.getId());
		mTemplateImages.add(new ImageLoaderManager.TemplateImage(tourOrPoi.getIconName(), tagId));
		return tagId;
	}

	protected static String getHtmlVisibility(boolean visible) {
		return visible ? "visible" : "hidden";
	}

	private String addImage(String resId, int width, boolean keepAspectRatio,
			String tagId) {
		ImageLoaderManager.TemplateImage image = new ImageLoaderManager.TemplateImage(resId, width, keepAspectRatio,
				tagId);
		mTemplateImages.add(image);
		return tagId;
	}

	/**
	 * Create an image with fixed width but scaled height.
	 * 
	 * @param resId
	 *            The resource id of the image
	 * @param width
	 *            The (fixed) width
	 * @param tagId
	 *            The html tag id of the image tag
	 * @return The tag id of the image tag
	 */
	private String addAutoHeightImage(String resId, int width, String tagId) {
		ImageLoaderManager.TemplateImage image = new ImageLoaderManager.TemplateImage(resId, width, 0, false, tagId);
		mTemplateImages.add(image);
		return tagId;
	}

	/**
	 * The ids "image", "imageCategory" and "imageFavicon" followed by an identifier match the tag
	 * ids built in addThumbImage, addCategoryIcon and addFavicon.
	 */
	private static final String TOURORPOI_TEMPLATE_STRING = "<a href=\"%s\"><div class=\"block\"><div style=\"overflow: auto; padding: 5px 0px 0px 0px;\"><img id=\"image%s\" src=\"%s\" class=\"titelbild\" /><div class=\"tourenicons\"><img id=\"imageCategory%s\" style=\"background-color:#%s;\" src=\"\"/><br /><img style=\"visibility: %s;\" src=\"%s\"/><br /><img style=\"visibility: %s;\" id=\"imageFavicon%s\" src=\"\"/><br /></div><h4 style=\"margin-top: 0; margin-bottom: 0;\">%s</h4><div class=\"quickfacts\">%s</div></div></div></a><hr />";

	private static String encodeHtml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	private String tourOrPoiToHtml(TourOrPoi tourOrPoi) {
		// Shortened before encoding, so the 50-character limit counts raw characters, not
		// entities.
		String title = encodeHtml(cutLength(tourOrPoi.getTitle()));
		String teaser = getString(R.string.Entfernung__)
				+ " "
				+ LocationUtils.getReadableDistanceFromCurrentLocation(tourOrPoi);
		String defaultImage;
		if (tourOrPoi.isTour()) {
			// The teaser is not HTML-encoded because it carries <br /> markup.
			teaser = tourOrPoi.createStatisticsSnippet("<br />") + "<br />"
					+ teaser;
			defaultImage = "file:///android_asset/tour_default.png";
		} else {
			defaultImage = "file:///android_asset/poi_default.png";
		}
		String topIcon;
		if (tourOrPoi.isTop()) {
			topIcon = "file:///android_asset/icon_top.png";
		} else {
			topIcon = "";
		}
		final String topVisibility = getHtmlVisibility(tourOrPoi.isTop());
		final String faviconVisibility = getHtmlVisibility(tourOrPoi.getFavicon() != null);

		// The arguments follow the eleven %s placeholders in order. The image id and the item id
		// may be null after encodeHtml, and String.format then writes "null".
		return String.format(TOURORPOI_TEMPLATE_STRING,
				encodeHtml(UriHandler.createTourOrPoiLink(tourOrPoi)),
				encodeHtml(tourOrPoi.getImageid()), defaultImage,
				encodeHtml(tourOrPoi.getId()),
				getCustomerColor(), topVisibility, topIcon, faviconVisibility,
				encodeHtml(tourOrPoi.getId()), title, teaser);
	}

}
