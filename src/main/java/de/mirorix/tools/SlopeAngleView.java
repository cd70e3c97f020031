/*
 * Draws an inclinometer: a dark translucent left half, a thin white centre line, and, rotated
 * about the centre of the visible area, a rounded box with the slope value plus a left and a right
 * arrow. setDisplay must run before the first draw, because it sets the screen size and text size
 * and loads the arrow bitmaps that onDraw uses. setMarginTop then derives the visible height from
 * the screen height that setDisplay stored, and that height fixes the vertical rotation centre.
 * setSlope turns a device angle into the shown value and the canvas rotation, then asks for a
 * redraw.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.images.ImageLoader;
import de.mirorix.utils.DimensionUtils;

public class SlopeAngleView extends View {
	private Paint mZeroLinePaint;
	private Paint mSlopeValuePaint;
	private Paint mNumberRectanglePaint;
	private Paint mBitmapPaint;

	private int mScreenWidth;
	private int mScreenHeight;
	private int mVisibleScreenHeight;

	private Bitmap mArrowRight;
	private Bitmap mArrowLeft;

	private float mHalfArrowWidth;
	private float mHalfArrowHeight;
	private float mHalfNumberRectWidth;
	private float mHalfNumberRectHeight;
	private float mHalfTextHeight;

	private int mCurrentSlope;
	private float mCurrentRotation;

	public SlopeAngleView(Context context) {
		super(context);
		initView(context);
	}

	public SlopeAngleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public void setDisplay(DimensionUtils.DisplaySize size) {
		mScreenWidth = size.getScreenWidth();
		mScreenHeight = size.getScreenHeight();
		// The text size starts at 6% of the screen width and is passed through the display's
		// scaling, so a 1000 px wide screen asks for 60 before scaling.
		mSlopeValuePaint.setTextSize(size.getScaledTextSize((int) (0.06F * mScreenWidth)));
		Rect numberBounds = new Rect();
		// A two-digit sample with the degree sign fixes the label box size, so the box does not
		// change size as the value changes.
		mSlopeValuePaint.getTextBounds("88°", 0, 3, numberBounds);

		// The box is 1.5 times the sample text height tall and 1.2 times its width wide, because
		// both values here are halves.
		mHalfNumberRectHeight = .75F * numberBounds.height();
		mHalfNumberRectWidth = .6F * numberBounds.width();
		// This is an integer division before the value is widened to float, so a text height of 21
		// gives 10. onDraw uses it as the baseline offset that centres the text vertically.
		mHalfTextHeight = numberBounds.height() / 2;

		// Both arrows are scaled into a box 4% of the screen width wide and 6% high.
		mArrowRight = ImageLoader.getScaledImage(R.drawable.gra_spitze_weiss_rechts, 0.04F * mScreenWidth,
				0.06F * mScreenWidth);
		mArrowLeft = ImageLoader.getScaledImage(R.drawable.gra_spitze_weiss_links, 0.04F * mScreenWidth,
				0.06F * mScreenWidth);

		// Only the right arrow is measured, and its half sizes position both arrows in onDraw.
		mHalfArrowHeight = mArrowRight.getHeight() / 2;
		mHalfArrowWidth = mArrowRight.getWidth() / 2;
	}

	public void setMarginTop(int margin) {
		// This uses mScreenHeight, so it gives a meaningful result only after setDisplay has run.
		mVisibleScreenHeight = mScreenHeight - margin;
	}

	/**
	 * Trace: 30 gives slope 60 and shows 30; 120 gives 30 and shows 60; 200 gives 70 and shows 20;
	 * 300 gives 30 and shows 60. So the shown value is the distance to the nearest multiple of
	 * 180, from 0 to 90. Inputs below 0 take the first branch, and inputs above 360 match no
	 * branch and keep their value.
	 */
	public void setSlope(float slopeInDegrees) {
		float slope = slopeInDegrees;

		// fold the device angle into the 0..90 degree range of each quadrant
		if (slopeInDegrees <= 90) {
			slope = 90 - slopeInDegrees;
		} else if (slopeInDegrees > 90 && slopeInDegrees <= 180) {
			slope = slope - 90;
		} else if (slopeInDegrees > 180 && slopeInDegrees <= 270) {
			slope = 90 - (slopeInDegrees - 180);
		} else if (slopeInDegrees > 270 && slopeInDegrees <= 360) {
			slope = slope - 270;
		}

		// The 270 offset is added to the raw input, not to the folded slope, so the drawing turns
		// with the full angle.
		mCurrentRotation = 270f + slopeInDegrees;
		mCurrentSlope = -Math.round(slope - 90);

		invalidate();
	}

	/**
	 * The left arrow sits 37% of the screen width left of the centre and the right arrow 37% to
	 * the right. The centre line is 2 px wide and uses the white text paint.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// distance of arrow from center
		float margin = (float) (0.37F * mScreenWidth);

		// draw zero line
		canvas.drawRect(0, 0, mScreenWidth / 2, mScreenHeight, mZeroLinePaint);
		canvas.drawRect(mScreenWidth / 2 - 1, 0, mScreenWidth / 2 + 1, mScreenHeight, mSlopeValuePaint);

		// rotate:
		canvas.translate((mScreenWidth / 2), (mVisibleScreenHeight / 2));

		// The label turns only in whole degrees, which keeps the text steady. The fraction is
		// applied afterwards, so the arrows follow the exact angle: 300.4 rotates by 300 and then
		// by 0.4.
		int intRotation = Math.round(mCurrentRotation);
		float floatRotation = mCurrentRotation - intRotation;

		canvas.rotate(intRotation);

		canvas.drawRect(-mHalfNumberRectWidth, -mHalfNumberRectHeight, mHalfNumberRectWidth, mHalfNumberRectHeight,
				mNumberRectanglePaint);
		canvas.drawText(String.valueOf(mCurrentSlope) + "°", 0, mHalfTextHeight, mSlopeValuePaint);

		canvas.rotate(floatRotation);
		canvas.drawBitmap(mArrowLeft, -margin - mHalfArrowWidth, -mHalfArrowHeight, mBitmapPaint);
		canvas.drawBitmap(mArrowRight, margin - mHalfArrowWidth, -mHalfArrowHeight, mBitmapPaint);
	}

	/**
	 * Both dark paints are black with different alpha. The label box gets corners rounded with a
	 * radius of 10.
	 */
	private void initView(Context context) {
		mZeroLinePaint = new Paint();
		mZeroLinePaint.setColor(0x90000000);

		mNumberRectanglePaint = new Paint();
		mNumberRectanglePaint.setAntiAlias(true);
		mNumberRectanglePaint.setColor(0xb0000000);
		mNumberRectanglePaint.setPathEffect(new CornerPathEffect(10));

		mSlopeValuePaint = new Paint();
		mSlopeValuePaint.setAntiAlias(true);
		mSlopeValuePaint.setTextAlign(Paint.Align.CENTER);
		mSlopeValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
		mSlopeValuePaint.setColor(Color.WHITE);

		mBitmapPaint = new Paint();
		mBitmapPaint.setFilterBitmap(true);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setDither(true);
	}
}
