/*
 * Draws a speech-bubble outline, a pill-shaped body with a curved tail at its lower left, and
 * holds a text field inside the body, with an optional clear button at its right edge. init reads
 * XML attributes, sets up the stroke paint and adds the children. onMeasure works out every
 * geometry field (arc rects, tail points, body rect) and sizes the children to the body. onLayout
 * and onDraw only read those fields, so both rely on a measure pass having run first.
 */
package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sytetix.android.R;

/**
 * |---------|
 * |         |
 * |         |
 * |--\___/--|
 * \  /
 * ||
 */

public class StatusBubbleView extends RelativeLayout {

    /**
     * Stroke width in dp, converted to pixels in init; replaced only when the stroke width
     * attribute is positive.
     */
    private static final float DEFAULT_STROKE_WIDTH_DP = 1f;
    /**
     * Share of the drawable height given to the body; the rest is the tail. With a drawable height
     * of 100, the body is 75 and the tail 25.
     */
    private static final float BUBBLE_HEIGHT_RATIO = 0.75f;
    /**
     * Turns the tail height into the horizontal tail span extraWidth: 25 * 0.95664 ≈ 23.9.
     */
    private static final float BUBBLE_WIDTH_RATIO = 0.95664f;
    /**
     * Fraction of extraWidth from the tail tip to where the first tail curve leaves the bottom
     * edge: 23.9 * 0.2523 ≈ 6.0.
     */
    private static final float WIDTH_RATIO = 0.2523255f;


    private RectF drawableView = new RectF();
    /**
     * When true, onMeasure moves the tail tip x to the left circle centre on each pass; init
     * clears it when an attribute supplies the x.
     */
    private boolean updateBubbleBottomLeft = true;
    /**
     * Pixel x of the tail tip; -1 means no attribute value was given.
     */
    private float bubbleRootLeftMostX = -1;
    private PointF leftHalfCircleCenter = new PointF();
    private PointF rightHalfCircleCenter = new PointF();
    /**
     * Tip of the tail, at the bottom of the drawable area; both tail curves end here.
     */
    private PointF bubbleRootLeftMostPoint = new PointF();
    private PointF bubbleRootMiddlePoint = new PointF();
    private PointF bubbleRootRightMostPoint = new PointF();
    private RectF leftHalfCircleRect = new RectF();
    private RectF rightHalfCircleRect = new RectF();
    /**
     * Body rectangle, without the tail; the children are sized to it and placed in it.
     */
    private RectF bubbleView = new RectF();

    private Paint paint = new Paint();
    /**
     * Reused for both tail curves; configurePathToCurve resets it before each one.
     */
    private Path path = new Path();

    private EditText output;
    private ImageView imageView;
    private boolean isClearEnabled = false;
    private boolean isEditingEnabled = false;


    public StatusBubbleView(Context context) {
        super(context);
        init(null);
    }

    public StatusBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StatusBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        int textColor = getContext().getResources().getColor(R.color.d_gray);
        String hint = null;
        String text = null;
        int color = getContext().getResources().getColor(R.color.status_bubble_outline_gray);
        float strokeWidth = DEFAULT_STROKE_WIDTH_DP;

        if (attrs != null) {
            // No default style is used; the array is recycled in the finally block even if a read
            // throws.
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.StatusBubbleView, 0, 0);
            try {
                isEditingEnabled = arr.getBoolean(R.styleable.StatusBubbleView_bubbleEditingEnabled, false);
                isClearEnabled = arr.getBoolean(R.styleable.StatusBubbleView_bubbleTextClearEnabled, false);
                CharSequence hintStr = arr.getText(R.styleable.StatusBubbleView_android_hint);
                CharSequence textStr = arr.getText(R.styleable.StatusBubbleView_android_text);
                bubbleRootLeftMostX = arr.getDimension(R.styleable.StatusBubbleView_bubbleRootLeftMostX, -1);
                // The -1 default makes only positive values override the stroke width.
                float lineWidth = arr.getDimension(R.styleable.StatusBubbleView_bubbleStrokeWidth, -1);
                if (lineWidth > 0f) {
                    strokeWidth = lineWidth;
                }
                color = arr.getColor(R.styleable.StatusBubbleView_bubbleOutlineColor, color);
                // String concatenation turns the CharSequence into a plain String, so any styling
                // spans are dropped.
                hint = hintStr != null ? hintStr + "" : null;
                text = textStr != null ? textStr + "" : null;
                textColor = arr.getColor(R.styleable.StatusBubbleView_android_textColor, textColor);
            } finally {
                arr.recycle();
            }
        }

        //if the bubble root point is provided strictly do not change it
        if (bubbleRootLeftMostX >= 0) {
            updateBubbleBottomLeft = false;
        }

        // A ViewGroup skips onDraw unless this flag is cleared; without it no outline would
        // appear.
        setWillNotDraw(false);
        final float strokeWidthPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, getResources().getDisplayMetrics());
        paint.setStrokeWidth(strokeWidthPX);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Wraps the context so the EditText takes its look from the ProfileStatusMessage style.
        ContextThemeWrapper inputTextThemeContext = new ContextThemeWrapper(getContext(), R.style.ProfileStatusMessage);
        output = new EditText(inputTextThemeContext, null, 0);
        output.setId(R.id.user_info_status_text);
        output.setInputType(540672);
        if (hint != null) {
            output.setHint(hint);
        }
        if (text != null) {
            output.setText(text);
        }
        // When editing is on, a tap focuses the field. When it is off, the field is disabled and
        // cannot take focus, so it only shows text.
        if(isEditingEnabled){
            output.setFocusableInTouchMode(true);
        }else{
            output.setFocusable(false);
            output.setEnabled(false);
        }
        output.setTextColor(textColor);
        // Without a transparent background, the EditText's default background would cover the
        // stroked outline.
        output.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(output, layoutParams);

        if (isClearEnabled) {
            imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.vcom_profile_status_clearbut_a);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setClickable(true);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text clears the field, so the hint shows again if one was set.
                    output.setText("");
                }
            });
            imageView.setId(R.id.iv_clear_status);
            addView(imageView, layoutParams);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used whatever the mode, so WRAP_CONTENT still gets the full size the
        // parent offers.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        drawableView.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());

        final float bottom = height - getPaddingBottom();
        final float drawableHeight = drawableView.height();
        // Truncated to an int. With height 100 and no padding, bubbleHeight is 75, the radius is
        // 37.5 and the left centre is (37.5, 37.5).
        final int bubbleHeight = (int) (BUBBLE_HEIGHT_RATIO * drawableHeight);
        final float radius = bubbleHeight / 2.0f;

        leftHalfCircleCenter.set(drawableView.left + radius, drawableView.top + radius);
        leftHalfCircleRect.set(leftHalfCircleCenter.x - radius,
                leftHalfCircleCenter.y - radius,
                leftHalfCircleCenter.x + radius,
                leftHalfCircleCenter.y + radius);

        rightHalfCircleCenter.set((drawableView.right - radius), leftHalfCircleCenter.y);
        rightHalfCircleRect.set(rightHalfCircleCenter.x - radius,
                leftHalfCircleRect.top,
                rightHalfCircleCenter.x + radius,
                leftHalfCircleRect.bottom);

        // Horizontal span of the tail, taken from the tail height: (100 - 75) * 0.95664 ≈ 23.9.
        final float extraWidth = (drawableHeight - bubbleHeight) * BUBBLE_WIDTH_RATIO;

        // By default the tail tip lines up with the left circle centre, 37.5 in the example.
        if (updateBubbleBottomLeft) {
            bubbleRootLeftMostX = leftHalfCircleCenter.x;
        }

        // Middle point x: 37.5 + 6.0 ≈ 43.5, on the body's bottom edge.
        final float cx = bubbleRootLeftMostX + (WIDTH_RATIO * extraWidth);
        bubbleRootMiddlePoint.set(cx, leftHalfCircleRect.bottom);
        bubbleRootLeftMostPoint.set(bubbleRootLeftMostX, drawableView.bottom);
        // The second tail curve starts at 1.2 * extraWidth past the tip: 37.5 + 28.7 ≈ 66.2.
        bubbleRootRightMostPoint.set(bubbleRootLeftMostX + (extraWidth * 1.2f), leftHalfCircleRect.bottom);
        drawableView.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        // Body bottom is bottom minus the tail height: 100 - 25 = 75, the same as the bottom of
        // the circle rects.
        bubbleView.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), bottom - (drawableView.height() - bubbleHeight));

        final int totalChilds = getChildCount();
        for (int i = 0; i < totalChilds; i++) {
            if (getChildAt(i) == output) {
                // The text field exactly fills the body rectangle.
                output.measure(MeasureSpec.makeMeasureSpec((int) bubbleView.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) bubbleView.height(), MeasureSpec.EXACTLY));
            } else if (getChildAt(i) == imageView) {
                // The clear button is a square whose side is the body height.
                int measure = MeasureSpec.makeMeasureSpec((int) bubbleView.height(), MeasureSpec.EXACTLY);
                imageView.measure(measure, measure);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int totalChilds = getChildCount();
        for (int i = 0; i < totalChilds; i++) {
            if (getChildAt(i) == output) {
                output.getLayoutParams().height = (int) bubbleView.height();
                output.layout((int) bubbleView.left, (int) bubbleView.top, (int) bubbleView.right, (int) bubbleView.bottom);
            } else if (getChildAt(i) == imageView) {
                imageView.getLayoutParams().height = (int) bubbleView.height();
                imageView.getLayoutParams().width = (int) bubbleView.height();
                // Puts the clear button at the right end of the body, over the text field's right
                // edge.
                imageView.layout((int) (bubbleView.right - bubbleView.height()), (int) bubbleView.top, (int) bubbleView.right, (int) bubbleView.bottom);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Android angles run clockwise from 3 o'clock, so 90 to 270 is the left half: from the
        // bottom, through the left, to the top.
        canvas.drawArc(leftHalfCircleRect, 90, 180, false, paint);
        // The right half, from the top through the right to the bottom.
        canvas.drawArc(rightHalfCircleRect, 270, 180, false, paint);
        // Top edge. The -1 makes it overlap the left arc so no gap shows at the join.
        canvas.drawLine(leftHalfCircleCenter.x - 1, leftHalfCircleRect.top, rightHalfCircleCenter.x, leftHalfCircleRect.top, paint);
        // Bottom edge, stopped at the middle point to leave an opening for the tail.
        canvas.drawLine(leftHalfCircleCenter.x - 1, leftHalfCircleRect.bottom, bubbleRootMiddlePoint.x, leftHalfCircleRect.bottom, paint);
        // Inner tail curve from the middle point down to the tip, bowed 8 px.
        configurePathToCurve(path, bubbleRootMiddlePoint, bubbleRootLeftMostPoint, 8f);
        canvas.drawPath(path, paint);

        // Outer tail curve from the rightmost point to the same tip, bowed 12 px; together the two
        // curves outline the tail.
        configurePathToCurve(path, bubbleRootRightMostPoint, bubbleRootLeftMostPoint, 12f);
        canvas.drawPath(path, paint);
        // Bottom edge resumes after the tail opening and runs to the right arc.
        canvas.drawLine(bubbleRootRightMostPoint.x, leftHalfCircleRect.bottom, rightHalfCircleCenter.x, leftHalfCircleRect.bottom, paint);
    }

    private void configurePathToCurve(Path path, PointF rightEnd, PointF leftEnd, float nCurvature) {
        path.reset();
        final float rightEndX = rightEnd.x;
        final float rightEndY = rightEnd.y;
        final float leftEndX = leftEnd.x;
        final float leftEndY = leftEnd.y;

        final float midX = rightEndX + ((leftEndX - rightEndX) / 2.f);
        final float midY = rightEndY + ((leftEndY - rightEndY) / 2.f);

        // atan2 gives the chord direction in radians. Converting to degrees, subtracting 90 and
        // converting back gives the direction perpendicular to the chord.
        final double angle = Math.toRadians((Math.atan2(midY - rightEndY, midX - rightEndX) * 180.0) / Math.PI - 90f);
        // Control point: the chord midpoint pushed nCurvature pixels along that perpendicular.
        final float cx = (float) (midX + (nCurvature * Math.cos(angle)));
        final float cy = (float) (midY + (nCurvature * Math.sin(angle)));

        path.moveTo(rightEndX, rightEndY);
        // The first control point equals the start point, so the curve bends only toward the
        // computed control point.
        path.cubicTo(rightEndX, rightEndY, cx, cy, leftEndX, leftEndY);
    }

    /**
     * Returns the status text field.
     */
    public EditText getOutput() {
        // Returns the EditText created in init, the same object for the life of the view.
        return output;
    }
}
