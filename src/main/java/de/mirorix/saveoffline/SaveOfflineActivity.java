/*
 * Shows a full-screen, non-dismissable view of the map download that runs in SaveOfflineService.
 * It binds to the service in onResume and unbinds in onPause, and it is registered as a listener
 * only while bound. So progress and the final message reach it only while it is in the foreground.
 * On connecting it paints the current progress at once. If it was opened with a download-mode
 * extra, it forwards its extras to the service and drops that extra. Cancel stops the service's
 * download, Hide only closes the screen.
 */
package de.mirorix.saveoffline;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.FileUtils;

/**
 * The full-screen flag below is a newer-API constant, used only behind the version check.
 */
@SuppressLint("InlinedApi")
public class SaveOfflineActivity extends FragmentActivity implements SaveOfflineService.SaveOfflineServiceListener,
        View.OnClickListener {

    private SaveOfflineService mSaveOfflineService;
    private ServiceConnection mServiceConnection;
    private ProgressBar mProgressBar;
    private TextView mTextViewPercent;
    private TextView mTextViewSize;
    private Button mButtonCancel;
    private Button mButtonHide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FULL SCREEN
        // remove title bar (need to be done before the setContentView)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // going to full screen (need to be done before the setContentView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        this.setContentView(R.layout.activity_saveoffline);
        // disable finishing on touch outside
        this.setFinishOnTouchOutside(false);

        // setup ui components
        mProgressBar = (ProgressBar) this.findViewById(R.id.activity_saveoffline_progressbar);
        mTextViewSize = (TextView) this.findViewById(R.id.activity_saveoffline_textview_size);
        mTextViewPercent = (TextView) this.findViewById(R.id.activity_saveoffline_textview_percent);
        mButtonCancel = (Button) this.findViewById(R.id.activity_saveoffline_btn_cancel);
        mButtonCancel.setOnClickListener(this);
        mButtonHide = (Button) this.findViewById(R.id.activity_saveoffline_btn_hide);
        mButtonHide.setOnClickListener(this);

        // One connection object serves every bind and unbind pair, because unbindService must get
        // the same instance that was bound.
        mServiceConnection = new ServiceConnection() {

            // Reached only when the service is lost unexpectedly; the screen then closes, since it
            // has nothing left to show.
            public void onServiceDisconnected(ComponentName className) {
                mSaveOfflineService.removeListener(SaveOfflineActivity.this);
                mSaveOfflineService = null;

                SaveOfflineActivity.this.finish();
            }

            public void onServiceConnected(ComponentName className, IBinder service) {
                mSaveOfflineService = ((SaveOfflineService.LocalBinder) service).getService();
                // Paints the current state before listening; with no task running the service
                // reports zero bytes and zero percent.
                onDownloadProgressUpdate(mSaveOfflineService.getBytesToLoad(), mSaveOfflineService.getDonePercent());
                mSaveOfflineService.addListener(SaveOfflineActivity.this);

                if (getIntent().hasExtra(SaveOfflineService.KEY_DOWNLOAD_MODE)) {
                    Intent intent = new Intent(SaveOfflineActivity.this, SaveOfflineService.class);
                    intent.putExtras(getIntent());
                    // getIntent returns the same Intent on every resume, so removing the extra
                    // keeps later rebinds from starting the download again.
                    getIntent().removeExtra(SaveOfflineService.KEY_DOWNLOAD_MODE);
                    // Starting as well as binding keeps the service alive after this screen
                    // unbinds, until the task stops it.
                    startService(intent);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, SaveOfflineService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so the bind always ends in
        // onServiceConnected.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Still null if the screen pauses before the connection was made.
        if (mSaveOfflineService != null) {
            mSaveOfflineService.removeListener(this);
        }
        unbindService(mServiceConnection);
    }

    @Override
    public void onDownloadProgressUpdate(long bytesToLoad, float donePercent) {
        // For donePercent 25.0 and 2,000,000 bytes to load, the bar shows 25 and the size text
        // shows 500,000 bytes of 2,000,000.
        int percent = Math.round(donePercent);
        mProgressBar.setProgress(percent);
        mTextViewPercent.setText(percent + "%");
        long doneBytes = Math.round((donePercent / 100f) * bytesToLoad);
        mTextViewSize.setText(FileUtils.bytesToString(doneBytes) + " / " + FileUtils.bytesToString(bytesToLoad));
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the screen; only Cancel also stops the download, while Hide leaves it
        // running in the service.
        if (v == mButtonCancel) {
            if (mSaveOfflineService != null) {
                mSaveOfflineService.cancel();
            }
        }
        finish();
    }

    @Override
    public void onDownloadFinished(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

}
