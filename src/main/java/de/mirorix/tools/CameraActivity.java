/*
 * Shows a live camera preview and takes one JPEG photo. onCreate builds the layout in code and
 * registers the activity as callback of the preview surface. The camera is opened in onResume and
 * released in onPause. Whichever comes last, onResume with a valid surface or surfaceCreated,
 * starts the preview, and surfaceChanged restarts it. The shutter takes one picture, whose
 * callback writes it to a timestamped file and ends the activity with the path. Each failure path
 * shows a dialog whose button ends the activity with RESULT_CANCELED.
 */
package de.mirorix.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one photo with the camera preview in "camera_preview" and stores it as JPEG in the folder
 * given by "extra_storage_path". The result is RESULT_OK with "uri" = the file's absolute path;
 * a camera that cannot be used is reported and the screen closes.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends ActionBarActivity implements SurfaceHolder.Callback {

	/**
	 * Intent extra with the target folder. When it is absent the photo goes to the app's external
	 * files folder, or to the internal files folder if that is null.
	 */
	public static final String EXTRA_STORAGE_PATH = "extra_storage_path";
	/**
	 * Result extra that holds the file's absolute path, not a content URI.
	 */
	public static final String EXTRA_URI = "uri";

	/**
	 * Non-null only between a successful open in onResume and releaseCamera; every use checks for
	 * null.
	 */
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private Button mShutterButton;
	/**
	 * Blocks a second capture, for example from a double tap, while one is in progress.
	 */
	private boolean mTakingPicture = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.Foto_aufnehmen);

		// Must run before findViewById, because the camera_preview frame exists only in the layout
		// built here.
		setContentView(createLayout());

		SurfaceView preview = new SurfaceView(this);
		((ViewGroup) findViewById(R.id.camera_preview)).addView(preview, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// surfaceCreated can arrive before the camera is open, which is why startPreview checks
		// mCamera.
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * A frame "camera_preview" filling the screen with the shutter button at the bottom.
	 */
	private View createLayout() {
		FrameLayout root = new FrameLayout(this);
		FrameLayout previewFrame = new FrameLayout(this);
		// The id is set in code so that onCreate finds this frame with findViewById.
		previewFrame.setId(R.id.camera_preview);
		root.addView(previewFrame, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mShutterButton = new Button(this);
		mShutterButton.setText(R.string.Foto_aufnehmen);
		mShutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		root.addView(mShutterButton, buttonParams);
		return root;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A device without cameras gets the driver error dialog, and nothing is opened.
		if (Camera.getNumberOfCameras() == 0) {
			showErrorAndFinish(R.string.Der_Kameratreiber_konnte_nicht_geladen_werden);
			return;
		}
		try {
			// Camera.open returns null when there is no back-facing camera and throws when the
			// camera is busy. Both cases end in the same dialog below.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(getClass(), "camera not available: " + e);
			mCamera = null;
		}
		if (mCamera == null) {
			showErrorAndFinish(R.string.Keine_Verbindung_zur_Kamera_moeglich);
			return;
		}
		// After a resume the surface may already exist, and surfaceCreated will not come again, so
		// the preview starts here.
		if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			try {
				// The preview is stopped before it is restarted on the changed surface. The
				// exception covers a preview that never started.
				mCamera.stopPreview();
			} catch (RuntimeException e) {
				// preview was not running
			}
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// Only the preview stops here; the camera stays open until onPause.
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null)
			return;
		try {
			// The display must be set before startPreview, or there is nowhere to draw the
			// preview.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(getClass(), "preview failed: " + e);
		}
	}

	private void takePicture() {
		if (mCamera == null || mTakingPicture)
			return;
		mTakingPicture = true;
		// The button stays disabled after a successful shot because the activity finishes. It is
		// enabled again only on failure.
		mShutterButton.setEnabled(false);
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				File file = savePicture(data);
				if (file == null) {
					mTakingPicture = false;
					mShutterButton.setEnabled(true);
					// A picture that cannot be saved reports the same message as a missing camera
					// driver.
					showErrorAndFinish(R.string.Der_Kameratreiber_konnte_nicht_geladen_werden);
					return;
				}
				Intent result = new Intent();
				result.putExtra(EXTRA_URI, file.getAbsolutePath());
				setResult(RESULT_OK, result);
				// On success the result is RESULT_OK with the path.
				finish();
			}
		});
	}

	/**
	 * Writes the JPEG as "IMG_yyyyMMdd_HHmmss.jpg" into the storage folder (or the app's files
	 * folder); null when it cannot be written.
	 */
	private File savePicture(byte[] data) {
		String path = getIntent().getStringExtra(EXTRA_STORAGE_PATH);
		// The external files folder can be null when that storage is unavailable, hence the
		// fallback to internal storage.
		File folder = path != null ? new File(path) : getExternalFilesDir(null);
		if (folder == null)
			folder = getFilesDir();
		// A folder that neither exists nor can be created yields null, which the caller treats as
		// failure.
		if (!folder.exists() && !folder.mkdirs()) {
			Log.e(getClass(), "cannot create " + folder);
			return null;
		}

		// Second-resolution timestamp, so a photo taken at 14:05:09 ends in "_140509.jpg".
		// Locale.US keeps the digits ASCII in every locale.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		File file = new File(folder, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			// The finally block still closes the stream after this return.
			return file;
		} catch (IOException e) {
			Log.e(getClass(), "cannot write " + file + ": " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The preview is stopped before release, and the field is cleared so that later null
			// checks skip the camera.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void showErrorAndFinish(int messageResId) {
		// The camera is released before the dialog, so it is not held while the message is shown.
		releaseCamera();
		// An activity that is already finishing gets no dialog.
		if (isFinishing())
			return;
		new AlertDialog.Builder(this)
				.setTitle(R.string.Kamerafehler)
				.setMessage(messageResId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.show();
	}
}
