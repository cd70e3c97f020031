package de.mirorix.qrcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads QR codes from camera frames (YUV, luminance first) with the ZXing library.
 */
public class QRCodeDecoder {

    private final QRCodeReader mReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    public QRCodeDecoder() {
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * The text of the QR code in the middle square of the frame, or null when none is found.
     */
    public String decode(byte[] yuvData, int width, int height) {
        int size = Math.min(width, height) * 3 / 4;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuvData, width, height, left, top, size,
                    size, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = mReader.decode(bitmap, mHints);
            return result != null ? result.getText() : null;
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
