package de.mirorix;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in of the phone's camera: it sees the picture named by the system property "camera" (a PNG file), hands
 * it over as preview frame (its luminance in the middle of the preview) and as the photo taken, and sees nothing
 * while the property is unset. A preview's surface is made when its view is shown, as on a phone.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        final byte[] frame = picture() == null ? null : frame();
        if (frame != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invokePreviewCallback(frame);
                }
            });
        }
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        try {
            jpeg.onPictureTaken(picture() == null ? new byte[0] : Files.readAllBytes(picture().toPath()), camera);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File picture() {
        String name = System.getProperty("camera");
        return name == null || name.isEmpty() ? null : new File(name);
    }

    /** A preview frame (NV21, luminance first): white, with the picture scaled to half its height in the middle. */
    private byte[] frame() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        try {
            BufferedImage image = ImageIO.read(picture());
            int side = size.height / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    int rgb = image.getRGB(x * image.getWidth() / side, y * image.getHeight() / side);
                    int luminance = ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
                    frame[(size.height / 4 + y) * size.width + (size.width - side) / 2 + x] = (byte) luminance;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return frame;
    }

    /** The surface of a SurfaceView, made when the view is attached to its shown window. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {

        @Implementation
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : new java.util.ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            }
        }
    }

    /** A video view's surface, made the same way (a VideoView is a SurfaceView: its shadow must be one of this stand-in's). */
    @Implements(android.widget.VideoView.class)
    public static class Video extends Surface {
    }
}
