package com.alvidex.stroke;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tool in the drawer. A tap on an inactive one makes it active and reports it to the callback; a
 * tap on the active one asks the callback to restore the previous one.
 */
public class ToolButton extends View {

	public interface ToolCallback {
		void setPenMode(ToolButton tool, float min, float max);
		void setPenColor(ToolButton tool, int color, boolean recentColor, Integer recentNumber);
		void setPenType(ToolButton tool, int penType);
		void restore(ToolButton tool);
		void setBackgroundColor(ToolButton tool, int color);
	}

	protected ToolCallback mCallback;
	private boolean mActive = false;
	private final int mPenType;
	private final float mMinWidth, mMaxWidth;
	protected final int mColor, mSlot;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ToolButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolButton);
		mPenType = a.getInt(R.styleable.ToolButton_penType, Slate.TYPE_WHITEBOARD);
		mMinWidth = a.getDimension(R.styleable.ToolButton_strokeWidthMin, 2);
		// Without a max the width stays fixed at the min.
		mMaxWidth = a.getDimension(R.styleable.ToolButton_strokeWidthMax, mMinWidth);
		// A colour of 0 is what SwatchButton draws as an empty slot.
		mColor = a.getColor(R.styleable.ToolButton_color, 0);
		mSlot = a.getInt(R.styleable.ToolButton_slot, 0);
		a.recycle();
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				click();
			}
		});
	}

	public void setCallback(ToolCallback callback) {
		mCallback = callback;
	}

	/**
	 * setCallback must have been called before the first tap, since both branches use mCallback.
	 */
	public void click() {
		if (mActive) {
			// mActive stays true here; only deactivate() clears it.
			mCallback.restore(this);
		} else {
			mActive = true;
			invalidate();
			activate();
		}
	}

	/** Reports this tool to the callback: a pen's size range and type. */
	protected void activate() {
		mCallback.setPenMode(this, mMinWidth, mMaxWidth);
		mCallback.setPenType(this, mPenType);
	}

	public void deactivate() {
		mActive = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mActive) {
			// a dark frame with a white one inside, so that it shows on every colour
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(0xFF263238);
			// A stroke of width 3 centred 1.5 px in puts the dark frame over pixels 0..3. The
			// white frame at 4.5 covers pixels 3..6, just inside it.
			canvas.drawRect(1.5f, 1.5f, getWidth() - 1.5f, getHeight() - 1.5f, mPaint);
			mPaint.setColor(Color.WHITE);
			canvas.drawRect(4.5f, 4.5f, getWidth() - 4.5f, getHeight() - 4.5f, mPaint);
		}
	}

	/** One colour of the palette. */
	public static class SwatchButton extends ToolButton {
		public int color;

		public SwatchButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			// A mutable copy of the final mColor, so that recent slots can replace it.
			color = mColor;
		}

		@Override
		protected void activate() {
			// Palette colours are not from the history, so slot 0 is passed.
			mCallback.setPenColor(this, color, false, 0);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mPaint.setStyle(Paint.Style.FILL);
			// A colour of 0 never gets the active frame, even when active, because super.onDraw is
			// skipped.
			if (color == 0) {
				// an empty or locked slot: a grey cross on a pale square, never framed
				mPaint.setColor(0xFFCFD8DC);
				canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, mPaint);
				mPaint.setColor(0xFF78909C);
				// drawLine uses the stroke width whatever the style.
				mPaint.setStrokeWidth(2);
				canvas.drawLine(6, 6, getWidth() - 6, getHeight() - 6, mPaint);
				canvas.drawLine(getWidth() - 6, 6, 6, getHeight() - 6, mPaint);
			} else {
				mPaint.setColor(color);
				canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, mPaint);
				super.onDraw(canvas);
			}
		}
	}

	/** Slot N of the recent-colour history: its colour is read again when it draws and when it is tapped. */
	public static class RecentSwatchButton extends SwatchButton {

		public RecentSwatchButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			color = Functions.getRecentColor(context, mSlot);
		}

		@Override
		public void click() {
			// The colour is read before super.click so that activate() reports the current history
			// entry.
			color = Functions.getRecentColor(getContext(), mSlot);
			super.click();
		}

		@Override
		protected void activate() {
			mCallback.setPenColor(this, color, true, mSlot);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The colour is read again at each draw, so the swatch follows history changes made
			// elsewhere.
			color = Functions.getRecentColor(getContext(), mSlot);
			super.onDraw(canvas);
		}
	}
}
