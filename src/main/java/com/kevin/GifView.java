/*
 * setGifImage decodes the resource synchronously through GifDecoder, which calls back parseOk. On
 * the final successful callback the view takes the decoder's own frame list and starts a loop in
 * which nextFrame advances current, redraws and posts itself again with the new frame's delay.
 * schedule always removes the pending runnable first, so at most one step is queued; attaching and
 * detaching start and stop it.
 */
package com.kevin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * 播放GIF动画的View: the frames of the GIF given to setGifImage loop, each shown for its delay
 * (100 ms when the file gives less than 20 ms), scaled to fit inside the padding and centred.
 */
public class GifView extends View implements GifAction {
	private GifDecoder decoder;
	private List<Bitmap> frames;
	private int current = 0;
	private Rect dst = new Rect();

	// 切换到下一帧
	private Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			// The index wraps to frame 0 after the last frame; schedule posts nothing unless there
			// are at least two frames.
			current = (current + 1) % frames.size();
			invalidate();
			schedule();
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 设置GIF图片资源 (a .gif drawable or raw file); one that cannot be decoded leaves the view empty. */
	public void setGifImage(int resId) {
		// The old loop stops and the old frames are dropped before decoding, so a failed decode
		// leaves the view empty.
		removeCallbacks(nextFrame);
		frames = null;
		decoder = new GifDecoder(this);
		decoder.read(getResources().openRawResource(resId));
	}

	/** 解码回调: the frames are taken once the whole file is read (GifIndex -1). */
	@Override
	public void parseOk(boolean parseStatus, int GifIndex) {
		// Per-frame calls (index 0 and up) and failure are ignored.
		if (GifIndex == -1 && parseStatus) {
			frames = decoder.frames;
			current = 0;
			schedule();
			requestLayout();
			invalidate();
		}
	}

	private void schedule() {
		removeCallbacks(nextFrame);
		if (frames != null && frames.size() > 1) {
			int delay = decoder.delays.get(current);
			// The delay belongs to the frame now shown, so 0 ms becomes 100 ms while 40 ms stays
			// 40 ms.
			postDelayed(nextFrame, delay < 20 ? 100 : delay);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(nextFrame);
		super.onDetachedFromWindow();
	}

	// wrap_content时使用GIF的尺寸
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap first = frames == null ? null : frames.get(0);
		int w = getPaddingLeft() + getPaddingRight() + (first == null ? 0 : first.getWidth());
		int h = getPaddingTop() + getPaddingBottom() + (first == null ? 0 : first.getHeight());
		// resolveSize keeps the GIF size under wrap_content, caps it at an at-most limit and gives
		// way to an exact size.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int aw = getWidth() - getPaddingLeft() - getPaddingRight();
		int ah = getHeight() - getPaddingTop() - getPaddingBottom();
		if (frames == null || aw <= 0 || ah <= 0)
			return;
		Bitmap frame = frames.get(current);
		// For example, 300×200 of space and a 100×100 frame give scale 2, a 200×200 target and a
		// 50 px left offset.
		float scale = Math.min((float) aw / frame.getWidth(), (float) ah / frame.getHeight());
		int dw = Math.round(frame.getWidth() * scale), dh = Math.round(frame.getHeight() * scale);
		int left = getPaddingLeft() + (aw - dw) / 2, top = getPaddingTop() + (ah - dh) / 2;
		dst.set(left, top, left + dw, top + dh);
		canvas.drawBitmap(frame, null, dst, null);
	}
}
