package de.mirorix.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.application.MyApplication;

/**
 * provides utility methods for dimension calculation, e.g. scaling of
 * background image
 * 
 * 
 */
public class DimensionUtils {

	/**
	 * Without a display, defaults of 480x800 at density 2 are used.
	 */
	public static class DisplaySize {
		private int mWidth = 480;
		private int mHeight = 800;
		private float mDensityMultiplier = 2f;
		/**
		 * This initializer runs before the constructor sets mHeight, so the constructor must
		 * recompute it. With height 800, zero height is 400 and 1000 m is about 66.7 px.
		 */
		private float mHeightPerThousendMeters = getZeroHeight() / 6;

		public DisplaySize() {
			// default values
		}

		public DisplaySize(Display display, DisplayMetrics metrics) {
			mWidth = display.getWidth();
			mHeight = display.getHeight();
			mDensityMultiplier = metrics.density;
			mHeightPerThousendMeters = getZeroHeight() / 6;
		}

		public int getScreenWidth() {
			return mWidth;
		}

		public int getScreenHeight() {
			return mHeight;
		}

		public float getZeroHeight() {
			// This uses integer division before the float conversion, so 801 gives 400.
			return mHeight / 2;
		}

		public int getScaleWidth() {
			return mWidth / 15;
		}

		/**
		 * For example, 1500 m at 66.7 px per 1000 m gives 100 px.
		 */
		public float getAltitudeHeight(long height) {
			return (height * mHeightPerThousendMeters / 1000f);
		}

		public float getScaledTextSize(int nonscaled) {
			return (nonscaled * mDensityMultiplier);
		}
	}

	/**
	 * Returns the relation, how much space WITHOUT content is allowed, e.g 50
	 * percent means, that exactly one half of the page has content
	 * 
	 * @param activity the activity for which the ratio will be calculated
	 * @return the relation
	 */
	public static float getNoContentSpaceRatioWithActionBar(Activity activity) {
		return getNoContentSpaceRatio(activity, getActionBarHeight(activity));
	}

	/**
	 * Returns the relation, how much space WITHOUT content is allowed, e.g 50
	 * percent means, that exactly one half of the page has content
	 * 
	 * @param activity the activity for which the ratio will be calculated
	 * @return the relation
	 */
	public static float getNoContentSpaceRatio(Activity activity) {
		return getNoContentSpaceRatio(activity, 0);
	}

	/**
	 * Returns the value for which the content is smaller as the remaining
	 * screen space
	 * 
	 * @param activity the activity for which the padding will be calculated
	 * @return the padding
	 */
	public static int getPaddingForCorrectScaling(Activity activity) {
		return getPaddingForCorrectScaling(activity, 0);
	}

	/**
	 * Returns the value for which the content is smaller as the remaining
	 * screen space
	 * 
	 * @param activity the activity for which the padding will be calculated
	 * @return the padding
	 */
	public static int getPaddingForCorrectScalingWithActionBar(Activity activity) {
		return getPaddingForCorrectScaling(activity, getActionBarHeight(activity));
	}

	public static float getMarginTop(MenuLayoutType type, float topPadding, float bottomPadding, Activity activity) {
		float top = topPadding;
		if (type == MenuLayoutType.ICONGRID || type == MenuLayoutType.ICONGRIDTRANSPARENT) {
			// One icon row is taken as a third of the screen width plus the item spacing.
			float iconHeight = activity.getResources().getDisplayMetrics().widthPixels / 3f;
			int itemSpacing = activity.getResources().getDimensionPixelSize(R.dimen.iconnavigation_item_spacing);
			iconHeight += itemSpacing;
			float maxIconHeight = 100 * iconHeight / DimensionUtils.getDisplaySize(activity).getScreenHeight();
			// If the row does not fit between the paddings, the top margin shrinks. For example,
			// on 480x800 with spacing 10, the row takes 21.25%. With top 70 and bottom 20, the new
			// top is 58.75.
			if (maxIconHeight > 100 - topPadding - bottomPadding) {
				top = 100 - maxIconHeight - bottomPadding;
			}
		}
		return top;
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// The framework dimen is looked up by name. The result is 0 when it is absent.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static int getActionBarHeight(Context context) {
		int actionBarHeight = 0;

		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}

		return actionBarHeight;
	}

	public static DisplaySize getDisplaySize(Activity activity) {
		return new DisplaySize(activity.getWindowManager().getDefaultDisplay(), activity.getBaseContext()
				.getResources().getDisplayMetrics());
	}

	//
	// === PRIVATE ===========================================================
	//

	private static float getNoContentSpaceRatio(Activity activity, int additionalHeightToSubtract) {
		DisplaySize displaySize = getDisplaySize(activity);
		float topBarSpace = getStatusBarHeight(activity) + additionalHeightToSubtract;
		float visibleScreenHeight = displaySize.getScreenHeight() - topBarSpace;
		// The content is assumed to need a 2:3 height for the screen width. For example, 480x800
		// with 146 px of bars gives (654/574-1)*100, about 13.9. The result is clamped at 0.
		float neededScreenHeight = displaySize.getScreenWidth() * 1.5f - topBarSpace;
		float noContentSpaceRatio = (visibleScreenHeight / neededScreenHeight - 1) * 100;

		return Math.max(0, noContentSpaceRatio);
	}

	private static int getPaddingForCorrectScaling(Activity activity, int additionalHeightToSubtract) {
		final BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the image bounds are decoded, to get outWidth and outHeight without loading pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(MyApplication.getAppResources(), R.drawable.mainbackground, o);

		DisplaySize displaySize = getDisplaySize(activity);
		int visibleScreenHeight = displaySize.getScreenHeight() - getStatusBarHeight(activity)
				- additionalHeightToSubtract;
		// For example, a 720x1280 image on a 480-wide screen needs 853 px. With 750 px visible,
		// the padding is 102.
		int neededScreenHeight = displaySize.getScreenWidth() * o.outHeight / o.outWidth;
		int padding = Math.max(0, neededScreenHeight - 1 - visibleScreenHeight);

		return padding;
	}

	/**
	 * Convert DIP (device independent pixel) to device's real PX
	 * 
	 * @param dp Integer value you want to convert.
	 * @param context Context that is used to retrieve display metrics.
	 * @return Pixel value
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// This uses density, the scale relative to a 160 dpi base. At density 2, 10 dp becomes 20
		// px.
		int px = Math.round(dp * displayMetrics.density);
		return px;
	}

	/**
	 * Convert device real pixels (px) to DIP.
	 * 
	 * @param px Integer value you want to convert.
	 * @param context Context that is used to retrieve display metrics.
	 * @return DIP value
	 */
	public static int pxToDp(Context context, int px) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int dp = Math.round(px / displayMetrics.density);
		return dp;
	}

	public static void setImageBounds(Context context, Drawable image, int size) {
		if (image != null) {
			int ivwidth = DimensionUtils.dpToPx(context, size);
			float intrinsicAspectRatio = (float) image.getIntrinsicHeight() / image.getIntrinsicWidth();
			int ivheight = (int) (ivwidth * intrinsicAspectRatio);
			image.setBounds(0, 0, ivwidth, ivheight);
		}
	}
}
