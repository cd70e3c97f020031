/*
 * Builds the app's internal link strings and dispatches a tapped link to the matching screen or
 * action. The create methods format schemes such as showobject, fullscreen, sendfeedback and the
 * geogame answer links, passing titles through encrypt so that handleUrl can decrypt them when it
 * fills the header extra. handleUrl tests the url against a fixed sequence of prefixes, parses the
 * remainder by hand or with Uri, and then starts an activity, shows a dialog or calls a geogame or
 * community helper. The first matching prefix wins. Any exception from parsing or launching ends
 * in a toast.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.FragmentDisplayActivity;
import de.mirorix.activities.ObjectDetailsPagerActivity;
import de.mirorix.activities.RegionDetailsActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.community.CommentActivity;
import de.mirorix.community.CommunityAccess;
import de.mirorix.community.ConditionActivity;
import de.mirorix.fragments.AvalancheWarningFragment;
import de.mirorix.images.IImageHolder;
import de.mirorix.images.ImageIntentFactory;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.Offer;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.share.SharingController;
import de.mirorix.tools.GeoGamingAccess;
import de.mirorix.tools.GeoGamingActivity;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.utils.CryptoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class UriHandler {
	/**
	 * This extra is set to true on generic view intents whose url starts with the configured API
	 * key.
	 */
	public static final String	KEY_MIRORIX_INTENT_FILTER			= "mirorixIntentFilter";
	public static final String	KEY_LAUNCHED_FROM_NOTIFICATION_INTENT	= "launchedFromNotification";

	/**
	 * @param id
	 *            id of image to open in Elevation Profile View
	 * @param title
	 *            The title will be encrypted in the link.
	 * @return the created link
	 */
	public static String createElevationProfileLink(final String id, final String title) {
		return String.format(Locale.GERMAN, "fullscreen://%s/%s", id, encrypt(title));

	}

	public static String createTourOrPoiLink(final TourOrPoi object) {
		return String.format(Locale.GERMAN, "showobject://%s/%s/%s", object.getType(), object.getId(), encrypt(object.getTitle()));
	}

	public static String createOffererLink(final Offer offer) {
		// The %d conversion requires an integral offerer id; with any other type, String.format
		// throws.
		return String.format(Locale.GERMAN, "showobject://poi/%d/%s", offer.getOffererId(), encrypt(offer.getOffererName()));
	}

	public static String createRegionLink(final RegionDescription region) {
		return createRegionLink(region.getId(), region.getTitle());
	}

	public static String createRegionLink(final String id, final String title) {
		return String.format(Locale.GERMAN, "showobject://region/%s/%s", id, encrypt(title));
	}

	public static String createTourOrPoiFeedbackLink(final TourOrPoi object) {
		return String.format(Locale.GERMAN, "sendfeedback://%s", encrypt(object.getTitle()));
	}

	public static String createGeoGameLink(final DetailedTourOrPoi object) {
		return String.format(Locale.GERMAN, "startgeogame://%s", object.getGeoGameId());
	}

	public static String createGeoGameAnswerLink(final DetailedTourOrPoi object, final GeoGame.Station station, final GeoGame.Choice choice) {
		GeoGame game = object.getGeoGame();
		// A station that has no next station is the last one, and this flag travels in the
		// laststation query parameter.
		boolean isLastStation = game.getNextStationId(object.getId()) == null;
		String correctAnswer = object.getGeoGame().getSolution(object.getId());
		final String result;
		// There are three outcomes: no choices gives a noanswer link, a correct choice gives a
		// correctanswer link carrying the choice and the solution, and a wrong choice gives a bare
		// wronganswer link. The values are passed through Uri.encode so that spaces or ampersands
		// survive as query values; for example, the solution a&b becomes a%26b.
		if (!station.hasChoices()) {
			result = String.format(Locale.GERMAN, "geogamenoanswer://%s?laststation=%s&solution=%s",
					object.getGeoGameId(), isLastStation ? "true" : "false", Uri.encode(correctAnswer));
		} else if (choice.isAnswer()) {
			result = String.format(Locale.GERMAN, "geogamecorrectanswer://%s?laststation=%s&choice=%s&solution=%s",
					object.getGeoGameId(), isLastStation ? "true" : "false", Uri.encode(choice.getChoice()), Uri.encode(correctAnswer));
		} else {
			result = String.format(Locale.GERMAN, "geogamewronganswer://%s", object.getGeoGameId());
		}
		return result;
	}

	public static void handleUrl(final Activity activity, final String url) {
		// Everything below runs inside one try block. A malformed url, or an activity that cannot
		// be launched, lands in the catch and shows the toast instead of propagating the
		// exception.
		try {
			if (url.startsWith("addcomment://")) {
				String values = url.replace("addcomment://", "");
				String categoryId = values.substring(0, values.indexOf("/"));
				String relatedObjectId = values.substring(values.indexOf("/") + 1, values.length());

				Intent comment = new Intent(activity, CommentActivity.class);
				comment.putExtra("CATEGORY", categoryId);
				comment.putExtra("RELATED_OBJECT", relatedObjectId);
				activity.startActivityForResult(comment, AppProperties.NEW_COMMENT_REQUEST);
			} else if (url.startsWith("showsharingoptions://")) {
				SharingController s = new SharingController(activity);
				s.share(url.replace("showsharingoptions://", ""));
			} else if (url.startsWith("deleteobject://")) {
				CommunityAccess.deleteConditionWithDialog(url.replace("deleteobject://", ""), activity);
			} else if (url.startsWith("addcondition://")) {
				Intent intent = new Intent(activity, ConditionActivity.class);
				intent.putExtra("RELATED_OBJECT", url.replace("addcondition://", ""));
				activity.startActivityForResult(intent, AppProperties.NEW_CONDITION_REQUEST);
			} else if (url.startsWith("sendfeedback://")) {
				Intent intent = new Intent(activity, ShortcomingsDetectiveActivity.class);
				intent.putExtra("headerText", AppProperties.getShortcomingsDetectiveTitle());
				intent.putExtra("relatedObjectTitle", decrypt(url.replace("sendfeedback://", "")));
				activity.startActivity(intent);
			} else if (url.startsWith("showobject://")) {
				String values = url.replace("showobject://", "");
				String objectType = values.substring(0, values.indexOf("/"));
				values = values.substring(objectType.length()).substring(1);
				int index = values.indexOf("/");
				String id = index > -1 ? values.substring(0, index) : values;

				String title = null;

				if (index > -1) {
					values = values.substring(index);
					title = values.substring(1);
				}

				// Regions open their own screen without expecting a result; every other type opens
				// the details tabs and waits for a result under SHOW_DETAILS_REQUEST.
				if (objectType != null && objectType.equals("region")) {
					Intent i = new Intent(activity, RegionDetailsActivity.class);
					putTitle(i, title);
					i.putExtra("objectId", id);
					activity.startActivity(i);
				} else {
					Intent i = new Intent(activity, DetailsTabActivity.class);
					putTitle(i, title);
					i.putExtra("objectId", id);
					i.putExtra("objectType", objectType);
					activity.startActivityForResult(i, AppProperties.SHOW_DETAILS_REQUEST);
				}
			} else if (url.startsWith("oageneric://") && NavigationItemsHelper.canHandleUri(url)) {
				activity.startActivity(NavigationItemsHelper.getIntentFromUri(activity, url, null));
			} else if (url.startsWith("weather://fullscreen")) {
				String objectId = url.replace("weather://fullscreen/", "");
				Intent intent = new Intent(activity, ObjectDetailsPagerActivity.class);
				intent.putExtra("TYPE", ObjectDetailsPagerActivity.Type.WEATHER);
				intent.putExtra("OBJECT_ID", objectId);
				activity.startActivity(intent);
			} else if (url.startsWith("avalanchewarning://fullscreen")) {
				String ids = url.replace("avalanchewarning://fullscreen/", "");
				Intent intent = new Intent(activity, FragmentDisplayActivity.class);
				intent.putExtra("fragment_class", AvalancheWarningFragment.class.getName());
				intent.putExtra("actionbar_title", activity.getString(R.string.Lawinenlagebericht));
				intent.putExtra("key_avalanche_regions", ids.split(","));
				activity.startActivity(intent);
			} else if (url.startsWith("openbookingurl://")) {
				// The variable is final so the OK listener can capture it. The dialog cannot be
				// cancelled, so the user must pick either cancel or OK, and only OK opens the web
				// view.
				final String bookingUrl = url.replace("openbookingurl://", "");
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false)
						.setMessage(R.string.Direkt_beim_Anbieter_buchen)
						.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();

							}
						})
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								Intent intent = new Intent(activity, WebViewActivity.class);
								intent.putExtra("url", bookingUrl);
								activity.startActivity(intent);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (url.startsWith("commentgallery://")) {

					String values = url.replace("commentgallery://", "");
					String commentIndex = values.substring(0, values.indexOf("/"));
					String imageIndex = values.substring(values.indexOf("/") + 1, values.length());
					// The activity must implement IImageHolder, otherwise the cast throws and the
					// toast is shown. A non-null gallery intent ends handling here.
					Intent intent = ImageIntentFactory.createGalleryIntent(
							activity, (IImageHolder) activity,
							Integer.parseInt(commentIndex), Integer.parseInt(imageIndex));
					if (intent != null) {
						activity.startActivity(intent);
						return;
					}
				}
				// without a gallery intent the url is handled by the following cases
				if (url.startsWith("continue://geogames")) {
					activity.startActivity(new Intent(activity, GeoGamingActivity.class));
				} else if (url.startsWith("startgeogame://")) {
					// The game id is the uri host, matching the startgeogame link built by
					// createGeoGameLink.
					String gameId = Uri.parse(url).getHost();
					GeoGamingAccess.startGeoGame(activity, gameId);
				} else if (url.startsWith("geogamenoanswer://")) {
					Uri uri = Uri.parse(url);
					String gameId = uri.getHost();
					// These query values come from createGeoGameAnswerLink. A link without
					// laststation makes equals throw on null, which ends in the toast.
					boolean isLastStation = uri.getQueryParameter("laststation").equals("true");
					String solution = uri.getQueryParameter("solution");
					GeoGamingAccess.applyNoAnswer(activity, gameId, isLastStation, solution);
				} else if (url.startsWith("geogamewronganswer://")) {
					GeoGamingAccess.applyWrongAnswer(activity);
				} else if (url.startsWith("geogamecorrectanswer://")) {
					Uri uri = Uri.parse(url);
					String gameId = uri.getHost();
					boolean isLastStation = uri.getQueryParameter("laststation").equals("true");
					String solution = uri.getQueryParameter("solution");
					String entry = uri.getQueryParameter("choice");
					// The last station and the intermediate stations go to separate helpers that
					// take the same arguments.
					if (isLastStation) {
						GeoGamingAccess.applyCorrectLastAnswer(activity, gameId, entry, solution);
					} else {
						GeoGamingAccess.applyCorrectAnswer(activity, gameId, entry, solution);
					}
				} else {
					Intent intent = null;
					// The pdf check comes before the fullscreen, market and generic cases, so any
					// url ending in .pdf is treated as a bundled asset.
					if (url.endsWith(".pdf")) {
						intent = new Intent(Intent.ACTION_VIEW);
						String path = handlePdfAsset(activity, url);
						if (path == null) {
							// No copy could be made, because storage is not mounted or an IO step
							// failed, so nothing is opened and no toast is shown.
							return;
						}
						intent.setDataAndType(Uri.parse("file://" + path), "application/pdf");

					} else if (url.startsWith("fullscreen://")) {
						intent = new Intent(activity, WebViewActivity.class);
						String values = url.replace("fullscreen://", "");
						int index = values.indexOf("/");
						String id = index > -1 ? values.substring(0, index) : values;

						String title = null;
						if (index > -1) {
							values = values.substring(index);
							title = values.substring(1);
						}

						// An id starting with { gets none of these extras, so the web view starts
						// without a url. Otherwise the image load is requested and the viewer is
						// pointed at the file that the image loader names in its cache directory.
						if (!id.startsWith("{")) {
							ImageLoaderManager.ImageToLoad imgToLoad =
									new ImageLoaderManager.ImageToLoad(id, 1024, 0, false);
							ImageLoaderManager.getImageLoaderInstance(activity).loadImage(imgToLoad.getUrl(), null);
							File cacheFile = new File(ImageLoaderManager.getImageLoaderCacheDir(activity),
									imgToLoad.getFilename());
							intent.putExtra("url", String.format("webimage://%s", cacheFile.getPath()));
							intent.putExtra("landscape", true);
							intent.putExtra("fullscreen", true);
							putTitle(intent, title);
						}
					} else if (url.startsWith("market://")) {
						Intent googlePlay = new Intent(Intent.ACTION_VIEW);
						googlePlay.setData(Uri.parse(url));
						try {
							activity.startActivity(googlePlay);
							return;
						} catch (ActivityNotFoundException e) { // fallback to explicit web url
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url.replace("market://", "http://play.google.com/store/apps/")));
						}
					} else {
						// Any other scheme, including a commentgallery url whose gallery intent
						// was null, is handed to the system as a plain view intent.
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						if (url.startsWith(AppProperties.getApiSettings().getApiKey())) {
							intent.putExtra(KEY_MIRORIX_INTENT_FILTER, true);
						}
					}
					// The pdf, fullscreen, market fallback and generic cases all reach this call;
					// if no activity can handle the intent, it throws and the catch below shows
					// the toast.
					activity.startActivity(intent);
				}
			}
		} catch (Exception e) {
			Toast.makeText(
					activity,
					R.string.Auf_Ihrem_Geraet_ist_leider_keine_geeignete_Anwendung_zum_Oeffnen_der_Datei_installiert_,
					Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	/**
	 * The value is an encrypted title. A null result, a failed decryption (which returns an empty
	 * string) or a blank result leaves the intent without a header extra; for example, a
	 * showobject link ending in a slash yields an empty title.
	 */
	private static void putTitle(final Intent intent, final String value) {
		String title = decrypt(value);
		if (title != null && !title.trim().equals("")) {
			intent.putExtra("headerText", title);
		}
	}

	/**
	 * Returns an empty string when encryption throws, so the link still formats correctly but
	 * carries no title.
	 */
	private static String encrypt(final String value) {
		String result = "";
		try {
			CryptoUtils c = CryptoUtils.getInstance();
			result = c.encryptString(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same empty-string fallback as encrypt, and putTitle then skips the header.
	 */
	private static String decrypt(final String value) {
		String result = "";
		try {
			CryptoUtils c = CryptoUtils.getInstance();
			result = c.decryptString(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Copies a bundled pdf to a fixed file, tmp.pdf, in an AlpRegio folder on external storage and
	 * returns its absolute path. It returns null when storage is not mounted or any IO step fails.
	 * The file is deleted and recreated on each call, so only the latest pdf is kept.
	 */
	private static String handlePdfAsset(final Activity context, final String url) {
		String path = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
				if (!dir.exists()) {
					dir.mkdir();
				}
				File file = new File(dir, "tmp.pdf");
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();

				AssetManager assetManager = context.getAssets();
				String assetFile = url.replace("file://", "").replace("/android_asset/", "");
				InputStream is = assetManager.open(assetFile);
				// The nested finally blocks close the output stream and then the input stream,
				// even when copying fails.
				try {
					OutputStream os = new FileOutputStream(file);
					try {
						copyStream(is, os);
						os.flush();
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				path = file.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	private static void copyStream(final InputStream in, final OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Writes only the number of bytes read, because the last chunk can be shorter than the
		// 1024-byte buffer.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}
}
