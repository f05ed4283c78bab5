/*
 * Draws the MEWS score dial from six settable fields. Each setter stores its value and calls
 * invalidate so onDraw repaints; setFullVersion also calls requestLayout because the default size
 * depends on it. onMeasure picks a default size in dp for the version, and onDraw fits a square
 * ring into the padded area. getRiskColor supplies one colour that onDraw uses for both the filled
 * arc and the number.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sytetix.android.R;

/**
 * The dial of a patient's MEWS score: an open ring filled in proportion to the score out of its
 * maximum, coloured by the risk, with the score in the middle. The full version (patient scores
 * screen) also shows the time of the score under it; the small one (score summary rows) shows only
 * the score. A stale score is drawn grey.
 */
public class MewsDial extends View {
	public enum Risk {
		Low, Medium, High
	}

	/**
	 * Canvas angles run clockwise from three o'clock, so the ring starts at the lower left (135°)
	 * and ends at the lower right (405°, which is 45°). This leaves a 90° gap at the bottom.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;
	private static final int TRACK_COLOR = 0xFFE0E0E0;
	private static final int MEDIUM_RISK_COLOR = 0xFFEF8F00;
	/**
	 * Converted to pixels in onMeasure, and used only as far as the parent's measure spec allows.
	 * For example, at density 2 the full dial asks for 320 px, but an AT_MOST spec of 200 px gives
	 * 200.
	 */
	private static final int DEFAULT_FULL_SIZE_DP = 160;
	private static final int DEFAULT_SMALL_SIZE_DP = 48;

	/**
	 * Stays 0 until set, and a maximum of 0 leaves the ring unfilled whatever the score.
	 */
	private int maxMewsNumber;
	private int mewsNumber;
	private Risk mewsCriticality = Risk.Low;
	private boolean fullVersion;
	private boolean stale;
	private String staleTime;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();

	public MewsDial(Context context) {
		this(context, null);
	}

	public MewsDial(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MewsDial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setColor(TRACK_COLOR);
		valuePaint.setStyle(Paint.Style.STROKE);
		valuePaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getMaxMewsNumber() {
		return maxMewsNumber;
	}

	public void setMaxMewsNumber(int maxMewsNumber) {
		this.maxMewsNumber = maxMewsNumber;
		invalidate();
	}

	public int getMewsNumber() {
		return mewsNumber;
	}

	public void setMewsNumber(int mewsNumber) {
		this.mewsNumber = mewsNumber;
		invalidate();
	}

	public Risk getMewsCriticality() {
		return mewsCriticality;
	}

	public void setMewsCriticality(Risk mewsCriticality) {
		this.mewsCriticality = mewsCriticality;
		invalidate();
	}

	public boolean isFullVersion() {
		return fullVersion;
	}

	public void setFullVersion(boolean fullVersion) {
		this.fullVersion = fullVersion;
		requestLayout();
		invalidate();
	}

	public boolean isStale() {
		return stale;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
		invalidate();
	}

	public String getStaleTime() {
		return staleTime;
	}

	/**
	 * The time of the score as shown under it in the full version.
	 */
	public void setStaleTime(String staleTime) {
		this.staleTime = staleTime;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int defaultSize = (int) ((fullVersion ? DEFAULT_FULL_SIZE_DP : DEFAULT_SMALL_SIZE_DP)
				* getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
	}

	private int getRiskColor() {
		// A stale score takes the stale colour whatever its risk.
		if (stale) {
			return getResources().getColor(R.color.mews_stale);
		}
		switch (mewsCriticality) {
		case High:
			return getResources().getColor(R.color.mews_data_text_high);
		case Medium:
			return MEDIUM_RISK_COLOR;
		default:
			return getResources().getColor(R.color.mews_data_text_low);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height);
		if (diameter <= 0) {
			return;
		}
		// The stroke is centred on the arc's path, so the bounds are inset by half its width to
		// keep it inside the view. For example, a 200 px full dial has a 16 px stroke and a 184 px
		// square starting 8 px in.
		float strokeWidth = diameter * (fullVersion ? 0.08f : 0.12f);
		float left = getPaddingLeft() + (width - diameter) / 2 + strokeWidth / 2;
		float top = getPaddingTop() + (height - diameter) / 2 + strokeWidth / 2;
		arcBounds.set(left, top, left + diameter - strokeWidth, top + diameter - strokeWidth);

		int color = getRiskColor();
		trackPaint.setStrokeWidth(strokeWidth);
		canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
		// Scores outside 0..max fill the ring not at all or completely.
		float fraction = maxMewsNumber > 0 ? Math.max(0f, Math.min(1f, mewsNumber / (float) maxMewsNumber)) : 0f;
		// For example, a score of 5 out of 14 gives a fraction of about 0.357, so the filled arc
		// sweeps about 96°.
		if (fraction > 0) {
			valuePaint.setStrokeWidth(strokeWidth);
			valuePaint.setColor(color);
			canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * fraction, false, valuePaint);
		}

		float centerX = arcBounds.centerX();
		float centerY = arcBounds.centerY();
		textPaint.setColor(color);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(diameter * (fullVersion ? 0.3f : 0.4f));
		// Centred on the text's own height, not its baseline.
		canvas.drawText(String.valueOf(mewsNumber), centerX, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		if (fullVersion && staleTime != null) {
			// Taken from the number's text size before that size is changed below. The time's
			// baseline is placed one ascent below this point, plus a gap of 4% of the diameter.
			// The bold flag, colour and size changed here are set again at the start of the next
			// draw.
			float numberBottom = centerY + textPaint.getTextSize() / 2;
			textPaint.setFakeBoldText(false);
			textPaint.setColor(getResources().getColor(R.color.mews_stale));
			textPaint.setTextSize(diameter * 0.1f);
			canvas.drawText(staleTime, centerX, numberBottom - textPaint.ascent() + diameter * 0.04f, textPaint);
		}
	}
}
