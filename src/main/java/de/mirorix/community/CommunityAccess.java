/*
 * Static entry points for community actions that need no screen of their own: background
 * auto-login, and deleting conditions or tours. Each call builds a fresh CommunityApi and
 * CommunityRequestTask bound to the given activity, and reacts in the task's message listener.
 * After a successful deletion, the matching counter of the cached user is decremented when user
 * data is loaded. deleteCondition and deleteTour report to an optional listener.
 * deleteConditionWithDialog first asks for confirmation, shows the outcome in a dialog, and on
 * success finishes the activity with a FORCE_REFRESH result.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoginData;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

public class CommunityAccess {

	/**
	 * Result callback for deletions; on failure it receives the string resource id of the task's
	 * message.
	 */
	public interface IContentDeletionListener {

		void onContentDeleted();

		void onDeletionFailed(int resourceIdentifier);
	}

	/**
	 * Result callback for loading; on failure it receives a string resource id.
	 */
	public interface IContentLoadingListener {

		void onContentLoaded();

		void onLoadingFailed(int resourceIdentifier);
	}

	// **************
	// public methods
	// **************

	public static void login(final Activity activity) {
		// Nothing happens unless the app has a community and the stored login data allows
		// auto-login. No progress dialog is shown, and the outcome is only logged.
		if (AppProperties.hasCommunity()) {
			CommunityBundles bundles = new CommunityBundles();
			LoginData loginData = bundles.loadLoginData();
			if (loginData.autoLogin()) {
				CommunityApi api = new CommunityApi(activity);
				CommunityRequestTask task = new CommunityRequestTask(activity, api, new ApiRequestTask.IMessageListener() {
					@Override
					public void onMessageOccurred(ApiRequestTask.IMessage message) {
						if (message == CommunityMessage.LOGIN_SUCCEEDED) {
							Log.i(getClass(), "community login succeeded");
						} else {
							Log.i(getClass(), "community login failed: " + message.getName());
						}
					}
				});
				task.login(loginData.getUser(), loginData.getPassword());
			}
		}
	}

	public static void deleteConditionWithDialog(final String id, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.Aktuelle_Bedingung).setMessage(R.string.Soll_die_aktuelle_Bedingung_wirklich_geloescht_werden_)
				.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The deletion runs only after the user confirms with "Ja"; "Nein" just
						// closes the dialog.
						executeConditionDeletionWithDialog(id, activity);
					}
				}).setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog deleteDialog = builder.create();
		deleteDialog.show();
	}

	/**
	 * The listener may be null; then a successful deletion only updates the cached condition
	 * count.
	 */
	public static void deleteCondition(final String id, final Activity activity, final IContentDeletionListener listener) {
		CommunityApi api = new CommunityApi(activity);
		CommunityRequestTask task = new CommunityRequestTask(activity, api, new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				if (message.equals(CommunityMessage.CONDITION_DELETION_SUCCESS)) {
					if (UserData.userDataLoaded()) {
						UserData.getUser().decreaseConditionCount();
					}

					if (listener != null) {
						listener.onContentDeleted();
					}
				} else {
					if (listener != null) {
						listener.onDeletionFailed(message.getResourceIdentifier());
					}
				}
			}
		});
		task.enableProgressDialog(R.string._Wird_geloescht___);
		task.deleteCondition(id);

	}

	public static void deleteTour(final TourOrPoi tour, final Activity activity, final IContentDeletionListener listener) {
		CommunityApi api = new CommunityApi(activity);
		// Captured before the request so the callback uses the tour's state at deletion time. Only
		// published tours decrement the cached tours count.
		final boolean isPublishedTour = tour.isPublished();
		CommunityRequestTask task = new CommunityRequestTask(activity, api, new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				if (message.equals(CommunityMessage.TOUR_DELETION_SUCCESS)) {
					if (isPublishedTour && UserData.userDataLoaded()) {
						UserData.getUser().decreaseToursCount();
					}

					if (listener != null) {
						listener.onContentDeleted();
					}
				} else {
					if (listener != null) {
						listener.onDeletionFailed(message.getResourceIdentifier());
					}
				}
			}
		});
		task.enableProgressDialog(R.string._Wird_geloescht___);
		task.deleteTour(tour.getId());
	}

	// ***************
	// private Methods
	// ***************
	private static void executeConditionDeletionWithDialog(final String id, final Activity activity) {
		CommunityApi api = new CommunityApi(activity);
		CommunityRequestTask task = new CommunityRequestTask(activity, api, new ApiRequestTask.IMessageListener() {
			@Override
			public void onMessageOccurred(ApiRequestTask.IMessage message) {
				// An outcome dialog is shown for every message, success or error, while the
				// counter is decremented only on success.
				createAndShowDialogAndOptionallyFinishActivity(message, activity);
				if (message.equals(CommunityMessage.CONDITION_DELETION_SUCCESS)) {
					if (UserData.userDataLoaded()) {
						UserData.getUser().decreaseConditionCount();
					}
				}
			}
		});
		task.enableProgressDialog(R.string._Wird_geloescht___);
		task.deleteCondition(id);
	}

	private static void createAndShowDialogAndOptionallyFinishActivity(final ApiRequestTask.IMessage message, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so the user must press OK. Only a successful condition deletion then
		// finishes the activity; an error leaves it open.
		builder.setMessage(message.getResourceIdentifier()).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (message.equals(CommunityMessage.CONDITION_DELETION_SUCCESS)) {
					// finish activity
					Intent result = new Intent();
					// The result intent tells the caller, through FORCE_REFRESH=true, that its
					// data changed; CLEAR_TOP is added to the same result intent.
					result.putExtra("FORCE_REFRESH", true);
					result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					activity.setResult(Activity.RESULT_OK, result);
					activity.finish();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
