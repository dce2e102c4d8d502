/*
 * Expandable-list data factories extend this base, which is hosted by an activity and also serves
 * as its scroll listener and pull-refresh listener. Most hooks are empty or return null/false
 * defaults for subclasses to fill in; only getPageInfo must be implemented. getNextPageUrl derives
 * paged request URLs. Pull-refresh callbacks are forwarded to an AbstractPullRefreshHandler,
 * created lazily for an ExpandableListBrowserActivity host unless one was set earlier through
 * setPullRefreshHandler.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import elmero.proguard.IProguard;
import elmero.uiframe.activity.AbstractPullRefreshHandler;
import elmero.uiframe.activity.ExpandableListBrowserActivity;
import elmero.uiframe.item.AbstractExpandableListItemData;
import elmero.uiframe.proto.ErrorInfo;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.widget.PullRefreshLayout;
import elmero.util.Utils;

public abstract class AbstractExpandableListDataFactory 
            implements AbsListView.OnScrollListener, PullRefreshLayout.RefreshListener, IProguard.ProtectClassAndMembers{

    protected String TAG = "";
    protected Activity mCallerActivity = null;
    protected AbstractPullRefreshHandler mPullRefreshHandler;

    public AbstractExpandableListDataFactory(Activity activity) {
        TAG = getClass().getSimpleName();
        mCallerActivity = activity;
    }
    
    /**
     * The adapter uses this to size its view-type pool; subclasses needing fewer types may
     * override it.
     */
    public int getSupportedViewTypeCount() {
        return SimpleListAdapter.MAX_SUPPORT_VIEWTYPE;
    }
    
    public void onActivityCreate(Bundle savedInstanceState) {
        
    }

    public void onActivityResume() {
        
    }

    public void onActivityPause() {
        
    }

    public void onActivityDestroy() {
        
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    
    public Bundle saveInstanceState() {
        return null;
    }
    
    public List<AbstractExpandableListItemData> readFromState() {
        return null;
    }

    public String getNextPageUrl(String baseUrl, int curpageno,
            int totalrows_perpage) {
        if (curpageno > 0) {
            String nexturl = baseUrl;
            if (Utils.isHttpUrl(baseUrl)) {
                nexturl += ("&currentPage=" + (curpageno + 1));
                // A page size of 0 or less leaves totalRows off the URL.
                if (totalrows_perpage > 0) {
                    nexturl += ("&totalRows=" + totalrows_perpage);
                }
            }
            baseUrl = nexturl;
        }
        return baseUrl;
    }

    public HttpEntity getRequestEntity(String url, int curpageno) {
        return null;
    }

    public View getFooterView() {
        return null;
    }
    
    public void startActivity(Intent intent) {
        mCallerActivity.startActivity(intent);
    }
    
    public void startActivityForResult(Intent intent, int requestCode) {
        mCallerActivity.startActivityForResult(intent, requestCode);
    }
    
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

    public abstract PageInfo getPageInfo();

    public ErrorInfo checkErrorIfOccured() {
        return null;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }	
    
    /**
     * Broadcasts an intent that carries only the given action, with no extras or target component.
     */
    public void sendFloatWindownState(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        mCallerActivity.sendBroadcast(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    public void setPullRefreshHandler(AbstractPullRefreshHandler pullresh_handler) {
        mPullRefreshHandler = pullresh_handler;
    }

    /**
     * The cast means the default handler works only when the host is an
     * ExpandableListBrowserActivity; any other host throws ClassCastException on the first drag or
     * refresh unless a handler was supplied beforehand.
     */
    protected void ensurePullRefreshHandler() {
        if (mPullRefreshHandler==null) {
            mPullRefreshHandler = new ListViewPullRefreshHandler((ExpandableListBrowserActivity)mCallerActivity);
        }
    }
    
    public void onCancel() {
        
    }

    @Override
    public void dragDown(int diffY) {
        // Each pull-refresh callback ensures a handler first, so the callbacks work in any order
        // without a separate set-up call.
        ensurePullRefreshHandler();
        mPullRefreshHandler.dragDown(diffY);
    }

    @Override
    public void dragUp(int diffY) {
        ensurePullRefreshHandler();
        mPullRefreshHandler.dragUp(diffY);
    }

    /**
     * This no-argument overload is a separate subclass hook; the listener callback below does not
     * call it.
     */
    public void onRefresh() {
        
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

    /**
     * Adapts the abstract pull-refresh handler to the browser activity, taking the layout from it
     * and delegating background refresh work back to it.
     */
    static class ListViewPullRefreshHandler extends AbstractPullRefreshHandler {

        ExpandableListBrowserActivity mCallerBrowserActivity;
        
        ListViewPullRefreshHandler(ExpandableListBrowserActivity activity) {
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

}
