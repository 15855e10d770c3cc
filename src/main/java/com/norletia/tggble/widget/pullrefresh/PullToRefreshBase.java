/*
 * Places a refreshable child view, created by a subclass, below a header that is inflated in the
 * constructor and hidden by negative top padding. Touches are intercepted only once a downward
 * drag passes the touch slop while the child shows its top. The drag then scrolls the layout by
 * half the finger distance and moves between the pull, release and refreshing states, which
 * setState mirrors in the header's text, arrow and progress bar. Releasing past the header height
 * calls setRefreshing, which keeps the header shown and notifies the listener; onRefreshComplete
 * scrolls it back. Animated scrolls run through a Scroller that computeScroll advances frame by
 * frame.
 */
package com.norletia.tggble.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.norletia.tggble.R;

/**
 * A vertical layout with a loading header above a refreshable view. The header sits above the
 * top edge; pulling the view down from its top past the header height and releasing starts a
 * refresh, and the header stays shown until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START
    }

    /**
     * Only onPullDownToRefresh is called by this class, once each time a refresh starts.
     */
    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);

    }

    /**
     * The finger distance is divided by this, so the header moves half as far as the drag.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Duration in milliseconds of the Scroller animations.
     */
    private static final int SCROLL_DURATION = 200;
    /**
     * Header states. mState starts at STATE_RESET, and setState ignores a repeat of the current
     * one.
     */
    private static final int STATE_RESET = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final T mRefreshableView;
    private final ImageView mHeaderImage;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * Measured once in the constructor; both the hiding padding and the release threshold use it.
     */
    private final int mHeaderHeight;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;
    private int mState = STATE_RESET;
    /**
     * Y of the down event. It is moved to the drag's start point once a drag begins, so the scroll
     * starts from zero.
     */
    private float mInitialY;
    private boolean mIsBeingDragged;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);

        FrameLayout header = new FrameLayout(context);
        inflate(context, R.layout.pull_to_refresh_header_vertical, header);
        mHeaderImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        mHeaderImage.setImageResource(android.R.drawable.arrow_down_float);
        mHeaderText.setText(R.string.pull_to_refresh_pull_label);
        addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Called from this constructor, before any subclass fields are initialised, so an
        // implementation must not rely on its own instance fields.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The negative top padding hides the header; scrolling up to -mHeaderHeight shows it.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The layout has not been measured yet, so the header is measured unconstrained to get its
        // natural height.
        header.measure(unspecified, unspecified);
        mHeaderHeight = header.getMeasuredHeight();
        setPadding(0, -mHeaderHeight, 0, 0);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its very top, so a downward drag pulls the header. */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /** Shows the refreshing header and calls onPullDownToRefresh, as a pull and release does. */
    public final void setRefreshing() {
        // A second call while refreshing does nothing, so the listener fires once per refresh.
        if (mState == STATE_REFRESHING) {
            return;
        }
        setState(STATE_REFRESHING);
        smoothScrollTo(-mHeaderHeight);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onPullDownToRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        // Outside a refresh this does nothing, so a stray call cannot scroll away a header that is
        // being dragged.
        if (mState == STATE_REFRESHING) {
            setState(STATE_RESET);
            smoothScrollTo(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInitialY = ev.getY();
            // Each gesture starts undragged. Once a later move returns true, the rest of the
            // gesture is taken from the child.
            mIsBeingDragged = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfPulled(ev.getY());
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                // Claiming the down keeps later events of the gesture coming here when no child
                // took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfPulled(ev.getY())) {
                    // Upward movement is clamped to zero, so the layout never scrolls past its
                    // rest position. For example, a finger 300 px below mInitialY gives round(-300
                    // / 2) = -150, which shifts the content down by 150 px and reveals the header.
                    int scroll = Math.round(Math.min(mInitialY - ev.getY(), 0) / FRICTION);
                    scrollTo(0, scroll);
                    // With a 120 px header, a scroll of -150 reaches the release state and a
                    // scroll of -100 stays in pull.
                    setState(-scroll >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Released past the threshold, the header snaps to its full height and
                    // refreshing starts; otherwise the header slides back out of view.
                    if (mState == STATE_RELEASE) {
                        setRefreshing();
                    } else {
                        setState(STATE_RESET);
                        smoothScrollTo(0);
                    }
                }
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only while a drag is in
                // progress.
                return mIsBeingDragged;
        }
    }

    @Override
    public void computeScroll() {
        // Each frame jumps to the Scroller's current position and asks for another frame until the
        // animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    private boolean startDragIfPulled(float y) {
        // A drag starts only on a downward move beyond the touch slop, while no refresh runs and
        // the child reports that its top is showing. Once started, the flag stays true until up or
        // cancel.
        if (!mIsBeingDragged && mMode == Mode.PULL_FROM_START && mState != STATE_REFRESHING
                && y - mInitialY > mTouchSlop && isReadyForPullStart()) {
            // Stops any running return animation so it does not fight the finger.
            mScroller.forceFinished(true);
            // Moving the start point here makes the header follow the finger from zero, instead of
            // jumping by the slop distance.
            mInitialY = y;
            mIsBeingDragged = true;
        }
        return mIsBeingDragged;
    }

    private void smoothScrollTo(int y) {
        mScroller.forceFinished(true);
        // Animates by the difference from the current scroll. For example, going from -150 to 0
        // uses a delta of +150.
        mScroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SCROLL_DURATION);
        postInvalidateOnAnimation();
    }

    private void setState(int state) {
        // An unchanged state returns early, so the header views are not reset on every move event.
        if (mState == state) {
            return;
        }
        mState = state;
        mHeaderText.setText(state == STATE_REFRESHING ? R.string.pull_to_refresh_refreshing_label
                : state == STATE_RELEASE ? R.string.pull_to_refresh_release_label
                : R.string.pull_to_refresh_pull_label);
        // The down arrow turns upward in the release state.
        mHeaderImage.setRotation(state == STATE_RELEASE ? 180 : 0);
        // INVISIBLE keeps the arrow's space, so the header text does not shift while the progress
        // bar is shown.
        mHeaderImage.setVisibility(state == STATE_REFRESHING ? INVISIBLE : VISIBLE);
        mHeaderProgress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
    }

}
