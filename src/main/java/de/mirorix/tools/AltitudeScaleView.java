package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.utils.DimensionUtils;

/**
 * Vertical altitude scale of the altimeter: 0 m at half the screen height, a tick every 500 m and
 * a label every 1000 m up to 6000 m, along the left edge.
 */
public class AltitudeScaleView extends View {

	private static final int MAX_ALTITUDE = 6000;

	private DimensionUtils.DisplaySize mDisplay = new DimensionUtils.DisplaySize();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AltitudeScaleView(Context context) {
		super(context);
		init();
	}

	public AltitudeScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStrokeWidth(2f);
		mTextPaint.setColor(Color.WHITE);
	}

	/**
	 * Call before the first draw: the scale's sizes come from the screen size.
	 */
	public void setDisplay(DimensionUtils.DisplaySize display) {
		mDisplay = display;
		mTextPaint.setTextSize(display.getScaledTextSize(12));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float zero = mDisplay.getZeroHeight();
		float scaleWidth = mDisplay.getScaleWidth();

		canvas.drawLine(scaleWidth, zero, scaleWidth, zero - mDisplay.getAltitudeHeight(MAX_ALTITUDE), mLinePaint);
		for (int altitude = 0; altitude <= MAX_ALTITUDE; altitude += 500) {
			float y = zero - mDisplay.getAltitudeHeight(altitude);
			boolean major = altitude % 1000 == 0;
			float tick = major ? scaleWidth : scaleWidth / 2;
			canvas.drawLine(scaleWidth - tick / 2, y, scaleWidth + tick / 2, y, mLinePaint);
			if (major) {
				canvas.drawText(altitude + " m", scaleWidth * 1.6f, y + mTextPaint.getTextSize() / 3, mTextPaint);
			}
		}
	}
}
