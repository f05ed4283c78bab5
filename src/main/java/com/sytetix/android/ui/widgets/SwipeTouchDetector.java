/*
 * Turns horizontal drags on ListView rows into swipe gestures. On down it hit-tests the visible
 * rows to pick the touched row's swipe view and its group and child positions from the
 * SwipeAdapterInterface. On move it slides that view sideways by at most SWIPE_DISTANCE, and on up
 * it either reports the swipe to the SwipeListener or animates the view back. A touch on the
 * optional remove view auto-swipes the row open to show a delete button, and a later tap inside
 * that button calls the DeleteRowListener. Fields carry the touched view, positions and reveal
 * flags from one event to the next until resetView or a cancel clears them, and makeScrollListener
 * pauses tracking while the list is touch-scrolled.
 */
package com.sytetix.android.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sytetix.android.ui.menu.contact.OnDownViewRevealedDetector;
import com.sytetix.android.ui.util.UiUtil;

public class SwipeTouchDetector implements View.OnTouchListener, OnDownViewRevealedDetector {
    /**
     * Maximum distance a row is swiped, in pixels (converted from 80dp).
     */
    private static final int SWIPE_DISTANCE = UiUtil.convertDpToPx(80.0F);
    /**
     * Margin in pixels added on every side of the remove view's hit rectangle, and of option
     * views, so touches just outside them still count.
     */
    private static final int REMOVE_VIEW_TOUCH_EXPANSION = 20;

    /**
     * Refilled from the list's width whenever onTouch sees it below 2, so the first event sets it.
     */
    private int mViewWidth = 1;

    private ListView mListView;
    private SwipeListener mCallbacks;
    private int mViewId; //The id of the target view for interaction

    /**
     * Duration of the system's short animation, used for every slide-back and auto-swipe.
     */
    private long mAnimationTime;

    /**
     * System touch slop in pixels; a move must pass it horizontally before a swipe starts.
     */
    private int slop;
    /**
     * Subtracted from the raw horizontal delta when positioning the row, so the row starts at zero
     * where the slop was crossed instead of jumping; set to plus or minus slop when a swipe starts
     * and to SWIPE_DISTANCE when the delete button is revealed.
     */
    private int mSwipingSlop;
    /**
     * Non-null only from a down on a swipeable row until the next reset or cancel; several
     * branches treat it as the sign that a row is being tracked.
     */
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private View mDownView;

    /**
     * Id of the delete button inside the row's RelativeLayout parent; 0 turns off the delete hit
     * test.
     */
    private int mDeleteViewId;
    /**
     * Id of the view whose touch auto-swipes the row open; 0 turns off both remove and delete
     * handling.
     */
    private int mRemoveViewId;
    private boolean isSwipeOptionRevealed;
    private boolean isDeleteRevealed;
    /**
     * Set when a down lands while the delete button shows, so the following up detaches the item
     * click listener and the closing tap does not also click the row.
     */
    private boolean ignoreOnClickItem;
    /**
     * List-relative y of the touch that revealed the delete button; a delete tap must also hit the
     * button at this y.
     */
    private int deleteRowY;

    /**
     * Set while the list is touch-scrolling; downs then return false and moves are ignored.
     */
    private boolean mPaused;
    /**
     * Set by cancelSwipe; downs are consumed and moves ignored until the next up clears it.
     */
    private boolean mCancelled;

    /**
     * The list's item click listener as read at construction; it is detached while a row is open
     * and restored from here.
     */
    private AdapterView.OnItemClickListener mListItemClickListener;

    private int mGroupPosition;
    private int mChildPosition;

    private SwipeAction mSwipeAction;
    private DeleteRowListener mDeleteCallback;
    private SwipeToDeleteEvents swipeToDeleteEvents;

    /**
     * Listener of the running slide-back from resetView, or null when none runs; while it is
     * non-null resetView starts no second animation.
     */
    private IsAnimatingListener lastResetViewAnimationListener;
    /**
     * Listener of the latest slide on the touched view; it starts non-null so the up handler can
     * read its flags before any animation ran, and replacing it turns an older auto-swipe's end
     * callback into a no-op.
     */
    private IsAnimatingListener lastDownViewAnimationListener = new IsAnimatingListener();

    private OnOptionClickListener optionClickListener;
    private int rOptionId;
    private int lOptionId;

    protected GestureDetector gestureClickDetector;

    /**
     * Constructor
     *
     * @param listView   the ListView being touched
     * @param adapter    the adapter that implements the custom swipe adapter interfaces
     * @param viewId     the id of the view the user is interacting with
     * @param removeViewId the id of the view that reveals the delete button when touched
     * @param deleteViewId the id of the delete button inside of a RelativeLayout container
     * @param callbacks  the custom swipe listener
     * @param deleteRowListener the listener notified when a row is deleted
     */
    public SwipeTouchDetector(ListView listView, SwipeAdapterInterface adapter, int viewId, int removeViewId, int deleteViewId, SwipeListener callbacks, DeleteRowListener deleteRowListener) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
        mViewId = viewId;
        mAdapter = adapter;
        mDeleteViewId = deleteViewId;
        mRemoveViewId = removeViewId;

        // Read once here, so the list's item click listener must be set before this detector is
        // built.
        mListItemClickListener = mListView.getOnItemClickListener();
        mDeleteCallback = deleteRowListener;

        mCancelled = false;

        lOptionId = -1;
        rOptionId = -1;

        gestureClickDetector = new GestureDetector(listView.getContext(), new SingleClickDetector());
    }

    /**
     * Constructor without delete
     */
    public SwipeTouchDetector(ListView listView, SwipeAdapterInterface adapter, int viewId, SwipeListener callbacks) {
        // Ids of 0 switch off remove and delete handling, so the null delete listener is never
        // reached.
        this(listView, adapter, viewId, 0, 0, callbacks, null);
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Returns an {@link AbsListView.OnScrollListener} to be added to the {@link
     * ListView} using {@link ListView#setOnScrollListener(AbsListView.OnScrollListener)}.
     * If a scroll listener is already assigned, the caller should still pass scroll changes through
     * to this listener. This will ensure that this {@link SwipeTouchDetector} is
     * paused during list view scrolling.
     *
     * @see SwipeTouchDetector
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only touch-driven scrolling pauses the detector; idle and fling states turn it
                // back on.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        };
    }

    /**
     * Feeds the event to the tap detector and calls the option listener only when it reports a
     * tap; the event is consumed either way, so it reaches neither the swipe logic nor the list.
     */
    private boolean notifyOptionClickListenerOnClick(MotionEvent motionEvent, int id) {
        if (gestureClickDetector.onTouchEvent(motionEvent)) {
            optionClickListener.onOptionClick(id, mGroupPosition, mChildPosition);
        }
        return true;
    }

    /**
     * Sets up the next swipe.
     *
     * @return an {@link View.OnTouchListener} to be added to the {@link android.widget.ListView}.
     * @see com.sytetix.android.ui.widgets.SwipeTouchDetector
     */
    public View.OnTouchListener makeTouchListener() {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // while the row is swiped open, touches on its options are treated as option clicks
                if (optionClickListener != null) {
                    if (isDownViewRevealed() && mDownView != null) {
                        // Option views are looked up in the parent of the swiped view, with the
                        // touch area widened by REMOVE_VIEW_TOUCH_EXPANSION.
                        View theDownView = (View) mDownView.getParent();
                        if (rOptionId != -1 && UiUtil.isElementTouched(theDownView, motionEvent, rOptionId, REMOVE_VIEW_TOUCH_EXPANSION)) {
                            return notifyOptionClickListenerOnClick(motionEvent, rOptionId);
                        } else if (lOptionId != -1 && UiUtil.isElementTouched(theDownView, motionEvent, lOptionId, REMOVE_VIEW_TOUCH_EXPANSION)) {
                            return notifyOptionClickListenerOnClick(motionEvent, lOptionId);
                        }
                    }
                }
                return SwipeTouchDetector.this.onTouch(view, motionEvent);
            }
        };
    }

    /**
     * Handle the swipe touch interaction.
     *
     * @param view  the target view
     * @param event the touch event
     * @return true if handled as swipe, false if handled normally
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // If we are paused or swipe is cancelled then we want nothing from the touch events
                if (mPaused) {
                    return false;
                }

                if (mCancelled) {
                    return true;
                }

                if (isDeleteRevealed) {
                    ignoreOnClickItem = true;
                }

                // Reset the previously touched view
                if ((!mSwiping || isDownViewRevealed()) && mDownView != null) {
                    resetView();
                }

                boolean isViewSwipeable = true;
                Rect rect = new Rect();
                int childCount = mListView.getChildCount();
                int[] listViewCoordinates = new int[2];
                mListView.getLocationOnScreen(listViewCoordinates);

                // Subtracting the list's screen position gives list-relative coordinates, the same
                // space as the children's hit rectangles.
                int x = (int) event.getRawX() - listViewCoordinates[0];
                int y = (int) event.getRawY() - listViewCoordinates[1];

                int headerHeight = 0;
                int listViewTop = 0;
                int elementIndex = 0;
                int lastCheckedIndex = 0;

                // Sums the heights of leading children the adapter reports as headers; rect is
                // still empty here, so listViewTop stays 0 until the row loop overwrites it.
                for (int h = 0; h < mListView.getHeaderViewsCount(); h++) {
                    if (h == 0) {
                        listViewTop = rect.top;
                    }
                    View child = mListView.getChildAt(h);
                    if (child != null && isHeader(child)) {
                        headerHeight += child.getHeight();
                    }
                }

                View child;
                for (elementIndex = 0; elementIndex < childCount; elementIndex++) {
                    child = mListView.getChildAt(elementIndex);
                    child.getHitRect(rect);
                    // Top of the first visible child, negative when the list is scrolled part way
                    // into that row.
                    if (elementIndex == 0) {
                        listViewTop = rect.top;
                    }

                    if (rect.contains(x, y)) {
                        // Positions are only written on a hit, so with no hit they keep the values
                        // the last reset or cancel left.
                        mDownView = child.findViewById(mViewId);

                        mChildPosition = mAdapter.getChildPositionForView(child);
                        mGroupPosition = mAdapter.getGroupPositionForView(child);

                        isViewSwipeable = mAdapter.isViewSwipeable(child);

                        break;
                    }
                    lastCheckedIndex = elementIndex;
                }
                // no row was hit: fall back to the last row checked
                if (elementIndex >= childCount) {
                    // lastCheckedIndex ends at childCount - 1, or stays 0 for a list with no
                    // children.
                    elementIndex = lastCheckedIndex;
                }

                // Returning false leaves the down to the list's own handling.
                if (mChildPosition != AdapterView.INVALID_POSITION && mGroupPosition != AdapterView.INVALID_POSITION && isViewSwipeable) {
                    if (mDownView != null) {
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        // The velocity tracker is obtained only when at least one direction is
                        // allowed; otherwise mDownView is cleared and later moves stop at the
                        // null-tracker check.
                        if (mCallbacks.canSwipeLeft(mGroupPosition, mChildPosition) || mCallbacks.canSwipeRight(mGroupPosition, mChildPosition)) {
                            mVelocityTracker = VelocityTracker.obtain();
                            mVelocityTracker.addMovement(event);
                        } else {
                            mDownView = null;
                        }
                    }

                    // Called even when mDownView was just cleared; revealDeleteButton does nothing
                    // without a down view.
                    revealDeleteButton(elementIndex, x, y, listViewTop, headerHeight);

                } else {
                    return false;
                }

                // Falls through to return false, so the list still receives the down and can press
                // or click the row.
                break;
            }

            case MotionEvent.ACTION_UP: {
                // An up always ends a cancellation started by cancelSwipe.
                mCancelled = false;
                if (!mSwiping) {
                    resetView();
                    if (ignoreOnClickItem) {
                        // This touch listener runs before the list's own onTouchEvent for the same
                        // up, so removing the listener here keeps the list from delivering an item
                        // click for the tap that closed the delete button.
                        mListView.setOnItemClickListener(null);
                        ignoreOnClickItem = false;
                    }
                    break;
                }
                mSwiping = false;
                if (mVelocityTracker == null) {
                    break;
                }

                // Unlike in the move handler, this delta is not clamped.
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);

                // Check if the user swiped more than the swipe distance
                if (Math.abs(deltaX) > SWIPE_DISTANCE
                        && mChildPosition != AdapterView.INVALID_POSITION
                        && mCallbacks.canExecuteAfterSwipe()) {
                    onSwipeCallback();
                    // onSwipeCallback may call resetView, which nulls the tracker; the row is
                    // marked open only if it was not reset.
                    if (mVelocityTracker != null) {
                        isSwipeOptionRevealed = true;
                    }
                }
                // reset the view if the user did not move beyond the menu swipe threshold
                if (!lastDownViewAnimationListener.wasAutoSwipe && !lastDownViewAnimationListener.isAnimating && Math.abs(deltaX - mSwipingSlop) < SWIPE_DISTANCE) {
                    // Example: with SWIPE_DISTANCE 240 and slop 16, a left drag of -100 gives
                    // |-100 + 16| = 84 < 240 and the row slides back, while -260 gives 244 and it
                    // stays open; an auto-swiped row is never reset here because its listener has
                    // wasAutoSwipe set.
                    resetView();
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Without a tracker no row was followed, so there is nothing to undo.
                if (mVelocityTracker == null) {
                    break;
                }

                if (mDownView != null && mSwiping) {
                    // cancel the current swipe. The alpha and translation is animated to start values
                    lastDownViewAnimationListener = new IsAnimatingListener();
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(lastDownViewAnimationListener);
                }
                // If there is no view being tracked, reset anyway.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownX = 0;
                mDownY = 0;
                mDownView = null;
                mChildPosition = AdapterView.INVALID_POSITION;
                mSwiping = false;
                isDeleteRevealed = false;
                isSwipeOptionRevealed = false;

                mListView.setOnItemClickListener(mListItemClickListener);
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Moves are ignored unless a swipeable row was picked on the down.
                if (mVelocityTracker == null || mPaused || mCancelled) {
                    break;
                }

                // Get the delta between events
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;

                // limit the swipe to the swipe distance
                if (deltaX > 0) {
                    // After clamping, deltaX equals -SWIPE_DISTANCE exactly whenever the finger is
                    // at or past that distance to the left, which the swiping branch below tests.
                    mSwipeAction = SwipeAction.SWIPE_RIGHT;
                    if (deltaX > SWIPE_DISTANCE) {
                        deltaX = SWIPE_DISTANCE;
                    }
                } else {
                    mSwipeAction = SwipeAction.SWIPE_LEFT;
                    if (deltaX < -SWIPE_DISTANCE) {
                        deltaX = -SWIPE_DISTANCE;
                    }
                }

                // Ignore right swipes the callback does not allow
                if (mSwipeAction == SwipeAction.SWIPE_RIGHT && !mCallbacks.canSwipeRight(mGroupPosition, mChildPosition)) {
                    // Left moves are not re-checked here; the down only required that one of the
                    // two directions be allowed.
                    break;
                }

                // Prevent swiping up, down and diagonally
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    // Example with slop 16: deltaX 30 and deltaY 10 gives 10 < 15 and the swipe
                    // starts, deltaY 20 does not; once set, mSwiping stays set for the rest of the
                    // gesture, so later moves slide the row whatever their direction.
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? slop : -slop;
                    // Keeps the list's parents from intercepting the rest of this gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // The cancel copy keeps the pointer index bits of the original action.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);

                    cancelEvent.recycle();
                }

                // If we're swiping move the view
                if (mSwiping) {
                    if (mDownView != null) {
                        // Example: deltaX -20 with mSwipingSlop -16 places the row at -4.
                        mDownView.setTranslationX(deltaX - mSwipingSlop);
                    }
                    // At the left clamp the delete button counts as revealed: item clicks are
                    // detached, the down's y is stored in list coordinates, and false lets the
                    // list receive this move too.
                    if (deltaX == -SWIPE_DISTANCE) {
                        mListView.setOnItemClickListener(null);
                        mSwipingSlop = SWIPE_DISTANCE;
                        isDeleteRevealed = true;

                        int[] listViewCoordinates = new int[2];
                        mListView.getLocationOnScreen(listViewCoordinates);
                        this.deleteRowY = (int) mDownY - listViewCoordinates[1];
                        return false;
                    }
                    // Consumes the move so the list neither scrolls nor clicks while a row slides.
                    return true;
                }

                break;
            }
        }

        return false;
    }

    /**
     * Headers are the children the adapter cannot map to a child position.
     */
    private boolean isHeader(View child) {
        return mAdapter.getChildPositionForView(child) == -1;
    }

    /**
     * Runs on each down on a swipeable row. A touch on the remove view slides the row left by
     * SWIPE_DISTANCE and marks it open and swiping, so the following up neither resets it nor
     * clicks the item; any other touch reattaches the item click listener and lets deleteRow test
     * for the delete button.
     */
    private void revealDeleteButton(int listPosition, int x, int y, int listViewTop, int headerHeight) {
        if (mRemoveViewId != 0) {
            // try to see if we hit the remove view
            if (mDownView != null) {
                Rect rect = new Rect();
                mDownView.findViewById(mRemoveViewId).getHitRect(rect);

                // The hit rectangle is relative to the remove view's parent; UiUtil.convertRect is
                // given the down view and the list so the result can be compared with the
                // list-relative x and y.
                rect = UiUtil.convertRect(rect, mDownView, mListView);

                rect.top -= REMOVE_VIEW_TOUCH_EXPANSION;
                rect.bottom += REMOVE_VIEW_TOUCH_EXPANSION;
                rect.right += REMOVE_VIEW_TOUCH_EXPANSION;
                rect.left -= REMOVE_VIEW_TOUCH_EXPANSION;

                if (rect.contains(x, y)) {
                    if (swipeToDeleteEvents != null) {
                        swipeToDeleteEvents.onRevealingDeleteButton(mGroupPosition, mChildPosition);
                    }
                    mListView.setOnItemClickListener(null);
                    // Same value the move handler sets when the finger reaches the left clamp.
                    mSwipingSlop = SWIPE_DISTANCE;
                    autoSwipe(SWIPE_DISTANCE, true);
                    isDeleteRevealed = true;
                    isSwipeOptionRevealed = true;
                    this.deleteRowY = y;
                    mSwiping = true;
                } else {
                    mListView.setOnItemClickListener(mListItemClickListener);
                    deleteRow(listPosition, x, y, listViewTop, headerHeight);
                }
            }
        }
    }

    /**
     * Needs a delete id; the swiped view's parent must be a RelativeLayout, otherwise a
     * RuntimeException is thrown.
     */
    private void deleteRow(int listPosition, int x, int y, int listViewTop, int headerHeight) {
        if (mDeleteViewId != 0) {
            Rect rect = new Rect();
            RelativeLayout rl = null;
            try {
                rl = (RelativeLayout) mDownView.getParent();
            } catch (ClassCastException ccex) {
                throw new RuntimeException("Parent for swipe view must be RelativeLayout");
            }
            rl.findViewById(mDeleteViewId).getHitRect(rect);
            int headerRows = 0;
            for (int h = 0; h < mListView.getHeaderViewsCount(); h++) {
                View child = mListView.getChildAt(h);
                if (child != null && isHeader(child)) {
                    headerRows++;
                }
            }
            // Estimates the row's top as header height plus whole row heights, taking every
            // non-header row to be as tall as the swipe view; example: 100 px of headers in 1 row,
            // listPosition 3, rows 150 px and listViewTop -40 give 100 + 2 * 150 - 40 = 360.
            int offsetListView = headerHeight + (listPosition - headerRows) * mDownView.getHeight() + listViewTop;
            rect.top += offsetListView;
            rect.bottom += offsetListView;

            int[] location = new int[2];
            // The remove view's screen x is below 0 only when the row has slid left far enough to
            // push it past the screen's left edge.
            rl.findViewById(mRemoveViewId).getLocationOnScreen(location);

            // The tap must hit the delete button at this y and at deleteRowY, the row where it was
            // revealed, while the delete is shown.
            if (rect.contains(x, y) && rect.contains(x, deleteRowY) && isDeleteRevealed && location[0] < 0) {
                mDeleteCallback.onDelete(mGroupPosition, mChildPosition);
                isDeleteRevealed = false;
                isSwipeOptionRevealed = false;
            } else {
                mListView.setOnItemClickListener(mListItemClickListener);
            }
        }
    }

    /**
     * Automatically executes the swipe.
     *
     * @param distance    the distance to swipe
     * @param swipeLeft   true to swipe to the left, false to swipe to the right
     */
    public void autoSwipe(float distance, boolean swipeLeft) {
        SwipeAction autoSwipeAction = swipeLeft ? SwipeAction.SWIPE_LEFT : SwipeAction.SWIPE_RIGHT;
        final SwipeAction autoSwipeFinal = autoSwipeAction;
        float autoSwipeDistance = swipeLeft ? -distance : distance;
        // Marked as an auto-swipe so the up handler does not slide the row back.
        final IsAnimatingListener newAnimationListener = new IsAnimatingListener();
        newAnimationListener.wasAutoSwipe = true;
        newAnimationListener.adapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reports the swipe only if this animation ended without a cancel and no later
                // slide replaced its listener.
                if (!newAnimationListener.wasCanceled && lastDownViewAnimationListener == newAnimationListener) {
                    mSwipeAction = autoSwipeFinal;
                    onSwipeCallback();
                }
            }
        };
        lastDownViewAnimationListener = newAnimationListener;
        // mDownView must be non-null when this is called.
        mDownView.animate()
                .translationX(autoSwipeDistance)
                .alpha(1.f)
                .setDuration(mAnimationTime)
                .setListener(lastDownViewAnimationListener);
    }

    /**
     * Reports the direction last stored in mSwipeAction, set either by the move handler or by an
     * auto-swipe's end, then resets the row if the callback asks for it.
     */
    private void onSwipeCallback() {
        // call back the appropriate swipe action
        switch (mSwipeAction) {
            case SWIPE_LEFT:
                mCallbacks.onSwipeLeft(mGroupPosition, mChildPosition);
                break;

            case SWIPE_RIGHT:
                mCallbacks.onSwipeRight(mGroupPosition, mChildPosition);
                break;
        }

        // reset the views if the callback asks for it
        if (mCallbacks.canResetViewsAfterSwipe()) {
            resetView();
        }
    }

    /**
     * With a tracked row, slides its view back and clears all per-touch state; onViewsReset(true)
     * comes when the animation ends. If a reset animation is still running, no new one starts but
     * state is cleared anyway. Without a tracked row, only onViewsReset(false) is called.
     */
    public void resetView() {
        if (mDownView != null && mVelocityTracker != null) {
            if (lastResetViewAnimationListener == null) {
                lastResetViewAnimationListener = new IsAnimatingListener();
                lastResetViewAnimationListener.adapter = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // notify the callback that the view was reset so it can be re-enabled
                        mCallbacks.onViewsReset(true);
                        // Clearing the listener lets the next reset start a new animation.
                        lastResetViewAnimationListener = null;
                    }
                };

                mDownView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(mAnimationTime)
                        .setListener(lastResetViewAnimationListener);
            }

            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDownX = 0;
            mDownY = 0;
            mDownView = null;
            mChildPosition = AdapterView.INVALID_POSITION;
            mGroupPosition = AdapterView.INVALID_POSITION;
            mSwiping = false;
            isDeleteRevealed = false;
            isSwipeOptionRevealed = false;
        } else {
            // notify the callback that the view was reset so it can be re-enabled
            mCallbacks.onViewsReset(false);
        }
    }

    /**
     * If the down view is swiped, reset the state
     */
    public void cancelSwipe() {
        // Nothing to cancel unless a swipe is in progress
        if (!mSwiping) {
            return;
        }
        // Makes onTouch swallow downs and ignore moves until the next up.
        mCancelled = true;
        resetView();
    }

    @Override
    public boolean isDownViewRevealed() {
        // True when the delete button or a swipe option is showing.
        return isDeleteRevealed || isSwipeOptionRevealed;
    }

    public boolean isDeleteRevealed() {
        return isDeleteRevealed;
    }

    /**
     * Records whether its animation is running, was canceled or is an auto-swipe, and forwards
     * each event to an optional adapter; the up handler reads the flags of the latest one.
     */
    private class IsAnimatingListener implements Animator.AnimatorListener {

        private AnimatorListenerAdapter adapter;
        private boolean wasCanceled;
        private boolean isAnimating;
        private boolean wasAutoSwipe;

        @Override
        public void onAnimationStart(Animator animation) {
            isAnimating = true;
            // A restarted animation clears an earlier cancel.
            wasCanceled = false;
            if (adapter != null) {
                adapter.onAnimationStart(animation);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isAnimating = false;
            if (adapter != null) {
                adapter.onAnimationEnd(animation);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            wasCanceled = true;
            if (adapter != null) {
                adapter.onAnimationCancel(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            if (adapter != null) {
                adapter.onAnimationRepeat(animation);
            }
        }
    }

    public boolean setOptionClickListener(int rOptionId, int lOptionId, OnOptionClickListener optionClickListener) {
        // With both ids -1 nothing is stored and false is returned; one id may be -1 to leave that
        // side without an option.
        if (rOptionId == -1 && lOptionId == -1)
            return false;

        this.rOptionId = rOptionId;
        this.lOptionId = lOptionId;
        this.optionClickListener = optionClickListener;
        return true;
    }

    /**
     * Because onSingleTapUp returns true, GestureDetector.onTouchEvent reports true for the up
     * that ends a single tap.
     */
    private class SingleClickDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onContextClick(MotionEvent e) {
            return true;
        }
    }

    public interface OnOptionClickListener {
        void onOptionClick(int optionId, int groupPosition, int childPosition);
    }

    public void setSwipeToDeleteEvents(SwipeToDeleteEvents events) {
        this.swipeToDeleteEvents = events;
    }

    //<editor-fold desc="Custom interfaces">
    public interface SwipeToDeleteEvents {
        void onRevealingDeleteButton(int index, int childIndex);
    }

    public interface DeleteRowListener {
        void onDelete(int index, int childIndex);
    }

    public interface SwipeListener {
        boolean canSwipeLeft(int index, int childIndex);

        boolean canSwipeRight(int index, int childIndex);

        void onSwipeLeft(int index, int childIndex);

        void onSwipeRight(int index, int childIndex);

        void onViewsReset(boolean wasReset);

        boolean canResetViewsAfterSwipe();

        boolean canExecuteAfterSwipe();
    }

    public interface SwipeAdapterInterface {
        int getChildPositionForView(View view);

        int getGroupPositionForView(View view);

        boolean isViewSwipeable(View downView);
    }
    //</editor-fold>

    public enum SwipeAction {
        SWIPE_LEFT,
        SWIPE_RIGHT
    }

    private SwipeAdapterInterface mAdapter;
}
