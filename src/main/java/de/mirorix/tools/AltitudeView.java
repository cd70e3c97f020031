package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.utils.DimensionUtils;

/**
 * The current altitude on the altimeter's scale: a marker line at its height and the value in
 * meters. Nothing is drawn until a value is set.
 */
public class AltitudeView extends View {

	private DimensionUtils.DisplaySize mDisplay = new DimensionUtils.DisplaySize();
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mHasValue = false;
	private long mAltitude;

	public AltitudeView(Context context) {
		super(context);
		init();
	}

	public AltitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mMarkerPaint.setColor(Color.rgb(230, 60, 0));
		mMarkerPaint.setStrokeWidth(4f);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setFakeBoldText(true);
		mBoxPaint.setColor(0xb0000000);
	}

	/**
	 * Call before the first draw: positions and text size come from the screen size.
	 */
	public void setDisplay(DimensionUtils.DisplaySize display) {
		mDisplay = display;
		mTextPaint.setTextSize(display.getScaledTextSize(24));
		invalidate();
	}

	/**
	 * @param altitude meters above sea level
	 */
	public void setAltitudeValue(long altitude) {
		mAltitude = altitude;
		mHasValue = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mHasValue)
			return;

		float y = mDisplay.getZeroHeight() - mDisplay.getAltitudeHeight(mAltitude);
		y = Math.max(0, Math.min(getHeight() > 0 ? getHeight() : mDisplay.getScreenHeight(), y));
		float width = getWidth() > 0 ? getWidth() : mDisplay.getScreenWidth();
		canvas.drawLine(mDisplay.getScaleWidth(), y, width, y, mMarkerPaint);

		String text = mAltitude + " m";
		float textWidth = mTextPaint.measureText(text);
		float textHeight = mTextPaint.getTextSize();
		float centerX = width / 2;
		float boxTop = y - textHeight * 1.6f;
		if (boxTop < 0)
			boxTop = y + textHeight * 0.4f;
		canvas.drawRect(centerX - textWidth * 0.6f, boxTop, centerX + textWidth * 0.6f, boxTop + textHeight * 1.3f, mBoxPaint);
		canvas.drawText(text, centerX, boxTop + textHeight, mTextPaint);
	}
}
