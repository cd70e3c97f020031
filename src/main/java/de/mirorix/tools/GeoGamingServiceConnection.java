package de.mirorix.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the listener to the bound GeoGamingService and takes it back on unbind or disconnect.
 */
public class GeoGamingServiceConnection implements ServiceConnection {

	private final Context mContext;
	private final IGeoGamingListener mListener;
	private GeoGamingService mBoundService;
	private boolean mUnbound = false;

	public GeoGamingServiceConnection(Context context, IGeoGamingListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		mBoundService = ((GeoGamingService.ServiceBinder) binder).getService();
		mBoundService.setListener(mListener);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		if (mBoundService != null) {
			mBoundService.setListener(null);
			mBoundService = null;
		}
	}

	/**
	 * Clears the listener and unbinds (also a binding that has not connected yet). A second call
	 * does nothing.
	 */
	public void unbindMe() {
		if (mBoundService != null) {
			mBoundService.setListener(null);
			mBoundService = null;
		}
		if (!mUnbound) {
			mUnbound = true;
			try {
				mContext.unbindService(this);
			} catch (IllegalArgumentException e) {
				// was not bound
			}
		}
	}
}
