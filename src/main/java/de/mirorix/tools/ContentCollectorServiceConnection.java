/*
 * Client-side connection: once bound to ContentCollectorService, it hands its listener to the
 * service and signals onConnectedToService. The contest methods forward to the service, returning
 * false or doing nothing while no service is connected.
 */
package de.mirorix.tools;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ContentCollectorServiceConnection implements ServiceConnection {

	private ContentCollectorService mBoundService;

	private IContentCollectorListener mListener;

	public ContentCollectorServiceConnection(IContentCollectorListener listener) {
		mListener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		mBoundService = ((ContentCollectorService.ServiceBinder) binder).getService();
		mBoundService.setListener(mListener);

		if (mListener != null) {
			mListener.onConnectedToService();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Clearing the listener makes the service fall back to its own notification.
		mBoundService.setListener(null);
		mBoundService = null;
	}

	public boolean showContest() {
		return mBoundService != null ? mBoundService.showContest() : false;
	}

	public void onSuccessfulContestParticipation() {
		if (mBoundService != null)
			mBoundService.onSuccessfulContestParticipation();
	}

}
