/*
 * Geocodes a free-text query in the background while showing the inherited delayed progress
 * dialog; subclasses decide whether the region geocoder is used and handle the returned address
 * list.
 */
package de.mirorix.geocoding;

import android.app.Activity;
import android.location.Address;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.utils.Log;

import java.util.List;

public abstract class ForwardGeocoderTask
        extends LoadWithProgressTask<String, Void, List<Address>> {

    private ForwardGeocoder mGeocoder;

    protected ForwardGeocoderTask(final Activity owner, final int customDialogMessageId) {
        super(owner, customDialogMessageId);

        mGeocoder = new ForwardGeocoder(owner);
    }

    protected ForwardGeocoderTask(final Activity owner) {
        this(owner, R.string._Wird_geladen_____);
    }

    @Override
    protected void onDialogCancelled() {
        // Passing false lets a running lookup finish in its thread; its result then goes to
        // onCancelled rather than onPostExecute.
        cancel(false);
    }

    protected abstract boolean useRegionGeocoder();

    @Override
    protected List<Address> doInBackground(final String... params) {
        // Only the first parameter is used as the query, and any further ones are ignored.
        String inputstring = params[0];
        Log.d(getClass(), "inputstring: " + inputstring);

        if (useRegionGeocoder()) {
            // Activation applies to this task's own geocoder, and nothing here turns it off again.
            mGeocoder.activateRegionGeocoder();
        }

        List<Address> addresses = mGeocoder.find(inputstring);
        Log.d(getClass(), "got addresses: size = " + addresses.size());

        return addresses;
    }
}
