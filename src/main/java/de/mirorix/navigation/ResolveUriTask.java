/*
 * Resolves a NavigationItem's URI to an intent in the background through NavigationItemsHelper,
 * then starts it from the owning activity once the background work is done. An intent carrying an
 * "ACTIVITY_RESULT_KEY" int is started for result, using that value as the request code. If
 * starting throws, a toast is shown instead.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.utils.Log;

public class ResolveUriTask extends LoadWithProgressTask<NavigationItem, Void, Intent> {

    /**
     * Constructor
     *
     * @param activity The activity which starts the resolved intent
     */
    public ResolveUriTask(final Activity activity) {
        super(activity);
    }

    @Override
    protected void onDialogCancelled() {
        // Cancelling the progress dialog cancels the task and allows interruption of the
        // background work.
        cancel(true);
    }

    @Override
    protected Intent doInBackground(NavigationItem... params) {
        // Only the first item is used, so execute must be given at least one.
        NavigationItem item = params[0];
        final String uri = item.getUri();
        final Intent intent = NavigationItemsHelper.getIntentFromUri(
                getActivity(), uri, item.getTitle());

        if (intent != null) {
            Log.e(getClass(), "trying to start activity " + intent.toUri(0) + " for uri " + uri);
        } else {
            Log.e(getClass(), "no intent found for uri " + uri);
        }

        return intent;

    }

    @Override
    protected void onPostExecute(final Intent result) {
        super.onPostExecute(result);
        if (result != null) {
            try {
                if (result.hasExtra("ACTIVITY_RESULT_KEY")) {
                    // The request code defaults to 0 if the extra is not an int.
                    getActivity().startActivityForResult(result, result.getIntExtra("ACTIVITY_RESULT_KEY", 0));
                } else {
                    getActivity().startActivity(result);
                }
            } catch (Exception e) {
                // For example, when no installed app can handle the intent, the user sees a
                // message instead of a crash.
                Toast.makeText(getActivity(), R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
}
