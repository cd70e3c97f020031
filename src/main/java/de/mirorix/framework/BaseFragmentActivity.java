package de.mirorix.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import de.mirorix.alpregio.Limes.R;

/**
 * Root activity of the app: tracks whether it is in the foreground (between onResume and onPause)
 * and shows simple message dialogs from string resources.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private boolean mActive = false;

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
    }

    @Override
    protected void onPause() {
        mActive = false;
        super.onPause();
    }

    /**
     * True while the activity is resumed and not finishing, so UI work of finished tasks can be
     * dropped.
     */
    public boolean isActive() {
        return mActive && !isFinishing();
    }

    /**
     * Shows a dialog with the given message and an OK button. Nothing is shown while the activity
     * is finishing.
     */
    public void createAndShowDialog(final int messageResId) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageResId).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
