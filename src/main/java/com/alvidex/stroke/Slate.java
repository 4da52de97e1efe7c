package com.alvidex.stroke;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

/**
 * The drawing surface. Strokes are drawn into the Slate's own bitmap, which is shown over the
 * background colour.
 */
public class Slate extends View {

	// One pen type for each tool in the drawer.
	public static final int TYPE_WHITEBOARD = 0;
	public static final int TYPE_FELTTIP = 1;
	public static final int TYPE_AIRBRUSH = 2;
	public static final int TYPE_WATERCOLOR = 3;

	private Bitmap mBitmap;
	private Canvas mCanvas;
	// the drawing as it was before the last stroke or painted picture
	private Bitmap mUndo;
	/**
	 * The empty flag that belongs with mUndo; undo restores both together.
	 */
	private boolean mUndoEmpty;
	private boolean mEmpty = true;
	// pictures painted before the Slate has a size, painted in order once it has one
	private final LinkedList<Bitmap> mPending = new LinkedList<Bitmap>();

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBackground = Color.WHITE;
	private int mPenColor = Color.BLACK;
	private int mPenType = TYPE_WHITEBOARD;
	private float mMinWidth = 2;
	private float mMaxWidth = 6;
	private float mLastX, mLastY;

	public Slate(Context context) {
		super(context);
	}

	public void setPenSize(float min, float max) {
		mMinWidth = min;
		mMaxWidth = max;
	}

	public void setPenColor(int color) {
		mPenColor = color;
	}

	public void setPenType(int type) {
		mPenType = type;
	}

	public void setDrawingBackground(int color) {
		mBackground = color;
		invalidate();
	}

	public boolean isEmpty() {
		return mEmpty;
	}

	public void clear() {
		mPending.clear();
		if (mBitmap != null) mBitmap.eraseColor(Color.TRANSPARENT);
		mUndo = null;
		mEmpty = true;
		invalidate();
	}

	public void undo() {
		if (mUndo == null) return;
		// Undo swaps in the saved copy rather than drawing it back, so mCanvas has to be pointed
		// at it. Clearing mUndo makes this a single step: a second undo does nothing.
		mBitmap = mUndo;
		mCanvas.setBitmap(mBitmap);
		mEmpty = mUndoEmpty;
		mUndo = null;
		invalidate();
	}

	private void rememberForUndo() {
		// This is a full-size copy, made at every touch down and every painted picture.
		mUndo = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		mUndoEmpty = mEmpty;
	}

	/**
	 * A new bitmap of the drawing, over the background colour when withBackground is set; null
	 * while the Slate has no size.
	 */
	public Bitmap copyBitmap(boolean withBackground) {
		if (mBitmap == null) return null;
		final Bitmap copy = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(copy);
		if (withBackground) canvas.drawColor(mBackground);
		canvas.drawBitmap(mBitmap, 0, 0, null);
		return copy;
	}

	/**
	 * Paints a picture onto the drawing, scaled to fit and centred.
	 */
	public void paintBitmap(Bitmap bitmap) {
		if (mBitmap == null) {
			mPending.add(bitmap);
			return;
		}
		rememberForUndo();
		// Slate 100x50, picture 10x10: scale = min(10, 5) = 5. The picture is drawn 50x50 with
		// left 25 and top 0, filling 25..75 by 0..50.
		final float scale = Math.min((float) mBitmap.getWidth() / bitmap.getWidth(), (float) mBitmap.getHeight() / bitmap.getHeight());
		final float left = (mBitmap.getWidth() - bitmap.getWidth() * scale) / 2;
		final float top = (mBitmap.getHeight() - bitmap.getHeight() * scale) / 2;
		// The right and bottom edges are width - left and height - top because the margins are
		// equal on both sides.
		mCanvas.drawBitmap(bitmap, null, new RectF(left, top, mBitmap.getWidth() - left, mBitmap.getHeight() - top), new Paint(Paint.FILTER_BITMAP_FLAG));
		mEmpty = false;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero width or height is skipped, since Bitmap.createBitmap refuses it; the old bitmap
		// and pending pictures wait for a real size.
		if (w == 0 || h == 0) return;
		final Bitmap old = mBitmap;
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		// The old drawing is kept at the top left, unscaled, and is cut off if the new size is
		// smaller.
		if (old != null) mCanvas.drawBitmap(old, 0, 0, null);
		// The saved undo copy has the old size, so it is dropped. Pending pictures are then
		// painted in order, and each one takes its own undo copy, so undo takes back only the last
		// one.
		mUndo = null;
		while (!mPending.isEmpty()) paintBitmap(mPending.removeFirst());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBackground);
		if (mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first size there is nothing to draw into, and returning false leaves the
		// event unconsumed.
		if (mBitmap == null) return false;
		// Only a down saves undo and moves the start point. Every other action, up included, draws
		// on from the last point. A down itself draws a zero-length segment, which leaves a dot.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			rememberForUndo();
			mLastX = event.getX();
			mLastY = event.getY();
		}
		// the points batched into a move event come first
		for (int i = 0; i < event.getHistorySize(); i++) {
			strokeTo(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i));
		}
		strokeTo(event.getX(), event.getY(), event.getPressure());
		// Set for any touch, a plain tap included.
		mEmpty = false;
		invalidate();
		return true;
	}

	private void strokeTo(float x, float y, float pressure) {
		// Pressure is clamped to 0..1, so the width stays between min and max. For example, min 2,
		// max 6 and pressure 0.5 give a width of 4.
		final float width = mMinWidth + (mMaxWidth - mMinWidth) * Math.max(0f, Math.min(1f, pressure));
		mPaint.setColor(mPenColor);
		if (mPenType == TYPE_AIRBRUSH) {
			// soft dabs a quarter of the width apart, building up where the pen lingers
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAlpha(0x30);
			// A move of 40 px at width 8 gives dabs every 2 px, so 20 dabs. Spacing is never under
			// 1 px, and there is at least one dab, so a pen held still keeps building up.
			final int steps = Math.max(1, (int) (Math.hypot(x - mLastX, y - mLastY) / Math.max(1f, width / 4)));
			for (int i = 1; i <= steps; i++) {
				mCanvas.drawCircle(mLastX + (x - mLastX) * i / steps, mLastY + (y - mLastY) * i / steps, width / 2, mPaint);
			}
		} else {
			// whiteboard: solid and round; felt tip: square and a little see-through; watercolor: a wide thin wash
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(mPenType == TYPE_FELTTIP ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
			mPaint.setStrokeWidth(mPenType == TYPE_WATERCOLOR ? width * 2 : width);
			// The alpha must be set after setColor, because setColor replaces the alpha with the
			// colour's own.
			mPaint.setAlpha(mPenType == TYPE_WATERCOLOR ? 0x60 : mPenType == TYPE_FELTTIP ? 0xC0 : 0xFF);
			mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);
		}
		mLastX = x;
		mLastY = y;
	}
}
