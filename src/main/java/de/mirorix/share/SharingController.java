/*
 * Offers sharing and export actions for a tour or point of interest, all bound to the Activity
 * given at construction, which starts activities and services, builds dialogs and resolves
 * strings. PDF export passes id, title and rounded length to a download activity, while GPX export
 * enqueues a system download and hands its id to a notification service. Sharing either loads a
 * stored object from a slash-separated string or takes one directly, then emails at once or shows
 * a chooser when Facebook or Twitter is enabled.
 */
package de.mirorix.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.UsageTracing;
import de.mirorix.utils.Log;
import de.mirorix.utils.MathUtils;

import java.util.ArrayList;

public class SharingController {

  /**
   * Serves as context for every intent, service start, dialog and string lookup made here.
   */
  private Activity mActivity;

  public SharingController(Activity activity) {
    mActivity = activity;
  }

  public void createPdf(TourOrPoi tour) {
    Intent downloadPdfIntent = new Intent(mActivity, DownloadPdfActivity.class);
    downloadPdfIntent.putExtra("TOURID", tour.getId());
    downloadPdfIntent.putExtra("TOURTITLE", tour.getTitle());
    downloadPdfIntent.putExtra("TOURLENGTH", MathUtils.round(tour.getLength()));
    mActivity.startActivity(downloadPdfIntent);
  }

  public void createGpx(TourOrPoi tour) {
    DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    // The tour id fills the query and exportWaypoints is always true, since %b formats true as
    // "true".
    String requestString =
        String.format("http://www.tours.example/download.tour.gpx?i=%s&exportWaypoints=%b", tour.getId(), true);

    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestString));
    request.addRequestHeader("Content-Type", "application/gpx+xml");
    request.addRequestHeader("Accept", "application/gpx+xml");
    request.addRequestHeader("User-Agent",
        OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
    request.setDescription(MyApplication.getStringValue(R.string.app_name));
    // The file lands in the public Downloads folder under the tour's generated name plus ".gpx".
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tour.generateFilename().concat(".gpx"));
    Intent serviceIntent = new Intent(mActivity, DownloadNotificationService.class);
    // The id returned by enqueue goes to the service under ENQUEUE, together with the message
    // resource to show for this download.
    serviceIntent.putExtra("ENQUEUE", dm.enqueue(request));
    serviceIntent.putExtra("MESSAGE_ID", R.string.Tour_GPX_heruntergeladen);
    mActivity.startService(serviceIntent);
  }

  public void share(String uri) {
    DetailedTourOrPoi tourOrPoi = null;
    OAApiV1 api = OAApiV1.instance(mActivity);
    // Only the second segment is used as the storage key, e.g. "tour/123" gives "123"; a string
    // without "/" makes ss[1] throw inside the try, so it is logged and nothing is shared.
    String[] ss = uri.split("/");
    try {
      tourOrPoi = api.receiveDetailedGsonFromInternalStorage(ss[1]);
    } catch (Exception e) {
      Log.e(getClass(), "Object with uri " + uri + " could not be loaded from internal storage.");
      e.printStackTrace();
    }
    // A failed or null load ends here without any dialog.
    if (tourOrPoi != null) {
      share(tourOrPoi);
    }
  }

  public void share(final DetailedTourOrPoi sharingObject) {
    // With neither network enabled, no chooser is shown and email is used directly.
    if (!AppProperties.supportsTwitter() && !AppProperties.supportsFacebook()) {
      shareByEmail(sharingObject);
    } else {

      ArrayList<CharSequence> sharingItems = new ArrayList<CharSequence>();
      sharingItems.add(mActivity.getString(R.string.via_Email));
      if (AppProperties.supportsFacebook()) {
        sharingItems.add(mActivity.getString(R.string.via_Facebook));
      }
      if (AppProperties.supportsTwitter()) {
        sharingItems.add(mActivity.getString(R.string.via_Twitter));
      }
      // Email is always first, then Facebook and Twitter if enabled; with only Twitter enabled the
      // array is [Email, Twitter].
      final CharSequence[] items = sharingItems.toArray(new CharSequence[sharingItems.size()]);
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(getSharingTitle(sharingObject));
      builder.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          CharSequence sharingItem = items[item];
          // Choices are matched by label rather than index because positions shift with the
          // enabled networks.
          if (sharingItem.equals(mActivity.getString(R.string.via_Email))) {
            shareByEmail(sharingObject);
          } else if (sharingItem.equals(mActivity.getString(R.string.via_Facebook))) {
            shareViaFacebook(new FacebookBundle(mActivity, sharingObject));
          } else if (sharingItem.equals(mActivity.getString(R.string.via_Twitter))) {
            TwitterConnector tConnector = new TwitterConnector(mActivity);
            tConnector.postTourOrPoiOnWall(sharingObject);
          }
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }

  }

  public boolean shareByEmail(DetailedTourOrPoi tourOrPoi) {
    EmailSender sharer = new EmailSender(mActivity);
    boolean result = sharer.sendEmail(tourOrPoi);
    // Usage is tracked only after a successful send and only for content that is not the user's
    // own.
    if (result && !tourOrPoi.isOwnContent()) {
      UsageTracing.instance().trackAspect(AspectX.SHARED_MAIL, tourOrPoi.getId());
    }
    return result;
  }

  public void shareViaFacebook(FacebookBundle facebookBundle) {
    FacebookConnector fbConnector = new FacebookConnector(mActivity);
    fbConnector.postMessageOnWall(facebookBundle);
  }

  private String getSharingTitle(DetailedTourOrPoi tourOrPoi) {
    int resId;
    // valueOf throws IllegalArgumentException for a type string that is not an enum constant;
    // default covers constants without a dedicated title.
    switch (DetailedTourOrPoiType.valueOf(tourOrPoi.getType())) {
      case tour:
        resId = R.string.Tour_weiterempfehlen;
        break;
      case skiresort:
        resId = R.string.Skigebiet_weiterempfehlen;
        break;
      case poi:
        resId = R.string.POI_weiterempfehlen;
        break;
      case hut:
        resId = R.string.Huette_weiterempfehlen;
        break;
      case offer:
        resId = R.string.Angebot_weiterempfehlen;
        break;
      default:
        resId = R.string.Weiterempfehlen;
        break;
    }
    // The localized title gets " ..." appended.
    return mActivity.getString(resId).concat(" ...");
  }
}
