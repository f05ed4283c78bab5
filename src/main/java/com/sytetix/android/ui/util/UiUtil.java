/*
 * Static helpers that convert between pixels, dp and sp, and work out view rectangles in screen
 * coordinates. Densities and screen size come from the system display metrics rather than from any
 * context's resources. Each no-density overload forwards to the overload that takes an explicit
 * density.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sytetix.android.util.AndroidOsUtil;

public abstract class UiUtil {
    /**
     * Captured once at class load, so these values do not follow later rotation or display
     * changes.
     */
    public static final int SCREEN_WIDTH_SIZE = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static final int SCREEN_HEIGHT_SIZE = Resources.getSystem().getDisplayMetrics().heightPixels;

    static float getDisplayDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    static String getDisplayDensityInfo() {
        float nativeDensity = getDisplayDensity();
        // A density of 1.0 is 160 ppi, so 2.0 gives 320, which is xhdpi, and 2.625 gives 420,
        // which is xxhdpi.
        int nativeDensityPpi = Math.round(nativeDensity * 160.0f);

        String densityBucket = nativeDensityPpi <= 120 ? "ldpi"
                : nativeDensityPpi <= 160 ? "mdpi"
                : nativeDensityPpi <= 240 ? "hdpi"
                : nativeDensityPpi <= 320 ? "xhdpi"
                : nativeDensityPpi <= 480 ? "xxhdpi"
                : nativeDensityPpi <= 640 ? "xxxhdpi" : "ludicrous";

        return "Display density: " + nativeDensity + " ppi = " + nativeDensityPpi + " " + densityBucket;
    }

    public static float convertPxToDp(int px) {
        return convertPxToDp(px, getDisplayDensity());
    }

    static float convertPxToDp(int px, float displayDensity) {
        // Not rounded; 300 px at density 2.0 gives 150.0 dp.
        return px / displayDensity;
    }

    public static int convertDpToPx(float dp) {
        return convertDpToPx(dp, getDisplayDensity());
    }

    public static int convertDpToPx(float dp, float displayDensity) {
        // Rounded to the nearest pixel; 10 dp at density 2.625 is 26.25, which gives 26 px.
        return Math.round(dp * displayDensity);
    }

    public static int convertSpToPx(float sp) {
        return convertSpToPx(sp, getDisplayDensity());
    }

    static int convertSpToPx(float sp, float displayDensity) {
        // Treated like dp, so the user's font scale is not applied.
        return convertDpToPx(sp, displayDensity);
    }

    public static Rect getScreenBounds(View view) {
        int[] tmpLocation = new int[2];
        view.getLocationOnScreen(tmpLocation);
        return new Rect(tmpLocation[0], tmpLocation[1], tmpLocation[0] + view.getWidth(), tmpLocation[1] + view.getHeight());
    }

    public static Rect getScreenBoundsWithoutPadding(View view) {
        int[] tmpLocation = new int[2];
        view.getLocationOnScreen(tmpLocation);
        return new Rect(tmpLocation[0] + view.getPaddingLeft(), tmpLocation[1] + view.getPaddingTop(),
                tmpLocation[0] + view.getWidth() - view.getPaddingRight(), tmpLocation[1] + view.getHeight() - view.getPaddingBottom());
    }

    /**
     * getHitRect is relative to the element's parent, and offsetting it by v's screen position
     * puts it in screen coordinates when element is a direct child of v. The negative inset grows
     * the rectangle by bufferRange on each side before the raw touch point is tested.
     */
    public static boolean isElementTouched(View v, MotionEvent event, int elementId, final int bufferRange) {
        boolean touched = false;
        View element = v.findViewById(elementId);
        if (element != null) {
            Rect hitRect = new Rect();
            int[] location = new int[2];
            element.getHitRect(hitRect);
            v.getLocationOnScreen(location);
            hitRect.offset(location[0], location[1]);
            hitRect.inset(-1 * bufferRange, -1 * bufferRange);
            touched = hitRect.contains((int) event.getRawX(), (int) event.getRawY());
        }

        return touched;
    }

    public static Rect convertRect(Rect rect, View fromView, View toView) {
        int[] tmpFromLocation = new int[2];
        int[] tmpToLocation = new int[2];

        fromView.getLocationOnScreen(tmpFromLocation);
        toView.getLocationOnScreen(tmpToLocation);

        // Offset between the two views' screen origins; for example, fromView at (100, 50) and
        // toView at (40, 20) shift the rect by (60, 30).
        int xOffset = tmpFromLocation[0] - tmpToLocation[0];
        int yOffset = tmpFromLocation[1] - tmpToLocation[1];
        return new Rect(rect.left + xOffset, rect.top + yOffset, rect.right + xOffset, rect.bottom + yOffset);
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        // Reads the platform's own dimension by name; when the platform defines none, the result
        // is 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static int getOverlayType() {
        // API 26 and later use TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
        if (AndroidOsUtil.isAtLeast(26)) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return WindowManager.LayoutParams.TYPE_PHONE;
    }


}
