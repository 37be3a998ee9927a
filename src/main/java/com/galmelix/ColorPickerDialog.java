/*
 * Shows a ring of banded color swatches around a center "OK" disc. Touching or dragging outside
 * the disc previews the color under the finger's angle. Pressing the disc and releasing inside it
 * confirms the preview. The confirmed color goes to ColorDialogRelay, which notifies the caller's
 * listener and closes the dialog. A small dot marks where the initial color sits on the ring.
 */
package com.galmelix;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * A simple dialog showing a slightly customized color picker.
 */
public class ColorPickerDialog extends Dialog {
	public interface ColorSelectListener {
		void onColorSelected(int color, SharedPreferences preferences);
	}

	private static class ColorWheelView extends View {
		/**
		 * Each swatch appears twice in a row, so the sweep gradient draws solid bands instead of
		 * blends.
		 */
		private final int[] colors;

		private Paint ringPaint;
		private Paint selectorPaint;
		private Paint textPaint;
		private Paint pointerPaint;
		private Paint currentPaint;

		private boolean centerSelected;
		private boolean pressed;
		private int diameter;
		private int initialColor;
		private ColorSelectListener listener;
		private SharedPreferences preferences;
		private Rect textBounds = new Rect();

		private double angle;

		ColorWheelView(final Context c, final ColorSelectListener listener, final int color,
				final SharedPreferences preferences) {
			super(c);
			selectorPaint = new Paint();
			textPaint = new Paint();
			pointerPaint = new Paint();
			this.initialColor = color;
			selectorPaint.setColor(initialColor);
			textPaint.setColor(Color.WHITE);
			this.listener = listener;
			this.preferences = preferences;

			final ArrayList<Integer> colorList = new ArrayList<Integer>();
			pointerPaint.setColor(initialColor);
			// Ten hues, each at two saturations and two brightness levels, followed by gray steps
			// from black to white.
			for (float i = 0; i < 360; i += 36) {
				colorList.add(Color.HSVToColor(new float[] { i, 0.9f, 0.8f }));
				colorList.add(Color.HSVToColor(new float[] { i, 0.4f, 0.8f }));
				colorList.add(Color.HSVToColor(new float[] { i, 0.9f, 0.5f }));
				colorList.add(Color.HSVToColor(new float[] { i, 0.4f, 0.5f }));
			}
			for (float i = 0; i <= 1.0f; i += 0.2f) {
				colorList.add(Color.HSVToColor(new float[] { 0, 0, i }));
			}
			final float[] colorSteps = new float[colorList.size() * 2];
			colors = new int[colorList.size() * 2];
			// Each swatch spans 1/n of the sweep. Its two copies sit at the band's start and end,
			// so no interpolation happens inside a band.
			float currentStep = 1.0f / colorList.size();
			float currentPos = 0f;
			int index = 0;
			for (final int clr : colorList) {
				colors[index] = clr;
				colorSteps[index] = currentPos;
				index++;
				currentPos += currentStep;
				colors[index] = clr;
				colorSteps[index] = currentPos;
				index++;
			}

			// Finds the initial color's ring angle by stepping one slot per entry until a match. A
			// match at index 0 gives one step, and no match gives a full turn.
			angle = 0;
			double step = Math.PI * 2.0 / colors.length;
			for (int i = 0; i < colors.length; i++) {
				angle += step;
				if (initialColor == colors[i])
					break;
			}

			final Shader s = new SweepGradient(0, 0, colors, colorSteps);

			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setShader(s);
			ringPaint.setStyle(Paint.Style.STROKE);

			currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			currentPaint.setColor(initialColor);
		}

		private int getCenterRadius() {
			// The center disc's radius is 12% of the diameter, and touch hit-testing uses the same
			// radius.
			return (int) (diameter * 0.12);
		}

		/**
		 * Computes integer luma with 0.299/0.587/0.114 weights. White gives 255, so black text is
		 * used; dark colors give white text.
		 */
		public static int contrastColor(final int color) {
			final double y = (299 * ((color >> 16) & 0xff) + 587 * ((color >> 8) & 0xff) + 114 * ((color >> 0) & 0xff)) / 1000;
			return y >= 128 ? Color.BLACK : Color.WHITE;
		}

		/**
		 * Maps a 0..1 position to an array index. Example: with 10 entries and pos 0.55, the index
		 * is (int)(0.55 × 9) = 4.
		 */
		private int colorAt(final int[] colors, final float pos) {
			if (pos <= 0)
				return colors[0];
			if (pos >= 1)
				return colors[colors.length - 1];
			final int count = colors.length;
			int index = (int) (pos * (count - 1));
			return colors[index];
		}

		private void drawLabel(final Canvas canvas, final Paint textPaint, final String label, final int size) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.getTextBounds(label, 0, label.length(), textBounds);
			// Scales the canvas so the label's width comes out at size pixels, until the restore below.
			canvas.save();
			// The scale makes the label's width come out at size pixels, and x and y center its
			// bounds on the origin.
			canvas.scale(size / ((float)textBounds.width()), size / ((float)textBounds.width()));
			final float x = -textBounds.width() / 2.0f - textBounds.left;
			final float y = textBounds.height() / 2.0f - textBounds.bottom;
			textPaint.setColor(contrastColor(currentPaint.getColor()));
			canvas.drawText(label, x, y, textPaint);
			canvas.restore();
		}

		private int getCenterX() {
			return diameter / 2;
		}

		private int getCenterY() {
			return diameter / 2;
		}

		@Override
		protected void onDraw(final Canvas canvas) {
			// Recomputes the pointer angle from the previewed color, while this.angle stays fixed
			// at the initial color for the marker dot.
			int color = currentPaint.getColor();
			float r = getCenterX() - ringPaint.getStrokeWidth() * 0.5f;

			double step = Math.PI * 2.0 / colors.length;
			double angle = 0;
			for (int i = 0; i < colors.length; i++) {
				angle += step;
				if (color == colors[i])
					break;
			}

			// While the center is pressed, draws an outline ring at full alpha when the finger is
			// inside the disc and at half alpha otherwise. setAlpha changes the paint's color, so
			// the color is put back and the paint returned to FILL afterward.
			if (pressed) {
				currentPaint.setStyle(Paint.Style.STROKE);
				currentPaint.setAlpha(centerSelected ? 255 : 128);
				canvas.drawCircle(getCenterX(), getCenterY(), r, currentPaint);
				currentPaint.setStyle(Paint.Style.FILL);
				currentPaint.setColor(color);
				pointerPaint.setColor(color);
			}

			// Everything after this translate is drawn relative to the view's center.
			canvas.translate(getCenterX(), getCenterY());
			canvas.drawLine(0, 0, (float)(Math.cos(angle) * (r - ringPaint.getStrokeWidth())), (float)(Math.sin(angle) * (r - ringPaint.getStrokeWidth())), pointerPaint);
			canvas.drawOval(new RectF(-r + ringPaint.getStrokeWidth(), -r + ringPaint.getStrokeWidth(), r - ringPaint.getStrokeWidth(), r - ringPaint.getStrokeWidth()), ringPaint);
			canvas.drawCircle(0, 0, getCenterRadius(), currentPaint);
			drawLabel(canvas, textPaint, "OK", getCenterRadius() / 2);

			// The initial-color marker sits at half the ring radius.
			float x = (float)(Math.cos(this.angle) * (r * 0.5f));
			float y = (float)(Math.sin(this.angle) * (r * 0.5f));

			canvas.drawOval(new RectF(x - currentPaint.getStrokeWidth(), y - currentPaint.getStrokeWidth(), x + currentPaint.getStrokeWidth(), y + currentPaint.getStrokeWidth()), selectorPaint);
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// Ignores the measure specs and sizes the view to the smaller display side minus 160
			// pixels.
			final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			final Display d = wm.getDefaultDisplay();
			diameter = Math.min(d.getWidth(), d.getHeight()) - 160;
			ringPaint.setStrokeWidth((int) (diameter * 0.1));
			setMeasuredDimension(diameter, diameter);
			// Pointer and marker strokes are 2% of the diameter, with a floor of 1 pixel. The
			// current paint's stroke has no floor.
			int strokeWidth = (int) (diameter * 0.02);
			if (strokeWidth < 1)
				strokeWidth = 1;
			pointerPaint.setStrokeWidth(strokeWidth);
			selectorPaint.setStrokeWidth(strokeWidth);
			currentPaint.setStrokeWidth((int) (diameter * 0.02));
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			float x = event.getX() - getCenterX();
			float y = event.getY() - getCenterY();
			// Uses the same radius as the drawn disc to decide whether the touch is in the center.
			final boolean inCenter = Math.sqrt(x * x + y * y) <= getCenterRadius();
			switch (event.getAction()) {
			// A down event outside the center has no break, so it falls through to MOVE and
			// previews a color immediately.
			case MotionEvent.ACTION_DOWN:
				pressed = inCenter;
				if (pressed) {
					centerSelected = true;
					invalidate();
					break;
				}
			case MotionEvent.ACTION_MOVE:
				// While the center is pressed, only redraws when the finger crosses the disc edge.
				if (pressed) {
					if (centerSelected == inCenter)
						break;
					centerSelected = inCenter;
				}
				else {
					float angle = (float)Math.atan2(y, x);
					// We need to make sure the angle is positive, so
					// atan ranging from -PI to PI has to be modified:
					float unit = angle / 6.283185f;
					// Example: a touch straight below the center gives atan2 = π/2, so unit =
					// 0.25. A touch up and right gives a negative angle, which is wrapped by
					// adding 1.
					if (unit < 0)
						unit += 1;
					int c = colorAt(colors, unit);
					currentPaint.setColor(c);
					pointerPaint.setColor(c);
				}
				invalidate();
				break;
			// Confirms only when the press began in the center and also ends there.
			case MotionEvent.ACTION_UP:
				if (pressed) {
					if (inCenter)
						listener.onColorSelected(currentPaint.getColor(), preferences);
					pressed = false;
					invalidate();
				}
				break;
			}
			return true;
		}
	}

	/**
	 * Left package-private because ColorDialogRelay reads it.
	 */
	ColorSelectListener listener;
	private final SharedPreferences preferences;

	private int color;

	public ColorPickerDialog(final Context context, final ColorSelectListener listener,
			final int initialColor, final SharedPreferences preferences) {
		super(context);

		this.listener = listener;
		color = initialColor;
		this.preferences = preferences;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view reports to the relay rather than to the listener directly, so a pick both
		// notifies and closes the dialog.
		final ColorDialogRelay relay = new ColorDialogRelay(this);
		setContentView(new ColorWheelView(getContext(), relay, color, preferences));
		setTitle("Select color");
	}
}
