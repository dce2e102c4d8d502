/*
 * Vertical pull-to-refresh container. Child 0 is a header hidden above the top by a negative top
 * margin, and child 1 is searched for the first scrollable view. onInterceptTouchEvent takes a
 * gesture only for a mostly vertical downward move while that content sits at its top.
 * onTouchEvent then feeds each delta into doMovement, which shifts the header margin. On release,
 * fling either animates the margin to 0 and calls onRefresh, or slides the header back; the
 * Scroller drives both through computeScroll. status, lastX/lastY and the header's layout params
 * are shared by all of these, and finishRefresh moves the layout out of REFRESHING.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import elmero.uiframe.webview.WapWebView;
import elmero.util.AspLog;

/**
 * 下拉刷新布局
 * 第一个子 view 为刷新头，第二个子 view 中查找可滚动的内容
 */

public class PullRefreshLayout extends LinearLayout {

    private final static String TAG = "PullRefreshLayout";
    /**
     * Threshold in raw pixels for the downward delta of a single move event, checked in
     * onInterceptTouchEvent.
     */
    private final static float MIN_MOVE_DISTANCE = 10.0f;
    private Context mContext;


    /**
     * NORMAL hides the header, DRAGGING leaves its margin to the finger, REFRESHING pins it at
     * margin 0; onMeasure applies only the first and last.
     */
    public enum Status {
        NORMAL, DRAGGING, REFRESHING
    }

    private Status status = Status.NORMAL;

    public interface RefreshListener {

        void onRefresh(PullRefreshLayout v);

        //移动中,遇到刷新View时
        void dragUp(int actionMoveY);
        //移动中,未遇到刷新View时
        void dragDown(int actionMoveY);
        void onRefreshComplete(boolean isLoadMore);
    }

    /**
     * Last raw screen coordinates; both onInterceptTouchEvent and onTouchEvent write them, so a
     * drag taken over mid-gesture continues from the intercepted event's position.
     */
    private int lastY, lastX;
    private Scroller scroller;
    /**
     * Header view, read from child 0 in onMeasure and finishRefresh; doMovement returns early
     * until it is set.
     */
    private View refreshView;

    public PullRefreshLayout(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        init();
    }

    private void init() {
        scroller = new Scroller(mContext);
    }

    /**
     * Child that last started an action mode inside an AbsListView; while set, onMeasure skips
     * header placement.
     */
    private View mActionModeView;

    @Override
    public ActionMode startActionModeForChild(View orignalView, ActionMode.Callback callback) {
        // Only views nested in a list are remembered, so an action mode elsewhere does not stop
        // header placement.
        if (layoutInListView(orignalView))
            mActionModeView = orignalView;

        return super.startActionModeForChild(orignalView, callback);
    }

    private boolean layoutInListView(View mActionModeView) {

        if (mActionModeView != null) {
            // Walks each ancestor up to the root and returns true at the first AbsListView.
            for (ViewParent vp = mActionModeView.getParent(); vp != null;
                    vp = vp.getParent()) {
                if (vp instanceof AbsListView)
                    return true;

            }
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /** 选中文字时不刷新 **/
        if (mActionModeView != null
                && mActionModeView instanceof TextView) {

            TextView textview = (TextView) mActionModeView;
            // Returning here keeps mActionModeView set, so later measure passes keep skipping
            // while text stays selected.
            if (textview.hasSelection()) {
                return;
            }
        }

        if (mActionModeView == null) {

            refreshView = getChildAt(0);
            boolean changed = false;
            LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
            // DRAGGING matches neither branch, so a layout pass during a drag keeps the
            // finger-driven margin.
            if (status == Status.NORMAL) {
                // A margin equal to minus the header height puts it just above the visible area,
                // e.g. a 120 px header gets -120.
                lp.topMargin = -refreshView.getMeasuredHeight();
                lp.gravity = Gravity.CENTER;
                changed = true;

            } else if (status == Status.REFRESHING) {
                lp.topMargin = 0;
                lp.gravity = Gravity.CENTER;
                changed = true;
            }


            if (changed) {
                refreshView.setLayoutParams(lp);

                // Measure again because the changed margin alters the children's layout.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        // Cleared after one pass, so the skip covers only the measure that follows the action
        // mode.
        if (mActionModeView != null)
            mActionModeView = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //如果正在刷新
        if (status == Status.REFRESHING)
            return false;
        // Raw screen coordinates match the ones onInterceptTouchEvent stores in the shared
        // lastX/lastY.
        int y = (int) event.getRawY();
        int x = (int) event.getRawX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                AspLog.i(TAG, "MotionEvent.ACTION_DOWN");
                lastY = y;
                lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                AspLog.i(TAG, "MotionEvent.ACTION_MOVE");
                // Delta since the previous event, positive when the finger moves down; lastY is
                // updated after each step so deltas do not add up twice.
                int m = y - lastY;

                doMovement(m);
                lastY = y;
                lastX = x;
                break;

            case MotionEvent.ACTION_UP:
                AspLog.i(TAG, "MotionEvent.ACTION_UP");

                // ACTION_CANCEL falls to default, so a cancelled drag leaves the header where it
                // is.
                fling();
                break;
            default:
                break;
        }
        // Every event is consumed while not refreshing, so the rest of the gesture keeps arriving
        // here.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int curY;
        int curX;
        int mY;
        int mX;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                curY = (int) e.getRawY();
                curX = (int) e.getRawX();

                lastY = curY;
                lastX = curX;
                break;

            case MotionEvent.ACTION_MOVE:
                curY = (int) e.getRawY();
                curX = (int) e.getRawX();

                // lastX/lastY move on every event, so the 10 px test applies to one move event,
                // not the whole gesture.
                mY = curY - lastY;
                mX = curX - lastX;

                lastY = curY;
                lastX = curX;

                // For example, mY 12 with mX 5 is taken over, while mY 12 with mX 15 is left to
                // the children.
                if (mY > MIN_MOVE_DISTANCE && canScroll() && Math.abs(mX) < Math.abs(mY)) {
                    AspLog.i(TAG, "canScroll");
                    return true;
                }

                break;
        }

        // Upward moves, small moves and other actions leave events to the children.
        return false;
    }

    /**
     * 手指放开时
     * 如果refreshView已经往下移出来,则要返回并显示刷新中
     * 如果refreshView还未往下移出来,则要返回
     */
    private void fling() {
        // Only a margin above 0 counts as fully pulled out; exactly 0 still slides back.
        LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
        //完全拉出就认为要刷新
        if (lp.topMargin > 0) {
            //开始刷新，refreshView回到顶部位置
            status = Status.REFRESHING;
            AspLog.i(TAG, "fling ----->REFRESHING");
            refresh();
        } else
        {
            AspLog.i(TAG, "fling ----->NORMAL");
            status = Status.NORMAL;
            returnInitState();
        }

    }

    private void returnInitState() {
        LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
        int i = lp.topMargin;
        int refreshTargetTop = -refreshView.getMeasuredHeight();
        AspLog.i(TAG, "returnInitState top = " + i);
        // The scroller animates the margin as its Y with the negative header height as delta, e.g.
        // from -20 with a 100 px header it aims at -120, and computeScroll's clamp stops it at
        // -100.
        scroller.startScroll(0, i, 0, refreshTargetTop);
        invalidate();
    }

    /**
     * Animates the current margin to 0 and posts onRefresh; it does not change status itself.
     */
    public void refresh() {
        AspLog.i(TAG, " ---> refresh()");
        LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
        //x,y轴坐标
        int i = lp.topMargin;
        //distanceY是变化量
        scroller.startScroll(0, i, 0, 0 - i);
        invalidate();
        // post runs the listener on a later message-loop pass, after the animation has started.
        post(new Runnable() {
            @Override
            public void run() {
                if (refreshListener != null)
                    refreshListener.onRefresh(PullRefreshLayout.this);
            }
        });
    }

    @Override
    public void computeScroll() {
        // Returns false once the animation is over, which ends the invalidate loop below.
        if (scroller.computeScrollOffset()) {
            AspLog.i(TAG, "----->computeScroll()");
            int i = scroller.getCurrY();
            LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
            int refreshTargetTop = -refreshView.getMeasuredHeight();
            // The margin never goes below the hidden position, whatever delta the scroller was
            // given.
            int k = Math.max(i, refreshTargetTop);
            lp.topMargin = k;
            refreshView.setLayoutParams(lp);
            // Asks for another frame so computeScroll runs again until the scroller is done.
            postInvalidate();
        }
    }

    /**
     * 拖动处理
     *
     */
    private void doMovement(int actionMoveY) {
        if (refreshView == null)
            return;
        refreshView.setVisibility(VISIBLE);
        // Marking DRAGGING makes onMeasure leave the margin alone during this drag.
        status = Status.DRAGGING;
        LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
        int i = lp.topMargin;
        //适当减慢显示速度（除以一下，可变大）
        i += actionMoveY * 0.3f;
        lp.topMargin = i;
        refreshView.setLayoutParams(lp);
        refreshView.invalidate();
        invalidate();
        // The listener gets the raw delta, split by whether the header is fully pulled out.
        if (lp.topMargin > 0) {
            if (refreshListener != null)
                refreshListener.dragUp(actionMoveY);
        } else {
            if (refreshListener != null)
                refreshListener.dragDown(actionMoveY);
        }
    }

    private RefreshListener refreshListener;

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Starts the slide back to hidden and sets NORMAL at once, which makes onTouchEvent handle
     * touches again.
     */
    public void finishRefresh(View v) {
        AspLog.i(TAG, "------->finishRefresh()");

        // Re-read here so this works even if no measure pass has set it yet.
        refreshView = getChildAt(0);
        LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
        int i = lp.topMargin;
        int refreshTargetTop = -refreshView.getMeasuredHeight();
        // Same delta as returnInitState; computeScroll clamps the end at the hidden position.
        scroller.startScroll(0, i, 0, refreshTargetTop);
        invalidate();
        status = Status.NORMAL;
    }

    /**
     * 是否可以刷新ListView
     */
    private boolean canScroll() {

        // True when the content in child 1 is at its top so a downward pull can go to the header;
        // false with no second child or no scrollable view.
        try {
            if (getChildCount() > 1) {
                View childView = findCanScrollView(getChildAt(1));

                if (childView != null) {
                    boolean can_scrollup = false;

                    if (childView instanceof AbsListView) {

                        // At the top when the first child sits within 3 px of the top padding at
                        // position 0, e.g. padding 8 and top 10. A list with no child views gets
                        // null here, and the catch yields false.
                        int top = ((AbsListView) childView).getChildAt(0).getTop();
                        int pad = ((AbsListView) childView).getListPaddingTop();


                        can_scrollup = (Math.abs(top - pad) < 3)
                                && ((AbsListView) childView).getFirstVisiblePosition() == 0;
                    } else if (childView instanceof ScrollView) {
                        can_scrollup = ((ScrollView) childView).getScrollY() == 0;
                    } else if (childView instanceof ScrollingView) {
                        ScrollingView scrollingView = (ScrollingView) childView;
                        can_scrollup = (scrollingView.computeVerticalScrollOffset() == 0);

                    } else if (childView instanceof ScrollViewGroup) {
                        ScrollViewGroup scrollViewGroup = (ScrollViewGroup) childView;

                        can_scrollup = (scrollViewGroup.getScrollHeight() == 0);

                    } else if (childView instanceof WebView) {

                        WebView webview = (WebView) childView;

                        can_scrollup = (webview.getScrollY() == 0);


                        // A WapWebView must also report an upward overscroll; its flags are reset
                        // on each check, so each flag answers one intercept test.
                        if (can_scrollup == true && webview instanceof WapWebView) {
                            WapWebView myWebView = (WapWebView) webview;
                            can_scrollup = myWebView.isUpOverScroll();
                            myWebView.resetOverScrollFlags();

                        }
                    }
                    return can_scrollup;
                }
            }
        }catch(Exception e){
            // Any failure counts as not at the top, so the gesture stays with the children.
            AspLog.e("PullRefreshLayout", "canScroll fail, reason="+e);
        }
        return false;
    }

    /**
     * Depth-first from the last child to the first. The first scrollable view found wins. A
     * ViewPager is searched only through the page it shows.
     */
    private View findCanScrollView(View v) {

        View canScrollView = null;

        if (v instanceof AbsListView) {
            canScrollView = v;

        } else if (v instanceof ScrollView) {
            canScrollView = v;
        } else if (v instanceof ScrollingView) {
            canScrollView = v;
        } else if (v instanceof ScrollViewGroup) {
            canScrollView = v;
        } else if (v instanceof WebView) {
            canScrollView = v;
        } else if (v instanceof ViewGroup) {
            int N = ((ViewGroup) v).getChildCount();
            if (v instanceof ViewPager) {
                ViewPager vpager = (ViewPager) v;
                // The shown page is the child whose horizontal span holds the pager's scrollX,
                // e.g. with 1080 px pages and scrollX 1080, the child at left 1080.
                for (int k = N - 1; k >= 0 && canScrollView == null; k--) {
                    View childView = vpager.getChildAt(k);
                    if (childView.getLeft() <= vpager.getScrollX() && vpager.getScrollX() < childView.getRight())
                        canScrollView = findCanScrollView(childView);
                }

            } else {
                if (N > 0) {
                    for (int k = N - 1; k >= 0; k--) {
                        View childView = ((ViewGroup) v).getChildAt(k);
                        View scrollView = findCanScrollView(childView);
                        if (scrollView != null) {
                            canScrollView = scrollView;
                            break;
                        }
                    }
                }
            }
        }

        return canScrollView;

    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 10 dp at density 2.75 is 27.5
     * and becomes 28.
     */
    public static int getPixelByDip(Context c, int dpVal) {
        float scale = c.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }

    /**
     * Sets status with no animation and no layout request; onMeasure applies it on the next pass.
     */
    public void setModel(Status cstatus) {
        status = cstatus;

    }

}
