/*
 * A ServiceConnection that binds a client's options to LocalService: once connected, it registers
 * itself for proximity alerts, and it unbinds when the service reports that no POIs are left.
 * mBoundToService guards unbindMe, so removal and unbinding happen at most once per connection.
 */
package de.mirorix.location;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.IBinder;

public class LocalServiceConnector implements ServiceConnection, LocalService.ServiceCallback {
    private ContextWrapper mContext;
    private LocalServiceOptions mOptions;
    private LocalService mLocalService;
    private boolean mBoundToService;

    public LocalServiceConnector(ContextWrapper context, LocalServiceOptions options) {
        mContext = context;
        mOptions = options;
        mBoundToService = false;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
        mLocalService = binder.getService();
        // Must be set before startProximityAlert, which may call unbindMe at once when the options
        // are empty; the guard there needs this flag to be true.
        mBoundToService = true;
        mLocalService.startProximityAlert(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // mLocalService is set only in onServiceConnected, which the framework calls before this
        // method.
        mBoundToService = false;
        mLocalService.removeCallback(this);
    }

    @Override
    public LocalServiceOptions getOptions() {
        return mOptions;
    }

    @Override
    public void unbindMe() {
        // Skips the work when not bound, so calling unbindMe a second time does not unbind the
        // service twice.
        if (mBoundToService) {
            mLocalService.removeCallback(this);
            mContext.unbindService(this);
            mBoundToService = false;
        }
    }

    public boolean isBoundToService() {
        return mBoundToService;
    }
}
