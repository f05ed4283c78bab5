package com.sytetix.android.me.directory;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sytetix.android.me.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** What a user does on a screen: waits to see texts, taps, touches and drags them. */
final class Screen {
    private Screen() {
    }

    /** Waits until the activity shows the texts in this order (with others between them). */
    static void see(AppHost host, Activity activity, String... texts) throws InterruptedException {
        List<String> wanted = Arrays.asList(texts);
        try {
            host.await(wanted.toString(), () -> {
                int[] at = {0};
                find(activity.getWindow().getDecorView(), text -> {
                    at[0] += at[0] < wanted.size() && text.equals(wanted.get(at[0])) ? 1 : 0;
                    return false;
                });
                return at[0] == wanted.size();
            });
        } catch (AssertionError e) {
            List<String> seen = new ArrayList<>();
            find(activity.getWindow().getDecorView(), text -> !seen.add(text));
            throw new AssertionError(e.getMessage() + "; seen: " + seen);
        }
    }

    /** Taps the shown text: the row of a list it is in, or the view that takes the click. */
    static void tap(AppHost host, Activity activity, String text) throws InterruptedException {
        View view = shown(host, activity, text);
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Touches the view (a finger down and up on its middle), as the screen gets it. */
    static void touch(Activity activity, View view) {
        int[] at = middle(view);
        finger(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        finger(activity, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Presses on the shown text until it is held (a long press), drags it a little past the other text and lets go. */
    static void drag(AppHost host, Activity activity, String text, String past) throws InterruptedException {
        int[] from = middle(shown(host, activity, text));
        int[] to = middle(shown(host, activity, past));
        to[1] += Integer.signum(to[1] - from[1]) * 10;
        finger(activity, MotionEvent.ACTION_DOWN, from[0], from[1]);
        long held = SystemClock.uptimeMillis() + 2L * ViewConfiguration.getLongPressTimeout();
        host.await("a long press", () -> SystemClock.uptimeMillis() > held);
        for (int step = 1; step <= 10; step++) {
            finger(activity, MotionEvent.ACTION_MOVE, from[0], from[1] + (to[1] - from[1]) * step / 10);
        }
        finger(activity, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private static int[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void finger(Activity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The view with the id that is nearest to the shown text (in its row, say). */
    static View near(AppHost host, Activity activity, String text, int id) throws InterruptedException {
        View view = shown(host, activity, text);
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /** Waits until the user sees the text; its view. */
    private static View shown(AppHost host, Activity activity, String text) throws InterruptedException {
        View[] found = new View[1];
        host.await(text, () -> (found[0] = find(activity.getWindow().getDecorView(), text::equals)) != null);
        return found[0];
    }

    /** The first text view the user sees (shown, on the screen), in layout order, whose text the test accepts. */
    private static View find(View view, Predicate<String> test) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && test.test(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
