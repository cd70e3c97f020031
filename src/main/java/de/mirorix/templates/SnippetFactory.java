/*
 * Builds HTML fragments for the detail templates: an inline image of the protected-area mark and a
 * block of headed sections with an area's prohibitions, rules and hints. The image is drawn once
 * into a bitmap, encoded as a base64 PNG data URI and cached for every later call. The sections
 * are built per call, and any section whose text is empty is left out.
 */
package de.mirorix.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.RegionDescription;

import java.io.ByteArrayOutputStream;

/**
 * HTML snippets for the detail templates: the protected-area icon and a protected area's
 * prohibitions, rules and hints.
 */
public class SnippetFactory {

	/**
	 * The bitmap is 32 px square while the img tag shows it at 16 px, so the image has twice the
	 * shown pixel size.
	 */
	private static final int ICON_SIZE = 32;
	/**
	 * Null until the first call to getProtectedAreaImageString and then reused.
	 */
	private static String sProtectedAreaImage;

	/**
	 * An inline &lt;img&gt; of the protected-area mark (a green disc with a white "S").
	 */
	public static synchronized String getProtectedAreaImageString() {
		// The method is synchronized, so only one thread draws the icon and every later call
		// returns the same string.
		if (sProtectedAreaImage == null) {
			sProtectedAreaImage = "<img class=\"protectedAreaIcon\" alt=\"Schutzgebiet\" style=\"width: 16px; height: 16px; vertical-align: middle;\" src=\"data:image/png;base64,"
					+ createProtectedAreaIcon() + "\" />";
		}
		return sProtectedAreaImage;
	}

	/**
	 * The area's prohibitions, rules and hints, each under its heading; empty text when there are
	 * none.
	 */
	public static String getProtectedAreaRestrictionsAndRulesSnippet(Context context, RegionDescription protectedArea) {
		StringBuilder sb = new StringBuilder();
		// The sections always come in this order; if all three texts are empty the result is "".
		appendSection(sb, context.getString(R.string.Verbote), protectedArea.getRestrictions());
		appendSection(sb, context.getString(R.string.Regeln), protectedArea.getRules());
		appendSection(sb, context.getString(R.string.Hinweise), protectedArea.getHints());
		return sb.toString();
	}

	private static void appendSection(StringBuilder sb, String heading, String html) {
		// Null, empty or whitespace-only text adds nothing, not even the heading.
		if (html == null || html.trim().length() == 0)
			return;
		// The heading is plain resource text and is escaped, while the body is appended as it is
		// because it already holds HTML.
		sb.append("<h3>").append(android.text.TextUtils.htmlEncode(heading)).append("</h3>");
		sb.append("<p>").append(html).append("</p>");
	}

	private static String createProtectedAreaIcon() {
		Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
		disc.setColor(Color.rgb(46, 125, 50));
		// Centre at 16,16 with radius 15 leaves one pixel free, so the anti-aliased edge is not
		// cut off at the bitmap border.
		canvas.drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f - 1, disc);

		Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
		letter.setColor(Color.WHITE);
		letter.setTextAlign(Paint.Align.CENTER);
		letter.setFakeBoldText(true);
		letter.setTextSize(ICON_SIZE * 0.6f);
		// Centres the letter vertically. Ascent is negative and descent positive, so with an
		// ascent of -14 and a descent of 4 the baseline is 16 - (-10)/2 = 21.
		canvas.drawText("S", ICON_SIZE / 2f, ICON_SIZE / 2f - (letter.ascent() + letter.descent()) / 2f, letter);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The pixels are already PNG bytes in out, so the bitmap's memory can be freed before
		// encoding.
		bitmap.recycle();
		// NO_WRAP keeps the base64 text on one line, so the data URI has no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
