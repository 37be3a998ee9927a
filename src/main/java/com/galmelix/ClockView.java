/*
 * A LinearLayout row that paints an analog clock face plus city, date and time text for one clock.
 * The clock's name, zone and color live in SharedPreferences under keys prefixed with its clock
 * number. The owner calls init once to load the DST label and install listeners, then calls update
 * with a Calendar repeatedly. update rereads name and zone, formats the time text, recomputes the
 * face geometry and invalidates; onDraw then renders from those fields. A press on the face square
 * dims it and draws a drag handle, setAnimate makes the hour and minute hands ease toward the true
 * time, and removeClock and saveClock rewrite the numbered entries.
 */
package com.galmelix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class ClockView extends LinearLayout implements ColorPickerDialog.ColorSelectListener {

	/**
	 * Invoked at the start of every touch event, before this view sets its own preventSecondHand.
	 */
	private VoidCallback dragListener;
	/**
	 * Set by each update; when true the second hand is not drawn and long presses open no menu.
	 */
	boolean hideSecondHand;
	/**
	 * Read by the long-click menu, which offers Delete only when more than one clock exists.
	 */
	int overallClockCount;
	/**
	 * True while a finger is down on the face square: face and hands are drawn at half alpha and
	 * the drag handle appears, while the second hand is gated only by hideSecondHand.
	 */
	boolean preventSecondHand;
	/**
	 * Whether the newly formatted time text equals the text at the last draw; update uses it to
	 * repaint only the face square.
	 */
	boolean timeUnchanged = false;

	Paint paint = new Paint();
	/**
	 * Multipliers applied to 255 for the color of markers and hands, chosen per draw from day or
	 * night.
	 */
	private float redScale = 1f, greenScale = 1f, blueScale = 1f;
	/**
	 * Time text at the last draw; onTouchEvent blanks it so the next update repaints the whole
	 * row.
	 */
	String lastTime = "";
	Path handPath = new Path();
	RectF bounds = new RectF();
	/**
	 * Face geometry set by update; a radius below 1 means no update has run yet, and drawFace then
	 * derives its own.
	 */
	float centerX, centerY, radius;
	/**
	 * Displayed hand positions as fractions of a full turn, which lag behind the true values while
	 * animating.
	 */
	float hourAngle, minuteAngle;
	/**
	 * Hour (0-23) and minute from the last update, from which drawFace derives the hand positions.
	 */
	private float hourValue = 0, minuteValue = 0;
	private int seconds = 0;
	private int milliseconds = 0;

	private int hour;
	private CharSequence amPmText = "";
	private CharSequence dstSuffix = "";
	private CharSequence dstText;
	private String date = "";
	private String dateShort = "";
	String city = "";
	private String time = "";
	private String timeZone = "";
	private boolean is24Hour;
	/**
	 * System time format, pointed at the calendar's zone in update before each use.
	 */
	final private java.text.DateFormat timeFormat;

	/**
	 * Screen density scale that sizes text and row height; at 1.1 or more the 60 minor ticks are
	 * drawn too.
	 */
	private float densityFactor;
	private boolean hourAnimating = false;
	private boolean minuteAnimating = false;
	/**
	 * Base color of the row's gradient, persisted as "<clockNumber> Color".
	 */
	int color;
	private int minute;
	/**
	 * 1-based position that prefixes every preference key of this clock.
	 */
	int clockNumber;

	public ClockView(Context context) {
		super(context);
		// Starts from the system 12/24-hour setting; setB24 can override it.
		is24Hour = android.text.format.DateFormat.is24HourFormat(getContext());
		setId(R.id.drag_handle);
		timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
	}

    /**
     * Construct path to draw a hand
     * @param tailX      X of the hand's tail (x dimension is horizontal, to the right)
     * @param tailY      Y of the hand's tail (y dimension is vertical, to the bottom) 
     * @param centerX    X of hand's center
     * @param centerY    Y of hand's center
     * @param halfWidth  Half-width of the hand
     * @param inset      Vertical distance between tips and tail/center of the hand
     * @return Constructed path
     */
    private Path buildHandPath(int tailX, int tailY, int centerX, int centerY, int halfWidth, int inset) {
        // The outline is a double-pointed shape: a wide tip (halfWidth) at each end joined by a
        // stem a third as wide (integer division, e.g. 25/3 = 8). Insets are applied on y only, so
        // it assumes a vertical tail-to-center axis, as the drag handle uses.
        Path handPath = new Path();
        handPath.moveTo(tailX, tailY);
        handPath.lineTo(tailX + halfWidth, tailY + inset);
        handPath.lineTo(tailX + halfWidth/3, tailY + inset);  // Tail part
        handPath.lineTo(centerX + halfWidth/3, centerY - inset);
        handPath.lineTo(centerX + halfWidth, centerY - inset);
        handPath.lineTo(centerX, centerY);
        handPath.lineTo(centerX - halfWidth, centerY - inset);
        handPath.lineTo(centerX - halfWidth/3, centerY - inset);
        handPath.lineTo(tailX - halfWidth/3, tailY + inset);
        handPath.lineTo(tailX - halfWidth, tailY + inset);
        handPath.close();
        return handPath;
    }

	private void drawClock(Canvas canvas) {
		drawFace(canvas, centerX, centerY, radius);
	}

	private void drawFace(Canvas canvas, float x, float y, float radius) {
		// Records this text as drawn, the baseline for update's unchanged-time check.
		lastTime = time;
		// Same geometry as update; e.g. a 300x150 view gives radius min(150, 75)/1.2 = 62.5 and x
		// = 77.5.
		if (radius < 1) {
            float w = (float)getWidth() / 2, h = (float)getHeight() / 2;
            y = h;
            radius = (w < h ? w : h) / 1.2f;
			x = radius + 15;
		}

        // The face background is drawn at half opacity while the clock is held for dragging.
        float alpha = preventSecondHand ? 0.5f : 1f;

        // This either directly writes to paint or computes auxiliary values for use with it:
		if (hour < 7 || hour > 20) {
			// Night starts at beginning of 21:00 and ends at beginning of 7:00
            paint.setARGB((int)(255 * alpha), 25, 25, 25);
            // Night markings are white (scale 1); by day they are dark gray (0.1 × 255 = 25) on
            // the light face.
            redScale = greenScale = blueScale = 1f;
        } else {
			// Day
            paint.setARGB((int)(255 * alpha), 229, 229, 229);  // normal background
            redScale = greenScale = blueScale = .1f;
		}

        // The face is drawn slightly shifted to the right
		x += 5;

        // Face background
		bounds.set(x - (int) radius, y - (int) radius, x + (int) radius, y + (int) radius);
		canvas.drawOval(bounds, paint);

        // Hour on a 12-hour dial, e.g. 15 becomes 3.
        int hour12 = (int)(hourValue % 12);

        // Round spot in inner circle:
        paint.setARGB((int)(255 * alpha), (int)(redScale * 255),  (int)(greenScale * 255), (int)(blueScale * 255));
        paint.setStyle(Paint.Style.FILL);
		float partRadius = radius * 0.1f;
		bounds.set(x - partRadius, y - partRadius, x + partRadius, y + partRadius);
		canvas.drawOval(bounds, paint);
 
        // (Inner) circle
        paint.setARGB((int)(255 * alpha), (int)(redScale * 255),  (int)(greenScale * 255), (int)(blueScale * 255));
        paint.setStyle(Paint.Style.STROKE);
		float strokeWidth = radius * 0.05f;
		paint.setStrokeWidth(strokeWidth);
		bounds.set(x - (int) radius, y - (int) radius, x + (int) radius, y + (int) radius);
		canvas.drawOval(bounds, paint);
 
        // Markers
        float upperHourMarker = radius * 0.55f;
        float upperMinuteMarker = radius * 0.85f;
        float lowerMarker = radius * 0.9f;
        float mediumMinuteMarker = radius * 0.70f;

        handPath.reset();

        // Minutes including seconds and milliseconds, e.g. 30 min 15.5 s gives 30.258.
        float minutePlusFraction = (float)minuteValue + (float)(seconds + (float)milliseconds/1000)/60;
		float exactMinutePercentage = minutePlusFraction / 60;
		// Hours on the dial as a decimal, e.g. 3:30 gives 3.5, which is divided by 12 below to
		// give 0.29 of a turn.
		float exactHourPercentage = hour12 + exactMinutePercentage;

        float minuteAlpha = preventSecondHand ? 0.5f : 1f;
        paint.setARGB((int)(255 * minuteAlpha), (int)(redScale * 255),  (int)(greenScale * 255), (int)(blueScale * 255));

        // Hour markers
        for (int i = 0; i < 12; i++) {
            if (i % 3 == 0)
                addHand(handPath, radius * 0.080f, (float)i / 12, x, y, mediumMinuteMarker, lowerMarker, false);
            else
                addHand(handPath, radius * 0.060f, (float)i / 12, x, y, mediumMinuteMarker, lowerMarker, false);
        }
        
        if (densityFactor >= 1.1) {
            // Lesser minute markers, drawn only with a higher density factor
            for (int i = 0; i < 60; i++) {
                // Thin ticks from 0.85 to 0.90 of the radius, one per minute.
                addHand(handPath, radius * 0.0125f, (float)i / 60, x, y, upperMinuteMarker, lowerMarker, false);
            }
        }

        float handAlpha = preventSecondHand ? 0.5f : 1f;
        paint.setARGB((int)(255 * handAlpha), (int)(redScale * 255),  (int)(greenScale * 255), (int)(blueScale * 255));

		float hourPointPercentage = exactHourPercentage / 12;
	    // While animating, each draw moves the hand by 0.01 plus a twentieth of the remaining gap,
	    // until it comes within 0.02 of a turn and snaps; e.g. going from 0 to 0.5, the first step
	    // is 0.035.
	    if (hourAnimating && Math.abs(hourAngle - hourPointPercentage) < 0.02) {
      	    hourAnimating = false;
    	}
    
        if (hourAnimating) {
            if (hourAngle < hourPointPercentage)
                hourAngle += 0.01 + Math.abs(hourAngle - hourPointPercentage)/20;
            else
                hourAngle -= 0.01 + Math.abs(hourAngle - hourPointPercentage)/20;
        } else {
            hourAngle = hourPointPercentage;
        }

        // The minute hand eases the same way toward its own fraction; isAnimating stays true until
        // both hands have snapped.
        if (minuteAnimating && Math.abs(minuteAngle - exactMinutePercentage) < 0.02) {
            minuteAnimating = false;
        }
        
        if (minuteAnimating) {
            if (minuteAngle < exactMinutePercentage)
                minuteAngle += 0.01 + Math.abs(minuteAngle - exactMinutePercentage)/20;
            else
                minuteAngle -= 0.01 + Math.abs(minuteAngle - exactMinutePercentage)/20;
        } else {
            minuteAngle = exactMinutePercentage;
        }

        // Hour and minute hands:
        addHand(handPath, radius * 0.14f, hourAngle, x, y, strokeWidth, upperHourMarker, true);
        addHand(handPath, radius * 0.14f, minuteAngle, x, y, strokeWidth, upperMinuteMarker, true);
        paint.setStyle(Paint.Style.FILL);
        // One fill draws all markers and both hands, since each was appended to handPath.
        canvas.drawPath(handPath, paint);

        // Second hand
        redScale = 1;  greenScale = 1;  blueScale = 1;
        paint.setARGB((int)(255 * handAlpha), (int)(redScale * 155),  (int)(greenScale * 15), (int)(blueScale * 15));
        if (!hideSecondHand) {
            handPath.reset();
            // A thin bar from half the stroke width to 0.9 of the radius, followed by a center dot
            // whose radius is the stroke width.
            addHand(handPath, radius * 0.030f, (float)(seconds + (float)milliseconds/1000)/60, x, y, strokeWidth/2, lowerMarker, false);
            canvas.drawPath(handPath, paint);
            bounds.set(x - strokeWidth/1, y - strokeWidth/1, x + strokeWidth/1, y + strokeWidth/1);
            canvas.drawOval(bounds, paint);
        }

        // Drag handle while the clock is held down
        if (preventSecondHand) {
        	// The handle is a vertical double-pointed shape near the left edge of the face,
        	// spanning its height minus radius/50 at the top and bottom; it is filled blue, then
        	// outlined in translucent green.
        	float width = radius / 5f;
        	int handle_left = (int)(x - radius + width);
        	int handle_top = (int)(y - radius + radius / 50);
        	int handle_right = handle_left;
        	int handle_bottom = (int)(y + radius - radius / 50);
        	int handle_curve = (int)width + 5;
        	int handle_curve_height = (int)(radius / 3) + 5;

            paint.setARGB(255, (int)(redScale * 15), (int)(greenScale * 15), (int)(blueScale * 155));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(buildHandPath(handle_left, handle_top, handle_right, handle_bottom, handle_curve, handle_curve_height), paint);
    
            paint.setStrokeWidth(5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setARGB((int)(0.80f * 255), (int)(redScale * 15), (int)(greenScale * 255), (int)(blueScale * 15));
            canvas.drawPath(buildHandPath(handle_left, handle_top, handle_right, handle_bottom, handle_curve, handle_curve_height), paint);
            
            // Fill is restored so the text below is drawn solid rather than outlined.
            paint.setStyle(Paint.Style.FILL);
        }

        // Text starts at x = 2·radius + 40: city in white, then date and time in light gray, with
        // wider line spacing above density 1.1.
        paint.setARGB(255, 255, 255, 255);
		paint.setTextSize(18f * densityFactor);
        canvas.drawText(city, radius * 2 + 40, 22 * densityFactor, paint);
        paint.setARGB(255, 215, 215, 215);
		paint.setTextSize(16f * densityFactor);
		canvas.drawText(date, radius * 2 + 40, (densityFactor > 1.1 ? 44 : 40) * densityFactor, paint);
		canvas.drawText(time, radius * 2 + 40, (densityFactor > 1.1 ? 64f : 58f) * densityFactor, paint);
	}

    /**
     * Extend a path with the drawing of a hand
     * @param path     The path to be extended with the hand
     * @param width    Width of the hand
     * @param cycle    Fraction [0,1] along a cycle around 
     * @param centerX  X of the rotation center
     * @param centerY  Y of the rotation center
     * @param startR   Radial coordinate of the start of the hand (0 = at the center)
     * @param endR     Radial coordinate of the end of the hand (0 = at the center)
     * @param fill     Draw a pointed hand instead of a rectangular one
     */
    private static void addHand(
            Path path, float width, float cycle, float centerX, float centerY, float startR, float endR, boolean fill) {
        // Maps the fraction to an angle with 0 pointing up and turning clockwise, since screen y
        // points down; e.g. 0.25 gives 0 rad, pointing right.
        double angle = (float) ((cycle * Math.PI * 2 - Math.PI / 2) % (2 * Math.PI));
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        float x1 = centerX + cos * startR;
        float y1 = centerY + sin * startR;

        float x2 = centerX + cos * endR;
        float y2 = centerY + sin * endR;

        // Perpendicular:
        float dx = y2 - y1;
        // The hand direction rotated 90°; startR and endR must differ, or its length is 0.
        float dy = - (x2 - x1);

        // Vector of length (0.5 * width):
        float scale = width / 2 / (float) Math.sqrt(dx*dx + dy*dy);
        // Offset of half the width to each side of the hand's axis.
        float offX = dx * scale;
        float offY = dy * scale;

        path.moveTo(x1 - offX, y1 - offY);

        if (!fill) {  // Rectangular hand
            path.lineTo(x2 - offX, y2 - offY);
            x2 += offX;
            y2 += offY;
        }
        // With fill the far end is the unshifted tip, giving a triangle; otherwise x2 and y2 were
        // moved to the rectangle's fourth corner.
        path.lineTo(x2, y2);
        path.lineTo(x1 + offX, y1 + offY);
        path.close();
    }
 
    /**
     * @param color        base color of the gradient
     * @param animateTime  use a lighter lower gradient color
     */
    private void setGradientBackground(int color, boolean animateTime) {
        float[] hsvColorArray0 = new float[3];
        float[] hsvColorArray1 = new float[3];
        float[] hsvTimerColorArray = new float[3];
        
        // The top color keeps hue and saturation at 7/8 of the base brightness. The bottom is 3/8
        // of it, or with animateTime 9/10 of the top; e.g. value 0.8 gives a 0.7 top and either a
        // 0.3 or a 0.63 bottom.
        Color.colorToHSV(color, hsvColorArray0);
        Color.colorToHSV(color, hsvColorArray1);
        if (hsvColorArray0[1] > 0) {  // Non-gray color
    		hsvColorArray0[2] = hsvColorArray0[2] * 7f/8;
    		hsvColorArray1[2] = hsvColorArray1[2] * 3f/8;
     	
    		hsvTimerColorArray[0] = hsvColorArray0[0];
    		hsvTimerColorArray[1] = hsvColorArray0[1];
    		hsvTimerColorArray[2] = hsvColorArray0[2];
        } else {
        	// Gray color
    		hsvColorArray0[2] = hsvColorArray0[2] * 7f/8;
    		hsvColorArray1[2] = hsvColorArray1[2] * 3f/8;

    		hsvTimerColorArray[0] = hsvColorArray0[0];
    		hsvTimerColorArray[1] = hsvColorArray0[1];
    		hsvTimerColorArray[2] = hsvColorArray0[2];
        }
        int gradientColor0 = Color.HSVToColor(hsvColorArray0);
        int gradientColor1;
        if (! animateTime) 
        	gradientColor1 = Color.HSVToColor(hsvColorArray1);
        else  {
        	hsvTimerColorArray[2] = hsvTimerColorArray[2] * 9f/10;
        	gradientColor1 = Color.HSVToColor(hsvTimerColorArray);
        }

        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{gradientColor0, gradientColor1});
        gradientDrawable.setCornerRadius(0);
        this.setBackgroundDrawable(gradientDrawable);
    }

	private View.OnLongClickListener createLongClickListener(final SharedPreferences preferences) {
    	return new ClockLongClickListener(this, preferences);
	}

	/**
	 * Shows a single-line field prefilled with the current name. OK passes the text to
	 * RenameClickListener, which stores it under "<clockNumber> Name"; Cancel only closes the
	 * dialog.
	 */
	final void showRenameDialog(SharedPreferences preferences) {
		AlertDialog.Builder renameAlert = new AlertDialog.Builder(getContext());

		renameAlert.setTitle(getContext().getText(R.string.renameClock));

		EditText input = new EditText(getContext());
		String oldName = city;
		input.setSingleLine();
		input.setText(oldName);
		renameAlert.setView(input);

		renameAlert.setPositiveButton(getContext().getText(R.string.ok), new RenameClickListener(this, input, preferences));

		renameAlert.setNegativeButton(getContext().getText(R.string.cancel), new CancelClickListener(this));

		renameAlert.show();
	}  // end of showRenameDialog

	@Override
	public void onColorSelected(int toColor, SharedPreferences preferences) {
		color = toColor;
		setGradientBackground(toColor, false);

		// Store the setting:
        SharedPreferences.Editor e = preferences.edit();
        e.putInt(clockNumber + " Color", toColor);
        e.commit();
	}

	public void updateHeight(int overallNumber, boolean fullGroup) {
		// Fixed row height of 75 scaled by density, e.g. 112 px at density 1.5.
		setHeight((int) (75 * densityFactor));
	}

	/**
	 * Rebuilds the numbered list without this clock. It scans entries 1, 2, … until a blank name,
	 * skips the one matching clockNumber, rewrites the survivors as 1..n-1 and blanks entry n.
	 * E.g. with clocks 1-3 and clockNumber 2, entries 1 and 2 become the old 1 and 3, and entry 3
	 * is blanked.
	 */
	public void removeClock(SharedPreferences preferences) {
    	int clockNo = 1;
    	// Entry 1 falls back to Berlin, while later entries default to a blank name, which ends
    	// the scan.
    	String zone = preferences.getString(clockNo + " Zone", "Europe/Berlin");
    	String name = preferences.getString(clockNo + " Name", "Berlin");
    	color = preferences.getInt(clockNo + " Color", 0xFF444444);
    	ArrayList<String> names = new ArrayList<String>();
    	ArrayList<String> zones = new ArrayList<String>();
    	ArrayList<Integer> colors = new ArrayList<Integer>();

    	while (true) {
        	if (clockNo != clockNumber) {
        		names.add(name);
        		zones.add(zone);
                colors.add(color);
        	}
    		clockNo++;
        	zone = preferences.getString(clockNo + " Zone", "");
        	name = preferences.getString(clockNo + " Name", "");
            color = preferences.getInt(clockNo + " Color", 0xFF444444);
    		if (name == null || name.length() <= 0) {
    			break;
    		}
    	}  // end while
    	
    	SharedPreferences.Editor e = preferences.edit();
    	
    	int startNo = 1;
    	int lastNo = 0;
    	for (int i = startNo; i <= names.size(); i++) {
    		e.putString(i + " Name", names.get(i - 1));
			e.putString(i + " Zone", zones.get(i - 1));
			e.putInt(i + " Color", colors.get(i - 1));
			lastNo = i;
    	}
    	// lastNo stays 0 only when no clock survives, e.g. a single clock removing itself, and
    	// then no entry is changed.
    	if (lastNo > 0) {
    		// Drop the last line via blanking:
    		int lineNo = lastNo + 1;
    		e.putString(lineNo + " Name", "");
            e.putString(lineNo + " Zone", "");
            e.putInt(lineNo + " Color", 0xFF444444);
    	}
    	e.commit();

		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getContext().getApplicationContext(),
				getContext().getText(R.string.removedClockFor) + " " + city, duration);
		toast.show();
	}

	/**
	 * Rereads name and zone from preferences on every call, so renames and zone changes stored
	 * elsewhere show up here.
	 */
	public void update(Calendar calendar, String dateText, boolean hideSecond, String dateShortText, SharedPreferences preferences) {
        timeZone = preferences.getString(clockNumber + " Zone", "");
        city = preferences.getString(clockNumber + " Name", "");

		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		seconds = calendar.get(Calendar.SECOND);
		milliseconds = calendar.get(Calendar.MILLISECOND);
		
        // A nonzero DST offset makes the suffix a space plus the localized DST label loaded in
        // init.
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        dstSuffix = dstOffset != 0 ? " " + dstText : "";
  
      	this.date = dateText;
      	this.dateShort = dateShortText;
		this.hideSecondHand = hideSecond;

		int hourOfDay = hour;
		hourValue = hourOfDay;
		minuteValue = minute;
		if (!is24Hour)
			hourOfDay = hourOfDay % 12;
		if (!is24Hour && hourOfDay == 0)
			hourOfDay = 12;
		this.time = "" + hourOfDay + ":" + (minute < 10 ? ("0" + minute) : minute) + " " + (is24Hour ? "" : amPmText)
				+ dstSuffix;
		
        // Update new time string
		timeFormat.setTimeZone(calendar.getTimeZone());
		// Formatted in the calendar's own zone with the system format, so it follows the locale
		// and the 12/24-hour setting.
		this.time = timeFormat.format(calendar.getTime())+ " " + dstSuffix;
		
		// Determine that timeUnchanged AFTER the new "time" string has been set
		timeUnchanged = (time.equals(lastTime));

  		// Same geometry as drawFace's fallback: the smaller half-dimension divided by 1.2 gives
  		// the radius, and the center sits radius + 15 from the left.
  		centerX = (float)getWidth() / 2;
        centerY = (float)getHeight() / 2;
        radius = (centerX < centerY ? centerX : centerY) / 1.2f;
        centerX = radius + 15;

        // When only the hands moved, just the face square is repainted; a changed time text
        // repaints the whole row, text included.
        if (! timeUnchanged) {
        	invalidate(); // Draw this clock's whole face
        } else {
        	invalidate((int)(centerX - radius), (int)(centerY - radius), (int)(centerX + radius), (int)(centerY + radius));
        }
	}
	
	public boolean isAnimating() {
		// True until both hands have eased onto their targets in drawFace.
		return hourAnimating || minuteAnimating;
	}

    /**
     * The number picks which preference entries update, saveClock and removeClock read and write.
     */
    public void setClockNumber(int clockNumber, SharedPreferences preferences) {
        this.clockNumber = clockNumber;
    }

    /**
     * Loads the DST label that update appends, so it should run before the first update; it also
     * makes the view focusable, clickable and long-clickable and installs its listeners.
     */
    public void init(SharedPreferences preferences) {
		paint.setAntiAlias(true);
		dstText = getContext().getText(R.string.dst);

		setFocusable(true);
		setClickable(true);
		setLongClickable(true);
		setOnLongClickListener(createLongClickListener(preferences));
		setOnFocusChangeListener(new ClockFocusListener(this));

		setOnTouchListener(new ClockTouchListener(this));
	}

	/**
	 * Writes the current name, zone and color back to this clock's numbered entries.
	 */
	public void saveClock(SharedPreferences preferences) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString(clockNumber + " Name", this.getCity());
        e.putString(clockNumber + " Zone", this.getTimeZone());
        e.putInt(clockNumber + " Color", this.getColor());
        e.commit();
	}
 
	public String getCity() {
		return city;
	}

	public int getClockNumber() {
		return clockNumber;
	}

	public int getColor() {
		return color;
	}

	public String getDate() {
		return date;
	}

	public String getDateShort() {
		return dateShort;
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return 30;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return 30;
	}

	public String getTime() {
		return time;
	}

	public String getTimeZone() {
		return timeZone;
	}

    @Override
	protected void onDraw(Canvas canvas) {
		drawClock(canvas);
	}

	@Override
  	public boolean onTouchEvent(MotionEvent event) {
   		// A blank lastTime forces the next update to repaint the whole row.
   		lastTime = "";
        if (dragListener != null) {
        	dragListener.call();  // Resets preventSecondHand, if set
        }
        // Touches with x below the view's height, roughly the face square, reset the gradient and
        // set the held state only on a press-down. Returning false leaves the event unconsumed
        // here. Touches on the text area clear the held state and get normal view handling.
        if (event.getX() < getHeight()) {
        	setGradientBackground(color, false);

        	preventSecondHand = (event.getAction() == MotionEvent.ACTION_DOWN);
        	return false;
        } else {
        	preventSecondHand = false;
        }

        return super.onTouchEvent(event);
    }

	public void setAnimate(boolean animateToGo) {
		// While true, drawFace moves both hands a step per draw instead of jumping to the time.
		hourAnimating = animateToGo;
		minuteAnimating = animateToGo;
	}

	public void setB24(boolean b24) {
		this.is24Hour = b24;
	}

	public void setCityName(String toName) {
		this.city = toName;
	}

	public void setColor(int toColor) {
		color = toColor;
		setGradientBackground(toColor, false);
	}
	
	public void setDensityFactor(float densityFactor) {
		this.densityFactor = densityFactor;
	}
	
	public void setHeight(int height) {
		// Replaces the layout params with a fixed width of 50 and the given height.
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(50, height);
		setLayoutParams(layoutParameters);
		requestLayout();
	}

	public void setMyDragListener(VoidCallback dragListener) {
		this.dragListener = dragListener;
	}

	public void setOverallClockCount(int clockCount) {
		this.overallClockCount = clockCount;
	}

	public void setPreventSecondHand(boolean preventSecondHand) {
		this.preventSecondHand = preventSecondHand;
	}

	public void setTimeZone(String toZone) {
		this.timeZone = toZone;
	}

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("ClockView");
        sb.append("{");
        sb.append(", clockNumber=").append(clockNumber);
        sb.append(", city='").append(city).append('\'');
        sb.append(", timeZone='").append(timeZone).append('\'');
        sb.append('}');
        return sb.toString();
    }

}  // end of class
