/*
 * A camera screen that scans for a QR code and hands its text back as the activity result. The
 * camera preview and a viewfinder overlay are shown on the main thread, while frames are decoded
 * on a HandlerThread. The two threads ping-pong messages: restart_preview or decode_failed asks
 * the camera for one frame, the frame goes to the decode thread as decode, and the decode thread
 * answers with decode_succeeded or decode_failed. A success becomes return_scan_result, which sets
 * the result and finishes. onResume starts the decode thread before opening the camera, and
 * onPause tears both down again.
 */
package de.mirorix.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.List;

/**
 * The QR code scanner: shows the camera picture with a view finder and reads the frames until a
 * QR code is found; its text is returned as "qrCodeContent". The frames are read on a background
 * thread; the threads talk through the messages decode, decode_succeeded, decode_failed,
 * restart_preview and return_scan_result.
 */
public class QRCodeCaptureActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Key of the result extra; QRCodeHelpActivity reads the scanned text under it.
     */
    public static final String EXTRA_QR_CODE_CONTENT = "qrCodeContent";

    private SurfaceView mPreviewView;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
     * the camera at once and waiting for the surface callback.
     */
    private boolean mHasSurface = false;
    private Camera mCamera;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    private final QRCodeDecoder mDecoder = new QRCodeDecoder();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.decode_succeeded) {
                // A success is posted again as return_scan_result instead of finishing here;
                // onPause's removeCallbacksAndMessages can still drop it.
                obtainMessage(R.id.return_scan_result, message.obj).sendToTarget();
            } else if (message.what == R.id.decode_failed || message.what == R.id.restart_preview) {
                // Requesting exactly one new frame per answer keeps at most one frame in flight,
                // so the loop runs until a code is read or the screen pauses.
                requestPreviewFrame();
            } else if (message.what == R.id.return_scan_result) {
                Intent result = new Intent();
                // For this message obj holds the decoded String that the decode thread sent with
                // decode_succeeded.
                result.putExtra(EXTRA_QR_CODE_CONTENT, (String) message.obj);
                setResult(RESULT_OK, result);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode);
        mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
        // The viewfinder is stacked over the preview only when the preview sits in a FrameLayout;
        // otherwise the preview shows without an overlay.
        if (mPreviewView.getParent() instanceof FrameLayout) {
            ((FrameLayout) mPreviewView.getParent()).addView(new ViewfinderView(this), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thread starts before the camera opens, so mDecodeHandler exists when the first frame
        // is requested.
        startDecodeThread();
        SurfaceHolder holder = mPreviewView.getHolder();
        // If the surface is already there, the camera opens now; otherwise surfaceCreated opens it
        // later.
        if (mHasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // Queued messages are dropped first, so no pending result or frame request is handled
        // after the pause.
        mMainHandler.removeCallbacksAndMessages(null);
        closeCamera();
        // After this, mDecodeHandler is null, so a frame that still arrives is ignored by the
        // preview callback.
        stopDecodeThread();
        // The callback registered in onResume is removed only while no surface exists; once a
        // surface exists it stays registered so surfaceDestroyed can clear the flag.
        if (!mHasSurface) {
            mPreviewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps the camera from being opened twice if this callback repeats.
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here; onPause does that.
        mHasSurface = false;
    }

    private void startDecodeThread() {
        mDecodeThread = new HandlerThread("QRCodeDecode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    // arg1 and arg2 carry the preview width and height, and obj carries the raw
                    // frame bytes.
                    String text = mDecoder.decode((byte[]) message.obj, message.arg1, message.arg2);
                    if (text != null) {
                        mMainHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
                    } else {
                        mMainHandler.obtainMessage(R.id.decode_failed).sendToTarget();
                    }
                }
            }
        };
    }

    private void stopDecodeThread() {
        if (mDecodeThread != null) {
            mDecodeThread.quit();
            mDecodeThread = null;
            mDecodeHandler = null;
        }
    }

    private void initCamera(SurfaceHolder holder) {
        // Both onResume and surfaceCreated can call this method, so an already open camera is left
        // alone.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            if (mCamera == null) {
                // A null camera is turned into an exception so the catch below handles it like any
                // other failure to open.
                throw new IOException("no camera");
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the device lists it; otherwise the default focus
            // mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // This message starts the frame loop through the main handler.
            mMainHandler.obtainMessage(R.id.restart_preview).sendToTarget();
        } catch (IOException | RuntimeException e) {
            Log.e(getClass(), "camera could not be opened: " + e.getMessage());
            // A partly opened camera is released before the short message is shown.
            closeCamera();
            Toast.makeText(this, R.string.Unbekannter_Qr_Code, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before stopping and releasing, so no frame is
            // delivered to a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Asks the camera for the next frame, which goes to the decode thread.
     */
    private void requestPreviewFrame() {
        // While paused, or before the thread starts, no frame is requested.
        if (mCamera == null || mDecodeHandler == null) {
            return;
        }
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The field is read once, so the null check and the send use the same handler even
                // if stopDecodeThread clears it.
                Handler decodeHandler = mDecodeHandler;
                if (decodeHandler != null && data != null) {
                    // The current preview size is sent along because the decoder needs the frame
                    // width and height to read the bytes.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
                }
            }
        });
    }

    /**
     * Darkens the picture outside the square that is read and draws a red line through it.
     */
    private static class ViewfinderView extends View {
        private final Paint mMaskPaint = new Paint();
        private final Paint mLaserPaint = new Paint();

        ViewfinderView(Context context) {
            super(context);
            mMaskPaint.setColor(context.getResources().getColor(R.color.viewfinder_mask));
            mLaserPaint.setColor(context.getResources().getColor(R.color.viewfinder_laser));
            mLaserPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // The square has the same 3/4 size as the crop in QRCodeDecoder; for example, a
            // 1080x1920 view gives size 810, left 135 and top 555. The four rectangles below mask
            // the parts above, left of, right of and below the square.
            int size = Math.min(width, height) * 3 / 4;
            int left = (width - size) / 2;
            int top = (height - size) / 2;
            canvas.drawRect(0, 0, width, top, mMaskPaint);
            canvas.drawRect(0, top, left, top + size, mMaskPaint);
            canvas.drawRect(left + size, top, width, top + size, mMaskPaint);
            canvas.drawRect(0, top + size, width, height, mMaskPaint);
            // The line runs across the middle of the square, at top + size/2 (960 in the example).
            canvas.drawLine(left, top + size / 2f, left + size, top + size / 2f, mLaserPaint);
        }
    }
}
