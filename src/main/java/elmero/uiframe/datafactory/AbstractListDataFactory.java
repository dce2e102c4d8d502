/*
 * Base class for list-screen data factories. It holds the calling Activity and gives the host
 * default hooks for lifecycle, navigation, paging URLs, HTTP results, key and touch input and list
 * scrolling; most of these do nothing or return null or false, so a subclass overrides only what
 * it needs. Each resume and pause broadcasts a show or hide action for a floating window.
 * Pull-to-refresh callbacks from PullRefreshLayout go to a handler that is built lazily on first
 * use, unless one was set earlier with setPullRefreshHandler.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import elmero.proguard.IProguard;
import elmero.uiframe.activity.AbstractPullRefreshHandler;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.item.ListDownToBottomHintItem;
import elmero.uiframe.proto.ErrorInfo;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.widget.PullRefreshLayout;
import elmero.util.Utils;

public abstract class AbstractListDataFactory implements AbsListView.OnScrollListener, PullRefreshLayout.RefreshListener, IProguard.ProtectClassAndMembers {
	protected String TAG = "";
	protected Activity mCallerActivity = null;

	/**
	 * Action strings for the broadcasts sent from onActivityResume and onActivityPause. A receiver
	 * must register for these exact values to hear them.
	 */
	public static final String ACTION_HIDE_FLOAT_WINDOWN_VIEW = "ACTION_hide_float_windown_view";
	public static final String ACTION_SHOW_FLOAT_WINDOWN_VIEW = "ACTION_show_float_windown_view";

	protected AbstractListDataFactory(Activity activity) {
		// Uses the runtime class, so each concrete subclass logs under its own simple name rather
		// than this base class's.
		TAG = getClass().getSimpleName();
		this.mCallerActivity = activity;
	}

	public Bundle saveInstanceState() {
		return null;
	}

	/**
	 * Wall-clock milliseconds of the latest matching lifecycle call, set by the onActivity*
	 * methods below and 0 until that call happens.
	 */
	protected long __act_create_time = 0,
			__act_destroy_time = 0, __act_pause_time = 0, __act_resume_time = 0;

	/**
	 * Defaults to the maximum number of view types that SimpleListAdapter declares.
	 */
	public int getSupportedViewTypeCount() {
		return SimpleListAdapter.MAX_SUPPORT_VIEWTYPE;
	}

	public void onActivityCreate(Bundle savedInstanceState) {
		__act_create_time = System.currentTimeMillis();
	}

	public void onActivityResume() {
		__act_resume_time = System.currentTimeMillis();
		// Paired with the hide broadcast in onActivityPause, so listeners get a show on every
		// resume and a hide on every pause.
		sendFloatWindownState(ACTION_SHOW_FLOAT_WINDOWN_VIEW);
	}

	public void onActivityPause() {
		__act_pause_time = System.currentTimeMillis();
		sendFloatWindownState(ACTION_HIDE_FLOAT_WINDOWN_VIEW);
	}

	public void onActivityDestroy() {
		__act_destroy_time = System.currentTimeMillis();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onCancel() {
	}

	public void onRefresh() {
	}

	public abstract PageInfo getPageInfo();

	/**
	 * Null means there are no saved rows to restore.
	 */
	public List<AbstractListItemData> readFromState() {
		return null;
	}

	/**
	 * Appends with "&" only when curpageno is positive and baseUrl passes Utils.isHttpUrl;
	 * otherwise baseUrl is returned unchanged. Example: curpageno 2 with 20 rows gives baseUrl +
	 * "&currentPage=3&totalRows=20". With 0 or fewer rows, totalRows is left out.
	 */
	public String getNextPageUrl(String baseUrl, int curpageno,
			int totalrows_perpage) {
		if (curpageno > 0) {
			if (Utils.isHttpUrl(baseUrl)) {
				baseUrl += "&currentPage=" + (curpageno + 1);

				if (totalrows_perpage > 0)
					baseUrl += "&totalRows=" + totalrows_perpage;
			}
		}
		return baseUrl;
	}

	public HttpEntity getRequestEntity(String url, int curpageno) {
		return null;
	}

	public View getFooterView() {
		return null;
	}

	/**
	 * Launches through the caller Activity, so the factory needs no Context of its own.
	 */
	public void startActivity(Intent intent) {
		mCallerActivity.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		mCallerActivity.startActivityForResult(intent, requestCode);
	}

	// setResult 时直接设置到 RootActivity
	public final void setResult(int resultCode) {
		Activity root = Utils.getRootActivity(mCallerActivity);
		root.setResult(resultCode);
	}

	public final void setResult(int resultCode, Intent data) {
		Activity root = Utils.getRootActivity(mCallerActivity);
		root.setResult(resultCode, data);
	}

	public void onHttpResponse(HttpResponse httpresp, boolean ispost) {
	}

	public boolean showErrorMsg(String errmsg, int code) {
		return false;
	}


	public ErrorInfo checkErrorIfOccured() {
		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public ListDownToBottomHintItem createBottomHint() {
		return null;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * The Intent carries only the action, with no extras and no explicit target, and is broadcast
	 * from the caller Activity.
	 */
	public void sendFloatWindownState(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		mCallerActivity.sendBroadcast(intent);
	}

	/**
	 * Null until setPullRefreshHandler is called or the first drag or refresh callback runs
	 * ensurePullRefreshHandler.
	 */
	protected AbstractPullRefreshHandler mPullRefreshHandler;
	/**
	 * Default handler: it takes the refresh layout from the wrapped ListBrowserActivity and runs
	 * that activity's background refresh.
	 */
	static class ListViewPullRefreshHandler extends AbstractPullRefreshHandler {
		ListBrowserActivity mCallerBrowserActivity;

		ListViewPullRefreshHandler(ListBrowserActivity activity) {
			mCallerBrowserActivity = activity;
		}
		@Override
		protected PullRefreshLayout getPullRefreshLayout() {
			return mCallerBrowserActivity.getPullRefreshLayout();
		}
		@Override
		protected void doRefreshBackground() {
			mCallerBrowserActivity.doRefreshBackground();
		}

	}
	public void setPullRefreshHandler(AbstractPullRefreshHandler pullresh_handler) {
		mPullRefreshHandler = pullresh_handler;
	}

	/**
	 * If no handler was set, mCallerActivity must be a ListBrowserActivity; otherwise this cast
	 * throws ClassCastException on the first drag or refresh callback.
	 */
	protected void ensurePullRefreshHandler() {
		if(mPullRefreshHandler == null) {
			mPullRefreshHandler = new ListViewPullRefreshHandler((ListBrowserActivity)mCallerActivity);
		}
	}

	@Override
	public void dragDown(int diffY) {
		// Each of the four callbacks below ensures a handler first, so whichever callback arrives
		// first triggers its creation.
		ensurePullRefreshHandler();
		mPullRefreshHandler.dragDown(diffY);
	}

	@Override
	public void dragUp(int diffY) {
		ensurePullRefreshHandler();
		mPullRefreshHandler.dragUp(diffY);
	}

	@Override
	public void onRefresh(PullRefreshLayout view) {
		ensurePullRefreshHandler();
		mPullRefreshHandler.onRefresh(view);
	}

	@Override
	public void onRefreshComplete(boolean refresh_success) {
		ensurePullRefreshHandler();
		mPullRefreshHandler.onRefreshComplete(refresh_success);
	}
}
