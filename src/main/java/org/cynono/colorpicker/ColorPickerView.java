/*
 * Keeps one opaque colour and its HSV form in step. setColor fills hsv from an int, while touches
 * rewrite hsv and rebuild the int. onDraw renders the gradients and both markers from hsv alone.
 * The strip or the square is chosen once per gesture, on the down event, so a drag that crosses
 * the gap keeps editing the same control. The listener hears touches and setColor(r, g, b), but
 * not the plain int setter.
 */
package org.cynono.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour from a saturation/value square (left) and a hue strip (right). Saturation grows
 * to the right and value upward, so a point of the square shows HSV (hue, x, 1 - y).
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * Told after every touch change and after setColor(r, g, b); while null, nobody is told.
	 */
	private OnColorChangedListener listener;
	private int color;
	/**
	 * Hue in degrees, saturation and value in 0..1; onDraw reads only this, so it must change
	 * together with color.
	 */
	private float[] hsv = new float[3];
	/**
	 * Set at ACTION_DOWN and reused by every later move of the same gesture.
	 */
	private boolean touch_hue;
	private Paint paint = new Paint();

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColor(0xFF000000);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		// The alpha byte is forced to 0xFF, so any colour is kept and later reported as opaque.
		this.color = color | 0xFF000000;
		Color.colorToHSV(this.color, hsv);
		invalidate();
	}

	public void setColor(int r, int g, int b) {
		setColor(Color.rgb(r, g, b));
		// The listener runs only after color and hsv have both been updated by the call above.
		if (listener != null)
			listener.colorChanged(color);
	}

	public int getColor() {
		return color;
	}

	private float strip_x() {
		// For a width of 320 the strip starts at x = 280.
		return getWidth() * 7 / 8f;
	}

	/** The square's width: it ends a little before the hue strip. */
	private float square_w() {
		// With that width of 320 the square is 280 - 10 = 270 wide.
		return strip_x() - getWidth() / 32f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float sx = square_w();
		float w = getWidth();
		float h = getHeight();
		int hue = Color.HSVToColor(new float[] {hsv[0], 1, 1});
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new LinearGradient(0, 0, sx, 0, 0xFFFFFFFF, hue, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, sx, h, paint);
		// This runs from transparent at the top to opaque black at the bottom and is drawn over
		// the white-to-hue fill, so value falls downward.
		paint.setShader(new LinearGradient(0, 0, 0, h, 0, 0xFF000000, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, sx, h, paint);
		int[] hues = new int[7];
		for (int i = 0; i < 7; ++i)
			hues[i] = Color.HSVToColor(new float[] {i * 60 % 360, 1, 1});
		paint.setShader(new LinearGradient(0, 0, 0, h, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(strip_x(), 0, w, h, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		// The ring is black on bright colours and white on dark ones.
		paint.setColor(hsv[2] > 0.5f ? 0xFF000000 : 0xFFFFFFFF);
		canvas.drawCircle(hsv[1] * sx, (1 - hsv[2]) * h, h / 40 + 2, paint);
		paint.setColor(0xFF000000);
		float y = hsv[0] / 360 * h;
		canvas.drawRect(strip_x(), y - 1, w - 1, y + 1, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = Math.max(0, Math.min(event.getX(), getWidth()));
		// y becomes a fraction of the height clamped to 0..1, so a drag above or below the view
		// pins to its edge.
		float y = Math.max(0, Math.min(event.getY() / getHeight(), 1));
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touch_hue = x >= strip_x();
				// THROUGH

			case MotionEvent.ACTION_MOVE:
				if (touch_hue)
					hsv[0] = Math.min(y * 360, 359.9f);
				else {
					// A point right of the square gives full saturation. With width 320, x = 275
					// gives min(275 / 270, 1) = 1.
					hsv[1] = Math.min(x / square_w(), 1);
					hsv[2] = 1 - y;
				}
				color = Color.HSVToColor(hsv);
				invalidate();
				if (listener != null)
					listener.colorChanged(color);
		}
		// Consuming every event, the down included, is what lets the later moves of the gesture
		// reach this view.
		return true;
	}
}
