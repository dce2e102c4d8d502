/*
 * Shows an expandable list whose groups come from one of three sources chosen by an intent field:
 * a URL whose response is read by a JSON or XML factory, a collection handed over through a static
 * map, or an asynchronous loader. The static launch helpers build that intent, onCreate builds the
 * factory or loader by reflection, and onPostCreate or onNetworkAvailable starts the first load.
 * Parsers and the loader listener may run off the UI thread, so they post MSG_LISTDATA_READY with
 * a parameter map to MyHandler, which binds the items through bindDataList. Paging, timeouts,
 * pull-to-refresh and replacing cached items with fresh ones share the fields mLoading,
 * mCurrentPageNo, mFirstPage and the handler's pending messages.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.json.stream.JsonObjectReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.imageloader.FlingObserver;
import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.ICacheableEntity;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.uiframe.R;
import elmero.uiframe.baseactivity.DefaultErrorViewBuild;
import elmero.uiframe.baseactivity.ExpandableListFrameActivity;
import elmero.uiframe.baseactivity.FrameActivityGroup;
import elmero.uiframe.datafactory.AbstractExpandableListDataFactory;
import elmero.uiframe.datafactory.AbstractJsonExpandableListDataFactory;
import elmero.uiframe.datafactory.AbstractListViewRecycler;
import elmero.uiframe.datafactory.AbstractMemExpandableListDataFactory;
import elmero.uiframe.datafactory.AbstractXMLExpandableListDataFactory;
import elmero.uiframe.datafactory.AsyncExpandableListDataLoader;
import elmero.uiframe.datafactory.AsyncExpandableListDataLoader.ExpandableListItemListener;
import elmero.uiframe.datafactory.IActivityLifeCycleCallback;
import elmero.uiframe.datafactory.JumpRule;
import elmero.uiframe.datafactory.SimpleExpandableListAdapter;
import elmero.uiframe.item.AbstractExpandableListItemData;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.item.NoMatchExpandableListItemData;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.parser.XMLBaseParser;
import elmero.uiframe.proto.ErrorInfo;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.uiframe.widget.PullRefreshLayout;
import elmero.util.AspLog;
import elmero.util.NetworkManager;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

/**
 * 
 * ExpandableListBrowserActivity <br/> 
 * 功能： 继承于ExpandableListFrameActivity, 在ExpandableListFrameActivity功能基础上
 *       实现列表的提示、刷新，默认异步加载数据等功能。<br/>
 */
public class ExpandableListBrowserActivity extends
        ExpandableListFrameActivity {

    /**
     * Source codes stored in the intent by IntentUtil.setDataFrom; onCreate, onNetworkAvailable,
     * doRefresh and cancel switch on them to decide between a URL factory, an in-memory factory
     * and an asynchronous loader.
     */
    public static final int DATA_FROM_URL = 0;
    public static final int DATA_FROM_MEMORY = 1;
    public static final int DATA_FROM_LOADER = 2;
    /**
     * With FILL_TYPE_CONTENT, the loading and error views are inserted into the list view's own
     * parent at the list's index while the list is set to GONE; FILL_TYPE_PARENT hands the work to
     * the superclass.
     */
    public static final int FILL_TYPE_PARENT = 0;
    public static final int FILL_TYPE_CONTENT = 1;
    
    /**
     * Delay of the MSG_LOAD_FIRST and MSG_LOAD_NEXT watchdog messages, three times DataLoader's
     * default connection timeout; if a watchdog is still queued when this time passes, MyHandler
     * treats the load as timed out.
     */
    private static final int MAX_LOAD_TIMEOUT = DataLoader.DEF_CONNECTION_TIMEOUT * 3; //单位毫秒
    /**
     * Bundle keys under which onSaveInstanceState stores the factory's and the loader's own saved
     * state, and from which onCreate hands that state back to onActivityCreate.
     */
    private static final String KEY_LISTFACTORY_STATES = "listfctstates";
    private static final String KEY_LISTLOADER_STATES = "listldrstates";
    
    /**
     * Message codes handled by MyHandler on the handler's thread; public methods called off the UI
     * thread post one of these so the real work runs there.
     */
    private static final int MSG_LOAD_FIRST = 1;
    private static final int MSG_LOAD_NEXT = 2;
    private static final int MSG_LISTDATA_READY = 3;
    private static final int MSG_SHOW_DYNLOADING = 4;
    private static final int MSG_HIDE_DYNLOADING = 5;
    private static final int MSG_EMPTY_LISTVIEW = 6;
    private static final int MSG_ADD_LISTVIEW = 7;
    private static final int MSG_DO_REFRESH = 8;
    private static final int MSG_DO_REFRESH_BACKGROUND = 9;
    private static final int MSG_ADD_LISTGROUPITEM = 12;
    private static final int MSG_DEL_LISTGROUPITEM = 13;
    
    /**
     * Keys of the map carried as msg.obj of MSG_LISTDATA_READY; the parsers, the loader listener
     * and the memory and restore paths fill it, and MyHandler reads it, taking missing booleans as
     * false.
     */
    private static final String PARAM_LIST = "list";
    private static final String PARAM_FACTORY = "factory";
    private static final String PARAM_FROMCACHE = "fromcache";
    private static final String PARAM_REPLACE_CACHEITEMS = "replacecacheitems";
    private static final String PARAM_ERRORCODE = "errcode";
    private static final String PARAM_REASON = "reason";
    
    /**
     * Shortest time in milliseconds the footer loading view stays up once shown; a non-immediate
     * hide that comes sooner is rescheduled for the remainder.
     */
    private static final int MIN_DYNLOADING_TIME = 3000;
    
    /**
     * Upper bound on how many times MyJsonDataParser re-requests after a failed parse before it
     * reports the failure; MyXMLDataParser declares its own field with the same value.
     */
    private static final int MAX_FAIL_COUNT = 3;
    
    /**
     * Counter for the keys of sListPassedFromPrevMap; both statics are created on first use in
     * getLaunchMeIntent and are shared by every instance of this activity.
     */
    private static AtomicInteger sCollectionIndex;
    /**
     * Collections handed from the launching code to this activity; only the integer key travels in
     * the intent, and the entry is removed when read unless the intent marks it persistent.
     */
    private static Map<Integer, Collection> sListPassedFromPrevMap;
    
    /**
     * Created while the activity object is constructed, so it is bound to the looper of that
     * thread; every MSG_* code is processed here.
     */
    private Handler mHandler = new MyHandler();
    private ExpandableListView mListView;
    private SimpleExpandableListAdapter<AbstractExpandableListItemData> mListAdapter;
    /**
     * -1 means no explicit layout; onLayoutChanged then builds a bare ExpandableListView,
     * otherwise it inflates this id.
     */
    private int mLayoutId = -1;
    /**
     * True while a doRefreshBackground load is in flight; it suppresses the loading indicator and
     * the error views so the current items stay on screen, and MyHandler clears it when the
     * refresh completes or times out.
     */
    private boolean mRefreshBackground;
    private PullRefreshLayout mPullRefreshLayout;
    private PullRefreshLayout.RefreshListener mRefreshListener;
    /**
     * Forwarding code throughout prefers mListDataFactory and falls back to mListDataLoader when
     * the factory is null; the loader is assignable to the factory type, which getListDataFactory
     * relies on.
     */
    private AbstractExpandableListDataFactory mListDataFactory;
    private AsyncExpandableListDataLoader mListDataLoader;
    /**
     * Set while this class itself expands or collapses groups, so onGroupExpand and
     * onGroupCollapse do not react to those calls and recurse.
     */
    private boolean mCallingOnGroup = false;
    /**
     * Whether onActivityCreate has been called on the current factory or loader; each start-load
     * method calls it once when this is false, and replacing the factory or loader resets it.
     */
    private boolean mFactoryOnCreatedCalled = false;
    /**
     * True from the start of a foreground load until MyHandler consumes its result or cancel()
     * runs; the scroll listener and onNetworkAvailable check it to avoid starting a second load.
     */
    private boolean mLoading;
    /**
     * URL of the last foreground request; cancel() passes it to DataLoader.cancel, and MyHandler
     * checks it is an HTTP URL before scheduling a cache replacement load.
     */
    private String mLoadingUrl;
    private String mContentUrl;
    private String mContentFactoryClassName;
    private int mDataFromType;
    private AbstractDataParser mDataParser;
    private AbstractDataParser mReplaceDataParser;
    private AbsListView.OnScrollListener mOnScrollListener;
    private int mLoadingIndViewFillType = FILL_TYPE_PARENT;
    private View mLoadingIndicatorView;
    private int mErrorViewFillType = FILL_TYPE_PARENT;
    private View mErrorMsgView;
    /**
     * Number of pages bound so far; 0 means nothing is bound, bindDataList sets 1 when it creates
     * the adapter and adds one per appended page.
     */
    private int mCurrentPageNo;
    /**
     * Time the footer loading view was last shown, used by hideDynloadingIndicator to enforce
     * MIN_DYNLOADING_TIME.
     */
    private long mShowDynloadingStartTime = System.currentTimeMillis();
    /**
     * Paging information, first taken from the intent and later from the factory after page 1
     * binds; totalPage stops scroll loading and totalRows is passed to getNextPageUrl (-1 when
     * this is null).
     */
    private PageInfo mFirstPage;
    private View mDynLoadingIndicatorView;
    /**
     * The list bound when the adapter was created, kept so a later cache replacement load can swap
     * exactly those items through replaceWith; cleared after one replacement.
     */
    private List<AbstractExpandableListItemData> mCachedItems = null;
    private AbstractListViewRecycler mListViewRecycler = null;
    /**
     * Set in onCreate when a saved bundle exists; onNetworkAvailable consumes it once to show the
     * factory's saved items instead of loading.
     */
    private boolean mRestoreFromSavedState;
    private IHttpHeaderMaker mHeaderMaker;
    /**
     * Collection handed in through sListPassedFromPrevMap; for URL loads a non-empty one lets
     * onPostCreate start without connectivity (see canGoing).
     */
    private Collection<Object> mInitListData;

    /**
     * Forwards pull-to-refresh drag and refresh callbacks to the factory, or to the loader when
     * there is no factory; MyHandler also calls onRefreshComplete here when a load or refresh
     * ends.
     */
    private class MyRefreshListener implements PullRefreshLayout.RefreshListener {
        @Override
        public void dragDown(int diffY) {
            AbstractExpandableListDataFactory listDataFactory = null;
            if (mListDataFactory != null) {
                listDataFactory = mListDataFactory;
            }
            else if (mListDataLoader != null) {
                listDataFactory = mListDataLoader;
            }
            if (listDataFactory != null) {
                listDataFactory.dragDown(diffY);
            }
        }
        
        @Override
        public void dragUp(int diffY) {
            AbstractExpandableListDataFactory listDataFactory = null;
            if (mListDataFactory != null) {
                listDataFactory = mListDataFactory;
            }
            else if (mListDataLoader != null) {
                listDataFactory = mListDataLoader;
            }
            if (listDataFactory != null) {
                listDataFactory.dragUp(diffY);
            }
        }

        @Override
        public void onRefresh(PullRefreshLayout view) {
            AbstractExpandableListDataFactory listDataFactory = null;
            if (mListDataFactory != null) {
                listDataFactory = mListDataFactory;
            }
            else if (mListDataLoader != null) {
                listDataFactory = mListDataLoader;
            }
            if (listDataFactory != null) {
                listDataFactory.onRefresh(view);
            }
        }

        @Override
        public void onRefreshComplete(boolean refresh_success) {
            AbstractExpandableListDataFactory listDataFactory = null;
            if (mListDataFactory != null) {
                listDataFactory = mListDataFactory;
            }
            else if (mListDataLoader != null) {
                listDataFactory = mListDataLoader;
            }
            if (listDataFactory != null) {
                listDataFactory.onRefreshComplete(refresh_success);
            }
        }
        
    }
    
    /*
     * 回收List中ItemView的监听器，
     */
    private AbsListView.RecyclerListener mRecyclerListener;

    /**
     * Listener given to the loader's constructor in createListDataLoader; it turns loader results
     * into MSG_LISTDATA_READY messages.
     */
    private ExpandableListItemListener mListItemListener;
    
    /**
     * Releases the collection an intent refers to when that intent will not be opened, unless the
     * intent marks it persistent; an intent without a key (-1) is ignored.
     */
    public static void freePassedParameters(Intent intent) {
        int collectionidx = IntentUtil.getCollectionIndex(intent, -1);
        if (collectionidx > -1 && sListPassedFromPrevMap != null
                && !IntentUtil.isCollectionPersist(intent)) { // 清除列表
            sListPassedFromPrevMap.remove(collectionidx);
        }
    }

    /**
     * Same as the overload below with listdata_persist false, so the collection is dropped from
     * the static map once the activity reads it.
     */
    public static Intent getLaunchMeIntent(Context context, String advertplaceid,
        String contenturl, String factoryclassname, Collection listdata, 
        boolean shownasiphonestyle) {
        return getLaunchMeIntent(context, advertplaceid, contenturl, 
                factoryclassname, listdata, shownasiphonestyle, false);
    }
    
    /**
     * 打开可扩展列表浏览类
     * @param context
     * @param advertplaceid 广告位编号
     * @param contenturl 链接地址
     * @param factoryclassname 自定义Factory
     * @param listdata 自定义列表数据
     * @param shownasiphonestyle 是否Iphone风格显示与否
     * @param listdata_persist 自定义列表是否永久
     */
    public static Intent getLaunchMeIntent(Context context, String advertplaceid,
        String contenturl, String factoryclassname, Collection listdata, 
        boolean shownasiphonestyle, boolean listdata_persist) {
        Intent intent = new Intent(); 
        // When the caller is an activity group, the class is also recorded with
        // IntentUtil.setObjCaller.
        if (context instanceof FrameActivityGroup || 
            context instanceof ActivityGroup) {
            IntentUtil.setObjCaller(intent, ExpandableListBrowserActivity.class);
        }
        intent.setClass(context, ExpandableListBrowserActivity.class);
        
        IntentUtil.setContentUrl(intent, contenturl);
        IntentUtil.setContentFactoryClass(intent, factoryclassname);
        IntentUtil.setIPhoneStyle(intent, shownasiphonestyle);
        
        // A collection is stored in the static map and only its key goes into the intent; without
        // a collection the source is a URL.
        if (listdata != null) { //传入列表数据
            if (sListPassedFromPrevMap == null) {
                sListPassedFromPrevMap 
                = new ConcurrentHashMap<Integer, Collection>();
            }
           if (sCollectionIndex == null) {
               sCollectionIndex = new AtomicInteger();
           }
           // addAndGet(1) gives keys 1, 2, 3 and so on for successive launches, so two launches
           // never share an entry.
           final int collectionidx = sCollectionIndex.addAndGet(1);
           sListPassedFromPrevMap.put(collectionidx, listdata);
           IntentUtil.setCollectionIndex(intent, collectionidx, listdata_persist);
           // A collection given together with an XML or JSON URL factory class is initial data for
           // a URL load, so the source stays DATA_FROM_URL; with any other factory class the
           // collection itself is the content and the source is DATA_FROM_MEMORY.
           if (ReflectHelper.classDerivedFrom(factoryclassname, 
                    AbstractXMLExpandableListDataFactory.class) || 
               ReflectHelper.classDerivedFrom(factoryclassname, 
                   AbstractJsonExpandableListDataFactory.class)) {  //从网络取的数据
               IntentUtil.setDataFrom(intent, DATA_FROM_URL);
           }
           else { //设置数据来源：内存读取
               IntentUtil.setDataFrom(intent, DATA_FROM_MEMORY);
           }
        }
        else {  //设置数据来源：网络
            IntentUtil.setDataFrom(intent, DATA_FROM_URL);
        }
        return intent;
    }
    
    public static Intent getLaunchMeIntent(Context context, 
        String loaderclassname, boolean shownasiphonestyle) {
        // The loader class must have a constructor taking (Activity, ExpandableListItemListener),
        // the one createListDataLoader calls by reflection; without it the error is logged and
        // null is returned instead of an intent.
        boolean loaderSupported = ReflectHelper.methodSupported(loaderclassname, 
                "<init>", new Class[] { Activity.class, 
                    ExpandableListItemListener.class });
        if (!loaderSupported) {
            AspLog.e("ExpandableListBrowserActivity", loaderclassname + "not found constructor " +
                loaderclassname + "(Activity, ExpandableListItemListener)");
            return null;
        }
        Intent intent = new Intent();
        intent.setClass(context, ExpandableListBrowserActivity.class);
        IntentUtil.setContentFactoryClass(intent, loaderclassname);
        IntentUtil.setIPhoneStyle(intent, shownasiphonestyle);
        IntentUtil.setDataFrom(intent, DATA_FROM_LOADER);
        return intent;
    }
    
    /**
     * Builds the intent with the URL overload and starts this activity from the given context.
     */
    public static void launchMe(Context context, String advertplaceid,
        String contenturl, String factoryclassname, Collection listdata, 
            boolean shownasiphonestyle) {
        Intent intent = getLaunchMeIntent(context, advertplaceid, 
                contenturl, factoryclassname, listdata, shownasiphonestyle);
        context.startActivity(intent);	
    }
    
    /**
     * Starts nothing when the loader class fails the constructor check, since the intent is then
     * null.
     */
    public static void launchMe(Context context, String loaderclassname,
        boolean shownasiphonestyle) {
        Intent intent = getLaunchMeIntent(context, loaderclassname, shownasiphonestyle);
        if (intent != null) {
            context.startActivity(intent);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Fill types come from the intent, falling back to the FILL_TYPE_PARENT defaults set in
        // the field initialisers.
        mLoadingIndViewFillType = IntentUtil.getListIndLoadingFillType
            (intent, mLoadingIndViewFillType);
        mErrorViewFillType = IntentUtil.getListErrFillType
            (intent, mErrorViewFillType);
        int layoutid = IntentUtil.getLayoutID(intent);
        // A positive layout id from the intent wins over the iPhone-style flag; with neither,
        // setContentView is not called here and mLayoutId stays -1.
        if (layoutid > 0) {
            mLayoutId = layoutid;
            setContentView(mLayoutId);
        }
        else if (IntentUtil.getIPhoneStyle(intent)) {
            mLayoutId = R.layout.uif_iphonestyle_listview_layout;
            setContentView(R.layout.uif_iphonestyle_listview_layout);
        }
        
        // The recycler class named in the intent is built by reflection and may be null; the list
        // view is then configured the same way onLayoutChanged does after a layout switch.
        mRecyclerListener = new MyRecyclerListener();
        mListViewRecycler = createListViewRecycler(IntentUtil.
                getListViewRecycler(intent));
        mListView = this.getExpandableListView();
        mListView.setRecyclerListener(mRecyclerListener);
        mListView.setGroupIndicator(null);
        mListView.setDividerHeight(0);
        mListView.setVerticalScrollBarEnabled(true);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        ReflectHelper.callMethod(mListView, "setScrollbarFadingEnabled",
            new Class[] { boolean.class },
            new Object[] { true });
        
        mContentUrl = IntentUtil.getContentUrl(intent);
        mContentFactoryClassName = IntentUtil.getContentFactoryClass(intent);
        mDataFromType = IntentUtil.getDataFrom(intent);
        
        mOnScrollListener = new MyOnScrollListener();
        mListView.setOnScrollListener(mOnScrollListener);
        
        // Looks for a PullRefreshLayout among the list's ancestors; when there is none,
        // pull-to-refresh callbacks are simply not wired.
        mPullRefreshLayout = findPullRefreshLayout();
        if (mPullRefreshLayout != null) {
            mRefreshListener = new MyRefreshListener();
            mPullRefreshLayout.setRefreshListener(mRefreshListener);
        }
        
        Bundle savedState = null;
        mInitListData = null;
        // Page info passed in the intent lets the scroll listener page past the first page before
        // the factory reports its own.
        mFirstPage = IntentUtil.getPageInfo(intent);
        
        switch (mDataFromType) {
            case DATA_FROM_URL:
                // The collection is taken out of the static map here; unless it is persistent, the
                // key is removed from the intent too, so later reads of the intent find no key.
                int collectionidx = IntentUtil.getCollectionIndex(intent, -1);
                if (sListPassedFromPrevMap != null) {
                    mInitListData = sListPassedFromPrevMap.get(collectionidx);
                    if (!IntentUtil.isCollectionPersist(intent)) { // 清除列表
                        sListPassedFromPrevMap.remove(collectionidx);
                        IntentUtil.removeCollectionIndex(intent);
                    }
                }
                // Throws IllegalArgumentException when the named class is not a JSON or XML URL
                // factory, so a wrong class fails during onCreate.
                mListDataFactory = createListDataFactoryForUrl(mInitListData);
                if (savedInstanceState != null) {
                    savedState = savedInstanceState.getBundle(KEY_LISTFACTORY_STATES);
                }
                // A non-null saved bundle marks the activity as restored; onNetworkAvailable then
                // asks the factory for its saved items before any network load.
                mRestoreFromSavedState = (savedState != null ? true : false);
                mListDataFactory.onActivityCreate(savedState);
                mFactoryOnCreatedCalled = true;
                break;
            case DATA_FROM_MEMORY:
                // The memory factory is only built when the collection is found here; otherwise
                // the memory load in onNetworkAvailable creates it later.
                int collectionid = IntentUtil.getCollectionIndex(intent, -1);
                if (sListPassedFromPrevMap != null && collectionid >= 0 &&
                	collectionid < sListPassedFromPrevMap.size()) {
                    mInitListData = sListPassedFromPrevMap.get(collectionid);
                    if (!IntentUtil.isCollectionPersist(intent)) { // 清除列表
                        sListPassedFromPrevMap.remove(collectionid);
                        IntentUtil.removeCollectionIndex(intent);
                    }
                }
                if (savedInstanceState != null) {
                    savedState = savedInstanceState.getBundle(KEY_LISTFACTORY_STATES);
                }
                if (mInitListData != null) {
                    mRestoreFromSavedState = (savedState != null ? true : false);
                    mListDataFactory = createListDataFactoryForMemory(mInitListData);
                    mListDataFactory.onActivityCreate(savedState);
                    mFactoryOnCreatedCalled = true;
                }
                break;
            case DATA_FROM_LOADER:
                // The loader is constructed with this activity and mListItemListener; its saved
                // state is read from a separate key so factory and loader state never mix.
                mListDataLoader = createListDataLoader();
                if (savedInstanceState != null) {
                    savedState = savedInstanceState.getBundle(KEY_LISTLOADER_STATES);
                }
                mRestoreFromSavedState = (savedState != null ? true : false);
                mListDataLoader.onActivityCreate(savedState);
                mFactoryOnCreatedCalled = true;
                break;
        }
    }
    
    /**
     * True for memory and loader sources, and for URL sources only when a non-empty initial
     * collection was handed in; for example a URL launch with three items returns true, with none
     * returns false.
     */
    private boolean canGoing() {
        return (mDataFromType != DATA_FROM_URL) || 
                (mInitListData != null && mInitListData.size() != 0);
    }
    
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first load starts when NetworkManager.isCMCCNetwork is false, when a network is
        // available, or when canGoing allows starting without one; otherwise it waits for a later
        // onNetworkAvailable call.
        if (!NetworkManager.isCMCCNetwork(this) || isNetworkAvailable() ||
                canGoing()) {
            onNetworkAvailable(null);
        }
        // Each group and child currently in the adapter that implements IActivityLifeCycleCallback
        // receives onActivityCreate with the same saved bundle.
        if (mListAdapter != null) {
            final int N = mListAdapter.getGroupCount();
            for (int k = 0; k < N; k++) {
                Object obj = mListAdapter.getGroup(k);
                if (obj instanceof IActivityLifeCycleCallback) {
                    ((IActivityLifeCycleCallback)obj).onActivityCreate(savedInstanceState);
                }
                int childcount = mListAdapter.getChildrenCount(k);
                for (int i = 0; i < childcount; i++) {
                    obj = mListAdapter.getChild(k, i);
                    if (obj instanceof IActivityLifeCycleCallback) {
                        ((IActivityLifeCycleCallback)obj).onActivityCreate(savedInstanceState);
                    }
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Resume goes first to group and child items that implement IActivityLifeCycleCallback,
        // then to the factory and the loader.
        if (mListAdapter != null) {
            final int N = mListAdapter.getGroupCount();
            for (int k = 0; k < N; k++) {
                Object obj = mListAdapter.getGroup(k);
                if (obj instanceof IActivityLifeCycleCallback) {
                    ((IActivityLifeCycleCallback)obj).onActivityResume();
                }
                int childcount = mListAdapter.getChildrenCount(k);
                for (int i = 0; i < childcount; i++) {
                    obj = mListAdapter.getChild(k, i);
                    if (obj instanceof IActivityLifeCycleCallback) {
                        ((IActivityLifeCycleCallback)obj).onActivityResume();
                    }
                }
            }
        }
        if (mListDataFactory != null) {
            mListDataFactory.onActivityResume();
        }
        if (mListDataLoader != null) {
            mListDataLoader.onActivityResume();
        }
    }
    
    protected void onPause() {
        super.onPause();
        // Pause reaches items, factory and loader in the same order as resume.
        if (mListAdapter != null) {
            final int N = mListAdapter.getGroupCount();
            for (int k = 0; k < N; k++) {
                Object obj = mListAdapter.getGroup(k);
                if (obj instanceof IActivityLifeCycleCallback) {
                    ((IActivityLifeCycleCallback)obj).onActivityPause();
                }
                int childcount = mListAdapter.getChildrenCount(k);
                for (int i = 0; i < childcount; i++) {
                    obj = mListAdapter.getChild(k, i);
                    if (obj instanceof IActivityLifeCycleCallback) {
                        ((IActivityLifeCycleCallback)obj).onActivityPause();
                    }
                }
            }
        }
        if (mListDataFactory != null) {
            mListDataFactory.onActivityPause();
        }
        if (mListDataLoader != null) {
            mListDataLoader.onActivityPause();
        }
    }
    
    protected void onDestroy() {
        // Pending loads and watchdog messages are cancelled before the items, factory and loader
        // are told about destruction, so no result is bound into a destroyed list.
        cancel();
        if (mListAdapter != null) {
            final int N = mListAdapter.getGroupCount();
            for (int k = 0; k < N; k++) {
                Object obj = mListAdapter.getGroup(k);
                if (obj instanceof IActivityLifeCycleCallback) {
                    ((IActivityLifeCycleCallback)obj).onActivityDestroy();
                }
                int childcount = mListAdapter.getChildrenCount(k);
                for (int i = 0; i < childcount; i++) {
                    obj = mListAdapter.getChild(k, i);
                    if (obj instanceof IActivityLifeCycleCallback) {
                        ((IActivityLifeCycleCallback)obj).onActivityDestroy();
                    }
                }
            }
        }
        if (mListDataFactory != null) {
            mListDataFactory.onActivityDestroy();
            mListDataFactory = null;
        }
        if (mListDataLoader != null) {
            mListDataLoader.onActivityDestroy();
            mListDataLoader = null;
        }
        // getListViewRecycler returns mListViewRecycler, so this only runs when a recycler class
        // was configured.
        if (getListViewRecycler() != null) {
            mListViewRecycler.onActivityDestroy();
        }
        super.onDestroy();
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle savedState;
        // Each saved bundle is stored only when non-null; a missing key makes onCreate pass null
        // and skip the restore path.
        if (mListDataLoader != null) { 
            savedState = mListDataLoader.saveInstanceState();
            if (savedState != null) {
                outState.putBundle(KEY_LISTLOADER_STATES, savedState);
            }
        }
        if (mListDataFactory != null) {
            savedState = mListDataFactory.saveInstanceState();
            if (savedState != null) {
                outState.putBundle(KEY_LISTFACTORY_STATES, savedState);
            }
        }
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the factory and the loader before the superclass sees them.
        if (mListDataFactory != null) {
            mListDataFactory.onActivityResult(requestCode, resultCode, data);
        }
        if (mListDataLoader != null) {
            mListDataLoader.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {            
        boolean result = false;
        // For a first back press, a child activity closing takes priority; otherwise the factory,
        // or the loader if there is no factory, may consume the key before the superclass handles
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(finishChildActivity()){
                result = true;
            }else{ 
                if (mListDataFactory != null) {
                    result = mListDataFactory.onKeyDown(keyCode, event);
                }
                else if (mListDataLoader != null) {
                    result = mListDataLoader.onKeyDown(keyCode, event);
                }
                if (!result) {
                    result = super.onKeyDown(keyCode, event);
                }
            }
        }
        else {
            // Other keys, and repeated back presses, skip the child-activity check.
            if (mListDataFactory != null) {
                result = mListDataFactory.onKeyDown(keyCode, event);
            }
            else if (mListDataLoader != null) {
                result = mListDataLoader.onKeyDown(keyCode, event);
            }
            if (!result) {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The factory, or else the loader, may consume the key; the superclass only sees it when
        // neither did.
        boolean result = false;
        if (mListDataFactory != null) {
            result = mListDataFactory.onKeyUp(keyCode, event);
        }
        else if (mListDataLoader != null) {
            result = mListDataLoader.onKeyUp(keyCode, event);
        }
        if (!result) {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }
    
    public void onNetworkAvailable(NetworkInfo ni) {
        // Runs only while nothing is bound and no load is in flight, so repeated connectivity
        // callbacks after the first page are ignored.
        if (mCurrentPageNo < 1 && !mLoading) {
            hideErrorMsg();
            switch (mDataFromType) {
                case DATA_FROM_URL:
                    // A null URL or one without "://" shows the URL error view with code -200
                    // instead of loading.
                    if (mContentUrl == null || !mContentUrl.contains("://")) { //URL地址不合法
                        showErrorMsgAndRefresh(
                                this.getString(R.string.text_urlerror), -200);
                    }
                    else {
                        List<AbstractExpandableListItemData> listitems = null;
                        // The restore flag is consumed once; saved items are posted as if from
                        // cache, so MyHandler may start a replacement load when the factory allows
                        // it and the last request URL is HTTP, and break leaves the switch without
                        // a network load.
                        if (mRestoreFromSavedState) {
                            mRestoreFromSavedState = false;
                            if (mListDataFactory != null) {
                                listitems = mListDataFactory.readFromState();
                                if (listitems != null) {
                                    showLoadingIndicator();
                                    mLoading = true;
                                    Map<String, Object> params = new HashMap<String, Object>();
                                    params.put(PARAM_LIST, listitems);
                                    params.put(PARAM_FROMCACHE, true);
                                    Message msg = mHandler.obtainMessage(
                                            MSG_LISTDATA_READY, params);
                                    msg.sendToTarget();
                                    break;
                                }
                            }
                        }
                        else if (mInitListData != null && mCurrentPageNo < 1 
                                && mListDataFactory != null &&
                                mListDataFactory instanceof AbstractMemExpandableListDataFactory) {
                            // A memory-capable factory with initial data shows that data at once,
                            // marked as not from cache; if it is also a JSON factory that allows
                            // cache replacement, a replacement load fetches fresh items to swap
                            // in.
                            listitems = ((AbstractMemExpandableListDataFactory)mListDataFactory)
                                .readItems();
                            if (listitems != null && listitems.size() > 0) {
                                mLoading = true;
                                this.showLoadingIndicator(); 
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put(PARAM_LIST, listitems);
                                params.put(PARAM_FROMCACHE, false);
                                Message msg = mHandler.obtainMessage(
                                        MSG_LISTDATA_READY, params);
                                msg.sendToTarget();
                                if (mListDataFactory instanceof AbstractJsonExpandableListDataFactory &&
                                    ((AbstractJsonExpandableListDataFactory)mListDataFactory).canReplaceCache()) {
                                    startLoadContentFromUrl(true);
                                }
                                break;
                            }
                        }
                        // With no restored or initial items, the full-screen loading indicator is
                        // shown and the first page is requested.
                        showLoadingIndicator();
                        startLoadContentFromUrl();
                    }
                    break;
                case DATA_FROM_MEMORY:
                    // The collection is looked up again by the intent's key; when the key was
                    // already removed in onCreate, the lookup yields null and the memory factory
                    // built in onCreate is reused by createListDataFactoryForMemory.
                    int collectionidx = IntentUtil.getCollectionIndex(getIntent(), -1);
                    if (sListPassedFromPrevMap != null) {
                        mInitListData = sListPassedFromPrevMap.get(collectionidx);
                        if (!IntentUtil.isCollectionPersist(getIntent())) { // 清除列表
                            sListPassedFromPrevMap.remove(collectionidx);
                            IntentUtil.removeCollectionIndex(getIntent());
                        }
                    }
                    showLoadingIndicator();
                    startLoadContentFromMemory(mInitListData);
                    break;
                case DATA_FROM_LOADER:
                    // Loader results arrive through mListItemListener, guarded by a MSG_LOAD_FIRST
                    // watchdog set in startLoadContentFromLoaderWithCheck.
                    showLoadingIndicator();
                    startLoadContentFromLoader();
                    break;
            }
        }
    }
    
    /**
     * For a group the adapter reports as not expandable, a collapse is undone by expanding it
     * again; onGroupExpand undoes an expand the same way, so such groups keep the state
     * bindDataList gave them.
     */
    public void onGroupCollapse(int groupPosition) {
        if (mListAdapter != null && !mCallingOnGroup) {
            // The guard stops the expandGroup call from re-entering these listeners.
            mCallingOnGroup = true;
            if (!mListAdapter.isGroupdExpandable(groupPosition)) {
                mListView.expandGroup(groupPosition);
            }
            mCallingOnGroup = false;
        }
    }

    public void onGroupExpand(int groupPosition) {
        if (mListAdapter != null && !mCallingOnGroup) {
            mCallingOnGroup = true;
            if (!mListAdapter.isGroupdExpandable(groupPosition)) {
                mListView.collapseGroup(groupPosition);
            }
            mCallingOnGroup = false;
        }
    }
    
    /**
     * Re-reads the content URL, factory class, source and layout from the intent, which doRefresh
     * and jumpTo rely on after the intent was changed; null strings and a source of -1 leave the
     * current values.
     */
    private void updateInitData() {
        Intent intent = getIntent();
        final String contenturl = IntentUtil.getContentUrl(intent);
        if (contenturl != null && !contenturl.equals(mContentUrl)) {
            mContentUrl = contenturl;
        }
        
        final String contentFactoryClassName = IntentUtil.getContentFactoryClass(intent);
        if (contentFactoryClassName != null && 
            !contentFactoryClassName.equals(mContentFactoryClassName)) {
            mContentFactoryClassName = contentFactoryClassName;
        }
        final int dataFromType = IntentUtil.getDataFrom(intent);
        if (dataFromType != -1 && dataFromType != mDataFromType) {
            mDataFromType = dataFromType;
        }
        int layoutid = IntentUtil.getLayoutID(intent);
        // A layout id of 0 or below means the base layout, as in onCreate.
        if (layoutid <= 0) layoutid = -1;
        // For example, an intent with layout 0 and the iPhone-style flag gives the iPhone layout;
        // with layout 0 and no flag it gives -1, the bare list view.
        if (IntentUtil.getIPhoneStyle(intent) && layoutid == -1) {
            layoutid = R.layout.uif_iphonestyle_listview_layout;
        }
        // Only a real change of layout rebuilds the content view, which also drops the adapter.
        if (layoutid != mLayoutId) {
            mLayoutId = layoutid;
            onLayoutChanged();
        }
    }

    protected void onLayoutChanged() {
        if (mLayoutId != -1) {
            // With -1, a bare ExpandableListView gets the id android.R.id.list so
            // getExpandableListView can find it in the new content view.
            setContentView(mLayoutId);
        }
        else {
            ExpandableListView listView = new ExpandableListView(this);
            listView.setId(android.R.id.list);
            setContentView(listView);
        }
        // The new list view gets the same setup as in onCreate and the existing listeners, and the
        // pull-to-refresh layout is looked up again among its new ancestors.
        mListView = this.getExpandableListView();
        mListView.setRecyclerListener(mRecyclerListener);
        mListView.setGroupIndicator(null);
        mListView.setDividerHeight(0);
        mListView.setVerticalScrollBarEnabled(true);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        ReflectHelper.callMethod(mListView, "setScrollbarFadingEnabled",
                new Class[] { boolean.class },
                new Object[] { true });
        mListView.setOnScrollListener(mOnScrollListener);
        mPullRefreshLayout = findPullRefreshLayout();
        if (mPullRefreshLayout != null) {
            mRefreshListener = new MyRefreshListener();
            mPullRefreshLayout.setRefreshListener(mRefreshListener);
        }
        // Dropping the adapter makes the next bindDataList create a fresh one for the new list and
        // restart paging at page 1.
        mListAdapter = null;
    }
    
    public PullRefreshLayout getPullRefreshLayout() {
        return mPullRefreshLayout;
    }
    
    private PullRefreshLayout findPullRefreshLayout() {
        // Walks up from the list's parent until a PullRefreshLayout is found or the top is
        // reached; null is returned when none encloses the list.
        ViewParent vp = mListView.getParent();
        while (vp != null && !(vp instanceof PullRefreshLayout)) {
            vp = vp.getParent();
        }
        vp = vp instanceof PullRefreshLayout ? vp : null;
        return (PullRefreshLayout)vp;
    }
    
    protected boolean canRefresh() {
        // A URL source is refreshable only with a non-empty URL; memory and loader sources fall
        // through to their own rebuild paths in doRefresh.
        return mContentUrl != null && mContentUrl.length() > 0;
    }
    
    public void doRefresh() {
        // Off the UI thread the refresh is re-posted as MSG_DO_REFRESH so all view work runs on
        // the handler's thread.
        if (!isUIThread()) {
            Message msg = mHandler.obtainMessage(MSG_DO_REFRESH);
            msg.sendToTarget();
        }
        else {
            // The running load is cancelled and the factory or loader told to cancel and refresh
            // before pending handler messages are dropped, so no stale result or timeout lands on
            // the refreshed list.
            if (mLoading) {
                cancel();
            }
            if (mListDataFactory != null) {
                mListDataFactory.onCancel();
                mListDataFactory.onRefresh();
            }
            if (mListDataLoader != null) {
                mListDataLoader.onCancel();
                mListDataLoader.onRefresh();
            }
            removeMessages();
            
            // The class change must be detected before updateInitData copies the intent's class
            // into mContentFactoryClassName, after which the two names would always match.
            final String contentFactoryClassName = IntentUtil.getContentFactoryClass(getIntent());
            boolean factorychanged = false;
            if (contentFactoryClassName != null && 
                !contentFactoryClassName.equals(mContentFactoryClassName)) {
                factorychanged = true;
            }
            updateInitData();
            
            // Without a URL, memory sources rebuild their factory from a freshly handed collection
            // and loader sources restart the loader; a memory source whose collection is gone
            // leaves the list as it is.
            if (!canRefresh()) {
                if (mDataFromType == DATA_FROM_MEMORY) {
                    int collectionidx = IntentUtil.getCollectionIndex(getIntent(), -1);
                    if (sListPassedFromPrevMap != null && collectionidx > -1) {
                        Collection<Object> listdata = sListPassedFromPrevMap.get(collectionidx);
                        if (!IntentUtil.isCollectionPersist(getIntent())) { // 清除列表
                            sListPassedFromPrevMap.remove(collectionidx);
                            IntentUtil.removeCollectionIndex(getIntent());
                        }
                        if (listdata != null) {
                            mInitListData = listdata;
                            if (mListAdapter != null) {
                                mListAdapter.clearDataList();
                            }
                            // The old factory gets pause and destroy before a new one is created
                            // from the new collection, since createListDataFactoryForMemory would
                            // otherwise keep reusing the old memory factory.
                            if (mListDataFactory != null) {
                                mListDataFactory.onActivityPause();
                                mListDataFactory.onActivityDestroy();
                                mFactoryOnCreatedCalled = false;
                                mListDataFactory = null;
                            }
                            mListDataFactory = null;
                            mListDataFactory = createListDataFactoryForMemory(mInitListData);
                            mListDataFactory.onActivityCreate(null);
                            mFactoryOnCreatedCalled = true;
                            hideErrorMsg();
                            showLoadingIndicator();
                            mCurrentPageNo = 0;
                            startLoadContentFromMemory(mInitListData);
                        }
                    }
                }
                else if (mDataFromType == DATA_FROM_LOADER) {
                    if (mListAdapter != null) {
                        mListAdapter.clearDataList();
                    }
                    // The loader is replaced only when the factory class changed; otherwise
                    // createListDataLoader returns the current loader and it is just created again
                    // with a null state.
                    if (mListDataLoader != null && factorychanged) {
                        mListDataLoader.onActivityPause();
                        mListDataLoader.onActivityDestroy();
                        mFactoryOnCreatedCalled = false;
                        mListDataLoader = null;
                    }
                    mListDataLoader = createListDataLoader();
                    mListDataLoader.onActivityCreate(null);
                    mFactoryOnCreatedCalled = true;
                    hideErrorMsg();
                    showLoadingIndicator();
                    mCurrentPageNo = 0;
                    startLoadContentFromLoader();
                }
            }
            else {
                // URL refresh: the items are cleared, the factory is dropped only when its class
                // changed (startLoadContentFromUrl then builds the new one), and the page counter
                // is reset before the first page is reloaded.
                hideErrorMsg();
                showLoadingIndicator();
                if (mListAdapter != null) {
                    mListAdapter.clearDataList();
                }
                if (mListDataFactory != null && factorychanged) {
                    mListDataFactory.onActivityPause();
                    mListDataFactory.onActivityDestroy();
                    mFactoryOnCreatedCalled = false;
                    mListDataFactory = null;
                }
                // mCurrentPageNo is zeroed before clearCache so the cached entry removed is the
                // first page's, forcing the reload to fetch fresh data.
                mCurrentPageNo = 0;
                clearCache();
                startLoadContentFromUrl();
            }
        }
    }
    
    public boolean isRefreshingBackground() {
        return mRefreshBackground;
    }
    
    /**
     * Refreshes without clearing the visible items; the flag keeps loading and error views hidden
     * until MyHandler receives the result.
     */
    public void doRefreshBackground() {
        if (!isUIThread()) {
            Message msg = mHandler.obtainMessage(MSG_DO_REFRESH_BACKGROUND);
            msg.sendToTarget();
        }
        else {
            mRefreshBackground = true;
            // Only the parser of the current load is cancelled; mLoading and the watchdogs are
            // left as they are.
            if (mDataParser != null) {
                mDataParser.cancel();
            }
            
            final String contentFactoryClassName = IntentUtil.getContentFactoryClass(getIntent());
            boolean factorychanged = false;
            if (contentFactoryClassName != null && 
                !contentFactoryClassName.equals(mContentFactoryClassName)) {
                factorychanged = true;
            }
            updateInitData();
            
            // Non-URL sources go through doRefresh with the background flag still set, so its
            // showLoadingIndicator call is suppressed.
            if (!canRefresh()) {
                doRefresh();
            }
            else {
                if (mListDataFactory != null) {
                    mListDataFactory.onCancel();
                    mListDataFactory.onRefresh();
                }
                if (mListDataLoader != null) {
                    mListDataLoader.onCancel();
                    mListDataLoader.onRefresh();
                }
                // On a class change the old factory and loader are released;
                // startLoadContentFromUrl or startLoadContentFromLoader then build the new one
                // from the updated class name.
                if (factorychanged) {
                    if (mListDataFactory != null) {
                        mListDataFactory.onActivityPause();
                        mListDataFactory.onActivityDestroy();
                        mListDataFactory = null;
                        mFactoryOnCreatedCalled = false;
                    }
                    if (mListDataLoader != null) {
                        mListDataLoader.onActivityPause();
                        mListDataLoader.onActivityDestroy();
                        mFactoryOnCreatedCalled = false;
                        mListDataLoader = null;
                    }
                }
                // With the background flag set, startLoadContentFromUrl takes its cache-bypassing
                // branch for the first page; bindDataList then resets the page counter so the
                // result replaces the first page rather than being appended.
                if (mDataFromType != DATA_FROM_LOADER) {
                    startLoadContentFromUrl();
                }
                else {
                    startLoadContentFromLoader();
                }
            }
        }
    }
    
    /**
     * Stops animation drawables in list item views as they go to the scrap heap, so off-screen
     * items do not keep animating.
     */
    final class MyRecyclerListener implements AbsListView.RecyclerListener {
        public void onMovedToScrapHeap(View view) {
            Utils.stopAnimationDrawable(view);
        }
    }

    /**
     * Forwards scroll events to the factory or loader and to FlingObserver, and starts the next
     * page load when the list rests at its end.
     */
    private final class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * Time of the last page load started here, used to throttle scroll-triggered loads to one
         * per 2000 ms.
         */
        long mLastLoadTime = 0;
        int mLastFirstPosition = 0;

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (mListDataFactory != null) {
                mListDataFactory.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            else if (mListDataLoader != null) {
                mListDataLoader.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mListDataFactory != null) {
                mListDataFactory.onScrollStateChanged(view, scrollState);
            }
            else if (mListDataLoader != null) {
                mListDataLoader.onScrollStateChanged(view, scrollState);
            }
            
            FlingObserver.getInstance().onScrollStateChanged(view, scrollState);

            // Only an idle or fling state counts, and only once at least 2000 ms have passed since
            // this listener last started a load.
            if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    && (System.currentTimeMillis() - mLastLoadTime) >= 2000) {
                // The next page loads when the last visible position is the last item, nothing is
                // loading, page info is known and has more pages, and there is a URL; for example
                // with totalPage 3 a load starts at mCurrentPageNo 2 (3 <= 3) but not at 3 (4 >
                // 3).
                if (mListView.getLastVisiblePosition() >= mListView.getCount() - 1
                        && !mLoading && mFirstPage != null 
                        && mCurrentPageNo + 1 <= mFirstPage.totalPage
                        && mContentUrl != null && mContentUrl.length() > 0) {
                    this.mLastLoadTime = System.currentTimeMillis();
                    startLoadContentFromUrl();
                }
                // When the first item is visible, any scroll offset of the list view itself is
                // reset to the origin.
                if (mListView.getFirstVisiblePosition() == 0) {
                    mListView.scrollTo(0, 0);
                }
            }
        }
    }

    /**
     * The fill type is read each time a loading indicator is shown or hidden, so setting it
     * affects the next call.
     */
    public int getIndicatorLoadingViewFillType() {
        return mLoadingIndViewFillType;
    }
    
    public void setIndicatorLoadingViewFillType(int fillType) {
        mLoadingIndViewFillType = fillType;
    }
    
    public int getErrorViewFillType() {
        return mErrorViewFillType;
    }
    
    public void setErrorViewFillType(int fillType) {
        mErrorViewFillType = fillType;
    }
    
    /**
     * Detaches the view from its current parent so it can be inserted elsewhere; views without a
     * ViewGroup parent are left alone.
     */
    void removeFromParent(View view) {
        if (view != null) {
            final ViewParent vp = view.getParent();
            if (vp != null && vp instanceof ViewGroup) {
                ((ViewGroup)vp).removeView(view);
            }
        }
    }
  
    @Override
    public void showLoadingIndicator() {
        // Nothing is shown during a background refresh; in content mode on the UI thread the
        // indicator takes the list's place in its parent, otherwise the superclass shows its own
        // indicator.
        if (!isRefreshingBackground()) {
            if (mLoadingIndViewFillType == FILL_TYPE_CONTENT && isUIThread()) {
                ensureLoadingIndicatorView();
                mLoadingIndicatorView = getLoadingIndicatorView();
                // Removing the indicator from any previous parent first avoids adding a view that
                // already has a parent.
                removeFromParent(mLoadingIndicatorView);
                ViewGroup parent;
                ViewGroup.LayoutParams lp;
                int posAt;
                {
                    AbsListView listView = getExpandableListView();
                    parent = (ViewGroup)listView.getParent();
                    lp = listView.getLayoutParams();
                    posAt = parent.indexOfChild(listView);
                    listView.setVisibility(View.GONE);
                }
                // Inserted at the list's index with the list's layout params, so the indicator
                // occupies exactly the list's slot while the list is GONE.
                parent.addView(mLoadingIndicatorView, posAt, lp);
            }
            else {
                super.showLoadingIndicator();
            }
        }
    }
    
    @Override
    public void hideLoadingIndicator() {
        // The superclass indicator is hidden in every mode; the content-mode view is removed and
        // the list made visible again only on the UI thread.
        super.hideLoadingIndicator();
        if (mLoadingIndicatorView != null && 
            mLoadingIndViewFillType == FILL_TYPE_CONTENT && isUIThread()) {
            AbsListView listView = getExpandableListView();
            removeFromParent(mLoadingIndicatorView);
            mLoadingIndicatorView = null;
            listView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean loadingIndicatorIsShown() {
        boolean displayed = false;
        // In content mode the indicator counts as shown while its view is attached to a parent;
        // other modes ask the superclass.
        if (mLoadingIndViewFillType != FILL_TYPE_CONTENT) {
            displayed = super.loadingIndicatorIsShown();
        }
        else {
            if (mLoadingIndicatorView != null && 
                mLoadingIndicatorView.getParent() != null) {
                displayed = true;
            }
        }
        return displayed;
    }
    
    /**
     * Shows the error view in place of the list view 
     */
    @Override
    public void showErrorMsg(AbstractListItemData absView, ViewGroup.LayoutParams lp) {
        // Suppressed during a background refresh; any previous content-mode error view is removed
        // first so only one is attached, and the new one comes from the item's getView(0, null).
        if (!isRefreshingBackground()) {
            if (mErrorViewFillType == FILL_TYPE_CONTENT && isUIThread()) {
                if (mErrorMsgView != null) {
                    removeFromParent(mErrorMsgView);
                }
                mErrorMsgView = absView.getView(0, null);
                ViewGroup parent;
                ViewGroup.LayoutParams params;
                int posAt;
                {
                    final AbsListView listView = getExpandableListView();
                    parent = (ViewGroup)listView.getParent();
                    // Layout params passed in take priority; otherwise Utils.getChildLayoutParams
                    // builds params for the list's parent.
                    params = lp != null ? lp : Utils.getChildLayoutParams(parent);
                    posAt = parent.indexOfChild(listView);
                    listView.setVisibility(View.GONE);
                }
                parent.addView(mErrorMsgView, posAt, params);
            }
            else {
                super.showErrorMsg(absView, lp);
            }
        }
    }
    
    /**
     * Shows the error view in place of the list view 
     */
    @Override
    public void showErrorMsg(String errmsg, int code, boolean btn_goback) {
        // Same placement as the overload above, but the view is built by DefaultErrorViewBuild and
        // takes the list's own layout params.
        if (!isRefreshingBackground()) {
            if (mErrorViewFillType == FILL_TYPE_CONTENT && isUIThread()) {
                if (mErrorMsgView != null) {
                    removeFromParent(mErrorMsgView);
                }
                mErrorMsgView = DefaultErrorViewBuild.buildErrorView
                    (this, errmsg, code, btn_goback);
                ViewGroup parent;
                ViewGroup.LayoutParams lp;
                int posAt;
                {
                    final AbsListView listView = getExpandableListView();
                    parent = (ViewGroup)listView.getParent();
                    lp = listView.getLayoutParams();
                    posAt = parent.indexOfChild(listView);
                    listView.setVisibility(View.GONE);
                }
                parent.addView(mErrorMsgView, posAt, lp);
            }
            else {
                super.showErrorMsg(errmsg, code, btn_goback);
            }
        }
    }
    
    @Override
    public void hideErrorMsg() {
        // Mirrors hideLoadingIndicator: the superclass view is always hidden, the content-mode
        // view only on the UI thread, after which the list is shown again.
        super.hideErrorMsg();
        if (mErrorMsgView != null && 
            mErrorViewFillType == FILL_TYPE_CONTENT && isUIThread()) {
            final AbsListView listView = getExpandableListView();
            removeFromParent(mErrorMsgView);
            mErrorMsgView = null;
            listView.setVisibility(View.VISIBLE);
        }
    }
    
    private AbstractListViewRecycler createListViewRecycler(String classname) {
        AbstractListViewRecycler recycler;
        // An empty class name means no recycler; otherwise the class is built with an (Activity)
        // constructor and kept only if it is an AbstractListViewRecycler.
        if (TextUtils.isEmpty(classname)) {
            recycler = null;
        }
        else {
            Object obj =ReflectHelper.newInstance(classname,
                    new Class[]{Activity.class},
                    new Object[]{this});
            recycler = obj != null && obj instanceof AbstractListViewRecycler ?
                (AbstractListViewRecycler)obj : null;
        }
        return recycler;
    }
    
    public AbstractListViewRecycler getListViewRecycler() {
        return mListViewRecycler;
    }
    
    private void clearCache() {
        // The cache key is the content URL, extended with "#" and the entity's cache key when the
        // factory's request entity is an ICacheableEntity with a non-empty key; for example URL u
        // and key k give u#k.
        HttpEntity entity = null;
        if (mListDataFactory != null) {
           entity = mListDataFactory.getRequestEntity(mContentUrl, mCurrentPageNo);
        }
        else if (mListDataLoader != null) {
            entity = mListDataLoader.getRequestEntity(mContentUrl, mCurrentPageNo);
        }
        String cache_url = mContentUrl;
        if (entity != null && entity instanceof ICacheableEntity) {
            String cache_key = ((ICacheableEntity)entity).getCacheKey();
            if (!TextUtils.isEmpty(cache_key)) {
                cache_url = mContentUrl + "#" + cache_key;
            }
        }
        DataLoader.getCachedUrlManager(this).delCache(cache_url);
    }
    
    private AbstractExpandableListDataFactory createListDataFactoryForMemory
        (Collection<Object> listdata) {
        // An existing memory factory is reused as is, and the collection argument is then not
        // used; a non-null instance of another type makes the cast throw ClassCastException.
        if (mListDataFactory != null && 
            mListDataFactory instanceof AbstractMemExpandableListDataFactory) {
            // Nothing to do
        }
        else {
            if (mListDataFactory != null) {
                mListDataFactory.onActivityDestroy();
            }
            mListDataFactory = (AbstractMemExpandableListDataFactory)ReflectHelper.newInstance(
                mContentFactoryClassName, 
                new Class[]{Activity.class, Collection.class},
                new Object[]{this, listdata});
            // A newly built factory has not had onActivityCreate yet, so the flag is reset for the
            // start-load methods to call it.
            mFactoryOnCreatedCalled = false;
        }
        return mListDataFactory;
    }
    
    private AbstractExpandableListDataFactory createListDataFactoryForUrl
        (Collection<Object> initListData) {
        // An existing JSON or XML factory is reused; otherwise any other factory is destroyed
        // first.
        if (mListDataFactory != null && 
            (mListDataFactory instanceof AbstractJsonExpandableListDataFactory || 
             mListDataFactory instanceof AbstractXMLExpandableListDataFactory)) {
            // Nothing to do
        }
        else {
            if (mListDataFactory != null) {
                mListDataFactory.onActivityDestroy();
            }
            // A new factory is built when initial data exists or no factory exists.
            if (initListData != null || mListDataFactory == null) {
                mListDataFactory = newListDataFactoryForUrl(initListData);
            }
            mFactoryOnCreatedCalled = false;
            // Any result that is not a JSON or XML factory, including null from the reflection
            // call, raises IllegalArgumentException.
            if (!(mListDataFactory instanceof AbstractJsonExpandableListDataFactory) &&  
                !(mListDataFactory instanceof AbstractXMLExpandableListDataFactory)) {
                throw new IllegalArgumentException("Class isn't derived from " +
                    "AbstractJsonExpandableListDataFactory or AbstractXMLExpandableListDataFactory");
            }
         }
        return mListDataFactory;
    }
    
    /**
     * Builds the named class through its (Activity, Collection) constructor; the collection may be
     * null.
     */
    private AbstractExpandableListDataFactory newListDataFactoryForUrl(Collection<Object> initListData) {
        return (AbstractExpandableListDataFactory)ReflectHelper.newInstance(
                mContentFactoryClassName,
                new Class[]{Activity.class, Collection.class},
                new Object[]{this, initListData});
    }
    
    private AsyncExpandableListDataLoader createListDataLoader() {
        // The listener and loader are built only once; later calls return the existing loader
        // unchanged.
        if (mListDataLoader == null) {
            mListItemListener = new ExpandableListItemListener() {
                @Override
                public void onListItemReady(List<AbstractExpandableListItemData> listdata, String failreason) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put(PARAM_LIST, listdata);
                    params.put(PARAM_FROMCACHE, false);
                    if (failreason != null && failreason.length() > 0) {
                        params.put(PARAM_REASON, failreason);
                        params.put(PARAM_ERRORCODE, -300);
                    }
                    // Set so the handler's result path, which clears it, sees a load in progress.
                    mLoading = true;
                    Message msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
                    msg.sendToTarget();
                }

                @Override
                public void onEmptyListItem() {
                    // emptyListView re-posts itself when called off the UI thread.
                    emptyListView();
                }
            };
            mListDataLoader = (AsyncExpandableListDataLoader)ReflectHelper.newInstance(
                    mContentFactoryClassName,
                    new Class[]{Activity.class, ExpandableListItemListener.class},
                    new Object[]{this, mListItemListener});
        }
        return mListDataLoader;
    }
    
    private void startLoadContentFromMemory(Collection<Object> listdata) {
        startLoadContentFromMemoryWitchCheck(listdata);
    }
    
    /**
     * Reads every item from the memory factory and posts them marked as from cache without
     * PARAM_FACTORY, so MyHandler neither updates mFirstPage nor starts a replacement load.
     */
    private void startLoadContentFromMemoryWitchCheck(Collection<Object> listdata) {
        AbstractExpandableListDataFactory factory;
        factory = createListDataFactoryForMemory(listdata);
        if (factory != null) {
            if (!mFactoryOnCreatedCalled) {
                mListDataFactory.onActivityCreate(null);
                mFactoryOnCreatedCalled = true;
            }
            // Any running load is cancelled first so its late result cannot be bound after these
            // items.
            if (mLoading) {
                cancel();
            }
            mLoading = true;
            AspLog.w(TAG, "startLoadContentFromMemory ");
            List<AbstractExpandableListItemData> listitems = ((AbstractMemExpandableListDataFactory)factory)
                .readItems();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(PARAM_LIST, listitems);
            params.put(PARAM_FROMCACHE, true);
            Message msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
            msg.sendToTarget();
        }
    }
  
    /**
     * A parser passed in, used when a parser retries itself, is reused as is when the current
     * factory is a JSON or XML factory; otherwise the factory comes from
     * createListDataFactoryForUrl and a new parser is built that wraps it.
     */
    private void startLoadContentFromUrl(AbstractDataParser parser, boolean updateCachedItem) {
        if (parser != null && 
              (mListDataFactory instanceof AbstractJsonExpandableListDataFactory || 
               mListDataFactory instanceof AbstractXMLExpandableListDataFactory)) {
            if (parser instanceof MyJsonDataParser) {
                AbstractJsonExpandableListDataFactory factory = ((MyJsonDataParser)parser).mFactory;
            }
            else if (parser instanceof MyXMLDataParser) {
                AbstractXMLExpandableListDataFactory factory = ((MyXMLDataParser)parser).mFactory;
            }
        }
        else {
            AbstractExpandableListDataFactory factory;
            factory = createListDataFactoryForUrl(mInitListData);
            if (factory == null) {
                AspLog.e(TAG, "startLoadContentFromUrl create factory fail!");
                return;
            }
            if (factory instanceof AbstractJsonExpandableListDataFactory) {
                parser = new MyJsonDataParser(
                    (AbstractJsonExpandableListDataFactory)factory, updateCachedItem);
            }
            else if (factory instanceof AbstractXMLExpandableListDataFactory) {
                parser = new MyXMLDataParser((AbstractXMLExpandableListDataFactory)factory, updateCachedItem);
            }
        }
        // The replacement parser is tracked apart from the main one: cancel() stops the main
        // parser only while mLoading, but stops and drops the replacement parser on every call.
        if (updateCachedItem) {
            mReplaceDataParser = parser;
        }
        else {
            mDataParser = parser;
        }
        if (!mFactoryOnCreatedCalled) {
            mListDataFactory.onActivityCreate(null);
            mFactoryOnCreatedCalled = true;
        }
        // Replacement and background loads ask DataLoader to bypass its cache so they fetch fresh
        // data.
        boolean donuse_cache = updateCachedItem || isRefreshingBackground() ?
            true : false;
        // Replacement and background loads always fetch the first page of the content URL and do
        // not touch mLoading, the watchdogs or the footer view.
        if (updateCachedItem || isRefreshingBackground()) {
            String loadingUrl = mContentUrl;
            AspLog.w(TAG, "startLoadContent url=" + loadingUrl
                + ",dontusecache=" + updateCachedItem);
            DataLoader loader = DataLoader.getDefault(this);
            HttpEntity req_entity = mListDataFactory.getRequestEntity(loadingUrl, 0);
            if (req_entity == null) {
                loader.loadUrl(loadingUrl, (String)null, 
                        getHttpHeaderMaker(), parser, donuse_cache);
            }
            else {
                loader.loadUrl(loadingUrl, req_entity, 
                        getHttpHeaderMaker(), parser, donuse_cache);
            }
        }
        else {
            // A foreground load cancels the running one, asks the factory for the URL of the page
            // after mCurrentPageNo, and records it in mLoadingUrl for cancel().
            if (mLoading) {
                cancel();
            }
            String loadingUrl = mListDataFactory.getNextPageUrl(mContentUrl, 
                    mCurrentPageNo, mFirstPage != null ? mFirstPage.totalRows : -1);
            mLoadingUrl = loadingUrl;
            mLoading = true;
            HttpEntity req_entity = mListDataFactory.getRequestEntity(mLoadingUrl, mCurrentPageNo);
            // Full-screen loading is used when the request URL is the content URL and there is
            // either no request entity or no page bound yet; for example page 0 gives
            // MSG_LOAD_FIRST, while a factory returning a different URL for a later page gives the
            // footer view and MSG_LOAD_NEXT.
            if (mLoadingUrl.equals(mContentUrl) && 
                (req_entity == null || mCurrentPageNo <= 0)) { //显示整屏的加载界面
                // Both watchdogs are removed before one is queued, so only the current load can
                // time out.
                mHandler.removeMessages(MSG_LOAD_FIRST);
                mHandler.removeMessages(MSG_LOAD_NEXT);
                Message msg = mHandler.obtainMessage(MSG_LOAD_FIRST);
                mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
            }
            else { // 显示局部加载
                showDynloadingIndicator();
                mHandler.removeMessages(MSG_LOAD_FIRST);
                mHandler.removeMessages(MSG_LOAD_NEXT);
                Message msg = mHandler.obtainMessage(MSG_LOAD_NEXT);
                mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
            }
            AspLog.w(TAG, "startLoadContent url=" + mLoadingUrl
                + ",dontusecache=" + updateCachedItem);
            DataLoader loader = DataLoader.getDefault(this);
            // Without a request entity the URL is loaded through the overload with a null String;
            // otherwise the entity is sent with it.
            if (req_entity == null) {
                loader.loadUrl(mLoadingUrl, (String)null, 
                        getHttpHeaderMaker(), parser, donuse_cache);
            }
            else {
                loader.loadUrl(mLoadingUrl, req_entity, 
                        getHttpHeaderMaker(), parser, donuse_cache);
            }
        }
    }
    
    private void startLoadContentFromUrl() {
        // Foreground load of the next page with caching allowed.
        startLoadContentFromUrl(false);
    }
    
    private void startLoadContentFromUrl(boolean updateCachedItem) {
        // A null parser makes the method build a new one for the current factory.
        startLoadContentFromUrl(null, updateCachedItem);
    }
    
    private void startLoadContentFromLoader() {
        startLoadContentFromLoaderWithCheck();
    }
    
    private void startLoadContentFromLoaderWithCheck(){
        // An existing loader has its running load cancelled before it is restarted.
        if (mListDataLoader == null) {
            mListDataLoader = createListDataLoader();
        }
        else {
            mListDataLoader.cancel();
        }
        if (!mFactoryOnCreatedCalled) {
            mListDataLoader.onActivityCreate(null);
            mFactoryOnCreatedCalled = true;
        }
        // Loader loads only have the MSG_LOAD_FIRST watchdog; the result or timeout arrives
        // through MyHandler.
        mLoading = true;
        mHandler.removeMessages(MSG_LOAD_FIRST);
        Message msg = mHandler.obtainMessage(MSG_LOAD_FIRST);
        mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
        AspLog.w(TAG, "startLoadContentFromLoader");
        mListDataLoader.startLoader();
    }
    
    private void cancel() {
        // Only a foreground load in progress is cancelled: watchdogs removed, parser cancelled,
        // then either the DataLoader request for mLoadingUrl or the loader is cancelled.
        if (mLoading) {
            mHandler.removeMessages(MSG_LOAD_NEXT);
            mHandler.removeMessages(MSG_LOAD_FIRST);
            if (mDataParser != null) {
                mDataParser.cancel();
            }
            if (mDataFromType != DATA_FROM_LOADER) {
                DataLoader loader = DataLoader.getDefault(this);
                mHandler.removeMessages(mCurrentPageNo <= 0 ?
                    MSG_LOAD_FIRST : MSG_LOAD_NEXT);
                loader.cancel(mLoadingUrl, (String)null);
            }
            else {
                if (mListDataLoader != null) {
                    mListDataLoader.cancel();
                }
            }
            mLoading = false;
        }
        // The replacement parser is cancelled even when no foreground load is running.
        if (mReplaceDataParser != null) {
            mReplaceDataParser.cancel();
            mReplaceDataParser = null;
        }
    }
    
    private void showDynloadingIndicator() {
        // Needs a bound adapter and a list; off the UI thread a pending hide is removed and a show
        // posted, so the latest request wins.
        if (mListAdapter != null && mListView != null) {
            if (!isUIThread()) {
                mHandler.removeMessages(MSG_HIDE_DYNLOADING);
                Message msg = mHandler.obtainMessage(MSG_SHOW_DYNLOADING);
                msg.sendToTarget();
            }
            else {
                // The footer view is inflated once and attached to the adapter; later calls only
                // make it visible again.
                if (mDynLoadingIndicatorView == null) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    mDynLoadingIndicatorView = inflater.inflate(R.layout.uif_dyn_loadingitem, null);
                    
                    final View retrybtn = mDynLoadingIndicatorView.
                        findViewById(R.id.imageButton_retry);
                    if (retrybtn != null) {
                        // The retry button hides the footer and requests the next page again.
                        retrybtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideDynloadingIndicator();
                                startLoadContentFromUrl();
                            }
                        });
                    }
                    mListAdapter.setFooterView(mDynLoadingIndicatorView);
                }
                else {
                    mListAdapter.setFooterViewVisible(View.VISIBLE);
                }
                // Switches the footer back from its error state to its loading state and records
                // when it was shown.
                showDynLoadingErrorView(true);
                mShowDynloadingStartTime = System.currentTimeMillis();
            }
        }
    }
    
    private void showDynLoadingErrorView(boolean showloading) {
        // Shows either the loading part or the error part of the footer; parts missing from the
        // layout are skipped.
        if (mDynLoadingIndicatorView != null) {
            View loadingView, errView;
            loadingView = mDynLoadingIndicatorView.findViewById(R.id.linearLayout_loadingitem);
            errView = mDynLoadingIndicatorView.findViewById(R.id.linearLayout_loaderroritem);
            if (showloading) {
                if (errView != null) {
                    errView.setVisibility(View.GONE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (errView != null) {
                    errView.setVisibility(View.VISIBLE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        }
    }
    private void hideDynloadingIndicator() {
        // Hides right away, without waiting for the minimum display time.
        hideDynloadingIndicator(true);
    }

    private void hideDynloadingIndicator(boolean rightnow) {
        if (mListAdapter != null) {
            if (mDynLoadingIndicatorView != null) {
                // Off the UI thread a hide is posted with arg1 0, so the handler calls the
                // non-immediate variant and the minimum display time applies.
                if (!isUIThread()) {
                    mHandler.removeMessages(MSG_SHOW_DYNLOADING);
                    Message msg = mHandler.obtainMessage(MSG_HIDE_DYNLOADING);
                    msg.sendToTarget();
                }
                else {
                    final long duration = System.currentTimeMillis() - mShowDynloadingStartTime;
                    // For example, shown at t and hidden at t+1000 with rightnow false, the hide
                    // is re-posted after 2000 ms; a gap of zero or below hides at once.
                    if (!rightnow && duration < MIN_DYNLOADING_TIME && 
                        duration > 0) {
                        mHandler.removeMessages(MSG_SHOW_DYNLOADING);
                        Message msg = mHandler.obtainMessage(MSG_HIDE_DYNLOADING);
                        final long delay = MIN_DYNLOADING_TIME - duration;
                        mHandler.sendMessageDelayed(msg, delay);
                        AspLog.w(TAG, "hideDynloadingIndicator will be executed again after "+ 
                            delay +"ms");
                    }
                    else {
                        mListAdapter.setFooterViewVisible(View.GONE);
                    }
                }
            }
        }
    }
    
    protected boolean isVisible() {
        // True while the activity is neither paused nor finishing; toasts and footer error views
        // are only shown then.
        return !isInPause() && !isFinishing();
    }

    private void bindDataList(List<AbstractExpandableListItemData> datalist, 
        boolean fromcache, boolean replaceCachedItems) {
        AspLog.i(TAG, "bindDataList replaceCachedItems=" + replaceCachedItems);
        // Replacement mode swaps the initially bound items for the fresh ones; it needs both an
        // adapter and the saved list, and clearing mCachedItems allows one swap per initial list.
        if (replaceCachedItems) {
            if (mListAdapter != null && mCachedItems != null) {
                mListAdapter.replaceWith(mCachedItems, datalist);
                mCachedItems = null;
            }
        }
        else {
            // The first bind creates the adapter, remembers the list for later replacement, passes
            // the factory's or loader's view type count when positive, and counts page 1.
            if (mListAdapter == null) {
                int maxviewtypecount = -1;
                mCachedItems = datalist;
                if (mListDataFactory != null) {
                    maxviewtypecount = mListDataFactory.getSupportedViewTypeCount();
                }
                else if (mListDataLoader != null) {
                    maxviewtypecount = mListDataLoader.getSupportedViewTypeCount();
                }
                
                mListAdapter = new SimpleExpandableListAdapter<AbstractExpandableListItemData>(datalist);
                if (mListViewRecycler != null) {
                    mListAdapter.setListViewRecycler(mListViewRecycler);
                }
                if (maxviewtypecount > 0) {
                    mListAdapter.setViewTypeCount(maxviewtypecount);
                }
                mCurrentPageNo = 1;
                setListAdapter(mListAdapter);
            }
            else {
                // A background refresh resets the counter so addDataList receives firstpage true
                // and the result stands in for the first page.
                if (isRefreshingBackground()) {
                    mCurrentPageNo = 0;
                }
                // For example, with page 1 bound, firstpage is false and the counter becomes 2
                // after appending.
                final boolean firstpage = mCurrentPageNo == 0 ? true : false;
                mCurrentPageNo += 1;
                mListAdapter.addDataList(datalist, firstpage);
            }
            // Each group is expanded or collapsed as the adapter asks, with mCallingOnGroup set so
            // the group listeners do not reverse it; replacement mode does not reach this loop.
            for (int k = 0; k < mListAdapter.getGroupCount(); k++) {
                mCallingOnGroup = true;
                if (mListAdapter.needExpandGroup(k)) {
                    mListView.expandGroup(k);
                }
                else {
                    mListView.collapseGroup(k);
                }
                mCallingOnGroup =  false;
            }
        }
    }
    
    public void emptyListView() {
        // Resets paging, clears the saved initial list and the adapter, recycles image views and
        // detaches the adapter; off the UI thread this is posted as MSG_EMPTY_LISTVIEW.
        if (isUIThread()) {
            mCurrentPageNo = 0;
            mFirstPage = null;
            if (mCachedItems != null) {
                mCachedItems.clear();
            }
            if (mListAdapter != null) {
                mListAdapter.clearDataList();
                mListAdapter = null;
            }
            if (mListView != null) {
                Utils.recycleAllImageView(mListView);
                setListAdapter(null);
            }
        }
        else {
            Message msg = mHandler.obtainMessage(MSG_EMPTY_LISTVIEW, null);
            msg.sendToTarget();
        }
    }
    
    public void notifyDataSetChanged() {
        // Notifies the whole adapter, running on the UI thread; adapters that are not
        // BaseExpandableListAdapter are skipped.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                final ExpandableListAdapter listAdapter = getExpandableListAdapter();
                if (listAdapter != null && listAdapter instanceof BaseExpandableListAdapter) {
                    ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                }
            }
        };
        if (!isUIThread()) {
            runOnUiThread(action);
        }
        else { //UI线程
            action.run();
        }
    }
    
    public void notifyDataSetChanged(final AbstractListItemData _item) {
        // Updates just the row of an item: the item is first replaced by its topmost parent,
        // searched among the groups by identity and then in each group's child list by indexOf,
        // and the matching row is refreshed if visible.
        if (isUIThread()) {
            AbstractListItemData item = _item;
            while (item.getParent() != null) {
                item = item.getParent();
            }
            
            final ExpandableListAdapter listAdapter = getExpandableListAdapter();
            if (listAdapter != null && item != null) {
                final ExpandableListAdapter adapter = listAdapter;
                int N = adapter.getGroupCount();
                if (N > 0) {
                    int group_pos = -1, child_pos = -1;
                    for (int k = 0; k < N; k++) { //必须先判断，因为有些AbstractListItemData实现了equals方法
                        if (adapter.getGroup(k) == item) {
                            group_pos = k;
                            break;
                        }
                    }
                    if (group_pos == -1) {
                        for (int k = 0; k < N; k++) {
                            Object obj = listAdapter.getGroup(k);
                            if (obj instanceof AbstractExpandableListItemData) {
                                List<AbstractListItemData> childlist = 
                                    ((AbstractExpandableListItemData)obj).getDataList();
                                if (childlist != null) {
                                    child_pos = childlist.indexOf(item);
                                    if (child_pos != -1) {
                                        group_pos = k;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A child match packs both positions, a group match only the group; an item
                    // not found changes nothing.
                    if (group_pos != -1 && child_pos != -1) {
                        long packedpos = ExpandableListView.getPackedPositionForChild(
                                group_pos, child_pos);
                        notifyDataSetChanged(packedpos);
                    }
                    else if (group_pos != -1) {
                        long packedpos = ExpandableListView.getPackedPositionForGroup(group_pos);
                        notifyDataSetChanged(packedpos);
                    }
                }
            }
        }
        else { //不是UI线程
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged(_item);
                }
            });
        }
    }

    private void notifyDataSetChanged(final long packedposition) {
        // Re-posts itself to the UI thread; on it, rows outside the visible range are skipped
        // since their views are rebuilt when they scroll in.
        if (!isUIThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged(packedposition);
                }
            });
        }
        else {
            final ExpandableListAdapter listAdapter = getExpandableListAdapter();
            if (listAdapter != null) {
                final int headerviewcount = mListView.getHeaderViewsCount();
                final int firstvpos = mListView.getFirstVisiblePosition();
                final int lastvpos = mListView.getLastVisiblePosition();
                final int itemPosition = mListView.getFlatListPosition(packedposition);
                if (itemPosition < firstvpos || itemPosition > lastvpos) {
                    return;
                }
                final BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)listAdapter;
                final int grouppos = ExpandableListView.getPackedPositionGroup(packedposition);
                final int childpos = ExpandableListView.getPackedPositionChild(packedposition);
                if (grouppos >= 0) {
                    // The flat position is turned into an index among the list's child views; for
                    // example with no headers, first visible 10 and item at 12, the view is child
                    // 2.
                    final int index = itemPosition - firstvpos + headerviewcount;
                    final int childcount = mListView.getChildCount();
                    if (index < childcount && index >= 0) {
                        try {
                            Object item = adapter.getGroup(grouppos);
                            Object child = null;
                            if (childpos != -1) {
                                child = listAdapter.getChild(grouppos, childpos);
                            }
                            // Only groups of type AbstractExpandableListItemData are updated in
                            // place, the group itself for a group position and the child item
                            // otherwise; exceptions from the adapter changing meanwhile are
                            // logged.
                            if (item instanceof AbstractExpandableListItemData) {
                                View childView = mListView.getChildAt(index);
                                if (childpos < 0) {
                                    ((AbstractExpandableListItemData)item).updateView(
                                            childView, itemPosition, this.mListView);
                                }
                                else if (child instanceof AbstractListItemData){
                                    ((AbstractListItemData)child).updateView(
                                            childView, itemPosition, this.mListView);
                                }
                            }
                        }
                        catch (Exception e) { //有可能过程中有变化，保护
                            AspLog.e(TAG, "notifyDataChanged error reason=" + e);
                        }
                    }
                }
            }
        }
    }
    
    public boolean isInViewPort(final AbstractListItemData _item) {
        // Uses the same root-parent, identity-then-indexOf search as notifyDataSetChanged(item);
        // returns false without an adapter, with no groups, or when the item is not found.
        final ExpandableListAdapter listAdapter = getExpandableListAdapter();
        if (listAdapter != null) {
            AbstractListItemData item = _item;
            int grouppos, childpos;
            while (item.getParent() != null) {
                item = item.getParent();
            }
            
            final BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)listAdapter;
            final int N = adapter.getGroupCount();
            if (N <= 0) {
               return false;
            }
            grouppos = -1; childpos = -1;
            for (int k = 0; k < N; k++) { //必须先判断，因为有些AbstractListItemData实现了equals方法
                if (adapter.getGroup(k) == item) {
                    grouppos = k;
                    break;
                }
            }
            if (grouppos == -1) {
                for (int k = 0; k < N; k++) {
                    Object obj = listAdapter.getGroup(k);
                    if (obj instanceof AbstractExpandableListItemData) {
                        final List<AbstractListItemData> childlist = 
                            ((AbstractExpandableListItemData)obj).getDataList();
                        if (childlist != null) {
                            childpos = childlist.indexOf(item);
                            if (childpos != -1) {
                                grouppos = k;
                                break;
                            }
                        }
                    }
                }
            }
            
            long packedpos = -1;
            if (grouppos != -1 && childpos != -1) {
               packedpos =  ExpandableListView.getPackedPositionForChild(grouppos, childpos);
            }
            else if (grouppos != -1){
               packedpos = ExpandableListView.getPackedPositionForGroup(grouppos);
            }
            
            if (packedpos == -1) {
                return false;
            }
            final ExpandableListView listView = getExpandableListView(); 
            final int firstvpos = listView.getFirstVisiblePosition();
            final int lastvpos = listView.getLastVisiblePosition();
            final int flatpos = mListView.getFlatListPosition(packedpos);
            // True when the item's flat position lies between the first and last visible
            // positions, both included.
            return flatpos >= firstvpos && flatpos <= lastvpos;
        }
        return false;
    }

    private final class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A watchdog firing means the load timed out: the load is cancelled, the
                // full-screen indicator hidden, and with nothing bound an error view with code
                // -103 is shown.
                case MSG_LOAD_FIRST:
                case MSG_LOAD_NEXT:
                    cancel();
                    AspLog.w(TAG, "loading timeout message=" + msg.what
                        + ",pageno=" + mCurrentPageNo);
                    hideLoadingIndicator();
                    if (mCurrentPageNo == 0) {
                        showErrorMsgAndRefresh("当前网络状况不佳，请稍后重试", -103);
                    }
                    if (isVisible()) {
                        // A timed-out later page turns the footer into its error state with the
                        // retry button; a timed-out first load hides the footer, shows a toast and
                        // reports a failed refresh, clearing the background flag.
                        if (msg.what == MSG_LOAD_NEXT) {
                            showDynLoadingErrorView(false);
                        }
                        else {
                            hideDynloadingIndicator();
                            ToastUtil.showCommonToast(ExpandableListBrowserActivity.this, 
                                    "抱歉！获取页面超时", Toast.LENGTH_SHORT);
                            if (mRefreshListener != null && 
                                (isRefreshingBackground() || 
                                 mCurrentPageNo == 0)) {
                                mRefreshListener.onRefreshComplete(false);
                                mRefreshBackground = false;
                            }
                        }
                    }
                    break;
                case MSG_LISTDATA_READY:
                    final Map<String, Object> params = (Map<String, Object>)msg.obj;
                    List<AbstractExpandableListItemData> listdata;
                    listdata = (List<AbstractExpandableListItemData>)params.get(PARAM_LIST);
                    final Boolean bVal = (Boolean)params.get(PARAM_FROMCACHE);
                    final boolean fromcache = bVal != null ? bVal.booleanValue() : false;
                    final Boolean bVal1 = (Boolean)params.get(PARAM_REPLACE_CACHEITEMS);
                    final boolean replaceCachedItems = bVal1 != null ? bVal1.booleanValue() : false;
                    final AbstractExpandableListDataFactory factory = 
                        (AbstractExpandableListDataFactory)params.get(PARAM_FACTORY);
                    final String failreason = (String)params.get(PARAM_REASON);
                    
                    // The pull-to-refresh listener hears about every result, counting it a success
                    // only when the list is non-empty.
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefreshComplete(listdata != null && listdata.size() > 0);
                    }
                    
                    // A foreground result hides the loading views, removes the watchdog for the
                    // current phase, and either binds the list or shows an error.
                    if (!replaceCachedItems) {
                        hideLoadingIndicator();
                        if (listdata != null) {
                            hideDynloadingIndicator();
                            mHandler.removeMessages(
                                mCurrentPageNo > 0 ? MSG_LOAD_NEXT : MSG_LOAD_FIRST);
                            bindDataList(listdata, fromcache, replaceCachedItems);
                            if (factory != null) {
                                // The counter is already updated by bindDataList, so the first
                                // page gives 1 here and its page info becomes mFirstPage.
                                if (mCurrentPageNo <= 1) {
                                    mFirstPage = factory.getPageInfo();
                                }
                                boolean canReplaceCache = false;
                                if (factory instanceof AbstractJsonExpandableListDataFactory) {
                                    canReplaceCache = ((AbstractJsonExpandableListDataFactory)factory).canReplaceCache();
                                }
                                else if (factory instanceof AbstractXMLExpandableListDataFactory) {
                                    canReplaceCache = ((AbstractXMLExpandableListDataFactory)factory).canReplaceCache();
                                }
                                // A first page served from cache by a factory that allows
                                // replacement, for an HTTP request URL, triggers a cache-bypassing
                                // replacement load whose result replaces these items.
                                if (mCurrentPageNo <= 1 && fromcache &&
                                    !replaceCachedItems && canReplaceCache &&
                                    Utils.isHttpUrl(mLoadingUrl)) {
                                    startLoadContentFromUrl(null, true);
                                }
                            }
                        }
                        else {
                            // Failures without a code use -300; with nothing bound the full error
                            // view is shown, otherwise the footer shows its error state.
                            Integer errorcode = (Integer)params.get(PARAM_ERRORCODE);
                            int errcode = errorcode != null ? errorcode.intValue() : 
                                -300;
                            if (mCurrentPageNo == 0) {
                                hideDynloadingIndicator();
                                showErrorMsgAndRefresh(failreason, errcode);
                            }
                            else {
                                showDynLoadingErrorView(false);
                            }
                            if (isVisible()) {
                                ToastUtil.showCommonToast(ExpandableListBrowserActivity.this, 
                                        "获取数据失败", Toast.LENGTH_SHORT);
                            }
                        }
                        // The foreground load is finished, so the parser is dropped and new loads
                        // are allowed.
                        mDataParser = null;
                        mLoading = false;
                    }
                    else {
                        // Only the two parsers set PARAM_REPLACE_CACHEITEMS and both always put
                        // PARAM_FACTORY, so factory is non-null here; a null list leaves the
                        // current items and mFirstPage untouched.
                        if (listdata != null) {
                            bindDataList(listdata, fromcache, replaceCachedItems);
                            PageInfo newPageInfo = factory.getPageInfo();
                            if (newPageInfo != null) {
                                mFirstPage = newPageInfo;
                            }
                            mReplaceDataParser = null;
                        }
                    }
                    // A background refresh, or a load that left nothing bound, completes the
                    // pull-to-refresh gesture and clears the background flag.
                    if (mRefreshListener != null && (isRefreshingBackground() || 
                        mCurrentPageNo == 0)) {
                        mRefreshListener.onRefreshComplete(listdata != null && listdata.size() > 0);
                        mRefreshBackground = false;
                    }
                    break;
                case MSG_DO_REFRESH:
                    doRefresh();
                    break;
                case MSG_SHOW_DYNLOADING:
                    showDynloadingIndicator();
                    break;
                case MSG_HIDE_DYNLOADING:
                    // arg1 1 hides immediately; hides posted by hideDynloadingIndicator leave arg1
                    // at 0.
                    hideDynloadingIndicator(msg.arg1 == 1);
                    break;
                case MSG_DO_REFRESH_BACKGROUND:
                    doRefreshBackground();
                    break;
                case MSG_EMPTY_LISTVIEW:
                    emptyListView();
                    break;
                case MSG_ADD_LISTVIEW:
                    // arg1 1 carries the boolean passed to addListView.
                    addListView((List<AbstractExpandableListItemData>)msg.obj, msg.arg1 == 1);
                    break;
                case MSG_ADD_LISTGROUPITEM:
                    addListGroupItem((AbstractExpandableListItemData)msg.obj, msg.arg1);
                    break;
                case MSG_DEL_LISTGROUPITEM:
                    removeListGroupItem((AbstractExpandableListItemData)msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private boolean jumpTo(final JumpRule jumpRule) {
        // A null rule is rejected; off the UI thread the jump is posted and true returned at once.
        if (jumpRule == null) {
            return false;
        }
        if (!isUIThread()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    jumpTo(jumpRule);
                }
            });
            return true;
        }
        // The current layout, factory class and URL are remembered from the fields so the intent
        // can be put back after the jump.
        JumpRule origJumpRule = new JumpRule();
        origJumpRule.mLayoutId = mLayoutId;
        origJumpRule.mFactoryClassName = mContentFactoryClassName;
        origJumpRule.mRequestUrl = mContentUrl;
        
        Intent intent = getIntent();
        // doRefresh reads these values from the intent through updateInitData, so writing them
        // first makes the refresh load the rule's content.
        IntentUtil.setLayoutID(intent, jumpRule.mLayoutId);
        IntentUtil.setContentFactoryClass(intent, jumpRule.mFactoryClassName);
        IntentUtil.setContentUrl(intent, jumpRule.mRequestUrl);
        
        doRefresh();
        
        // The original values go back into the intent, so a later refresh that re-reads the intent
        // gets them instead of the rule's.
        IntentUtil.setLayoutID(intent, origJumpRule.mLayoutId);
        IntentUtil.setContentFactoryClass(intent, origJumpRule.mFactoryClassName);
        IntentUtil.setContentUrl(intent, origJumpRule.mRequestUrl);
        return true;
    }
    
    /**
     * Parses an XML response through an XML factory, retries failed parses up to its limit, and
     * reports the result to MyHandler.
     */
    final class MyXMLDataParser extends XMLBaseParser {

        /**
         * Has the same value as the outer MAX_FAIL_COUNT and is the one this parser's retry logic
         * uses.
         */
        private final int MAX_FAIL_COUNT = 3;
        private int mFailCount = 0;
        private AbstractXMLExpandableListDataFactory mFactory;
        private boolean mReplaceCacheItems;

        public MyXMLDataParser(AbstractXMLExpandableListDataFactory factory, 
            boolean replaceCachedItems) {
            super(ExpandableListBrowserActivity.this);
            mFactory = factory;
            mReplaceCacheItems = replaceCachedItems;
        }

        @Override
        protected boolean parseXMLData(String xmldata, String reason, boolean fromcache) {
            List<AbstractExpandableListItemData> listdata = null;
            int errcode = getErrorCode();
            boolean success = false;
            if (xmldata != null) {
                try {
                    synchronized (mFactory) {
                        listdata = mFactory.readItems(xmldata);
                    }
                    if (listdata != null && listdata.size() > 0) {
                        success = true;
                    }
                    else {
                        success = false;
                    }
                    if (!success) {
                        if (!mReplaceCacheItems) {
                            ErrorInfo errInfo = mFactory.checkErrorIfOccured();
                            if (errInfo == null) {
                                // An empty first page with no factory error gets a single no-match
                                // item so the list shows something; success stays false, but with
                                // a code of 0 no retry follows.
                                if (mCurrentPageNo == 0) {
                                    if (listdata == null) {
                                        listdata = new ArrayList<AbstractExpandableListItemData>();
                                    }
                                    if (listdata.size() == 0) {
                                        listdata.add(new NoMatchExpandableListItemData(ExpandableListBrowserActivity.this));
                                    }
                                }
                                else { //作出提示
                                    // An empty later page is reported as a failure, with code -300
                                    // when none was set.
                                    reason = "获取数据失败，请稍候刷新重试";
                                    listdata = null;
                                    if (errcode == 0) {
                                        errcode = -300;
                                    }
                                }
                            }
                            else {
                                reason = errInfo.getReason();
                                errcode = errInfo.getErrorCode();
                            }
                        }
                        else {
                            // A failed replacement load reports a null list with -301 when no code
                            // was set, leaving the cached items in place.
                            reason = "获取数据失败";
                            listdata = null;
                            if (errcode == 0) {
                                errcode = -301;
                            }
                        }
                    }
                } catch (Exception e) {
                    AspLog.e(ExpandableListBrowserActivity.this.TAG, "readFromJson fail:reason=" + e.getMessage());
                    reason = "获取数据失败，请稍候刷新重试";
                    listdata = null;
                    if (errcode == 0) {
                        errcode = -301;
                    }
                }
            }
            // A cancelled parse posts nothing and only clears the response code and mLoading.
            if (mBeCancel) {
                mRespCode = 0;
                success = false;
                mLoading = false;
            }
            else {
                // A failure with a negative code retries while under the limit, unless it came
                // fresh from the network with status 200, which resets the count and is reported;
                // for example a failing cached read retries at counts 1, 2 and 3, and the next
                // failure is reported.
                if (!success && errcode < 0 && mFailCount < MAX_FAIL_COUNT) {
                    if (!fromcache && mRespCode == 200) {
                        mFailCount = 0;
                    }
                    else {
                        mFailCount++;
                        AspLog.w(ExpandableListBrowserActivity.this.TAG, "parseXMLData fail,try again." +
                            "url=" + mLoadingUrl + ",replacecacheditems=" +
                            mReplaceCacheItems + ",reason=" + reason);
                        if (!mReplaceCacheItems) {
                            mLoading = false;
                        }
                        // The retry passes this parser back in so its fail count carries over.
                        startLoadContentFromUrl(this, mReplaceCacheItems);
                        return false;
                    }
                }
                else {
                    mFailCount = 0;
                }
                
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put(PARAM_LIST, listdata);
                params.put(PARAM_FACTORY, mFactory);
                params.put(PARAM_ERRORCODE, errcode);
                if (reason != null) {
                    params.put(PARAM_REASON, reason);
                }
                params.put(PARAM_FROMCACHE, fromcache);
                params.put(PARAM_REPLACE_CACHEITEMS, mReplaceCacheItems);
                // For foreground loads the watchdogs are removed, and success is only returned for
                // the first page; for example a good page 2 still returns false.
                if (!mReplaceCacheItems) {
                    mHandler.removeMessages(MSG_LOAD_NEXT);
                    mHandler.removeMessages(MSG_LOAD_FIRST);
                    success &= (mCurrentPageNo == 0);
                }
                Message msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
                msg.sendToTarget();
            }
            return success;
        }
    }
    
    /**
     * Parses a JSON response through a JSON factory, as MyXMLDataParser does for XML, adding
     * no-data jump rules and factory-supplied error items.
     */
    final class MyJsonDataParser extends JsonBaseParser {

        private int mFailCount = 0;
        private AbstractJsonExpandableListDataFactory mFactory = null;
        private boolean mReplaceCachedItems;

        public MyJsonDataParser(AbstractJsonExpandableListDataFactory factory,
                boolean replaceCachedItems) {
            super(ExpandableListBrowserActivity.this);
            mFactory = factory;
            mReplaceCachedItems = replaceCachedItems;
        }
        
        public void doParse(String url, HttpResponse httpresp, InputStream is, 
            String postData) {
            boolean ispost = false;
            HttpRequestBase req = getHttpRequest();
            if (req != null && "POST".equals(req.getMethod())) {
                ispost = true;
            }
            mFactory.onHttpResponse(httpresp, ispost);
            super.doParse(url, httpresp, is, postData);
        }
        
        @Override
        protected boolean parseJsonData(JsonObjectReader jsonReader, String reason, boolean fromcache)
                throws UniformErrorException {
            List<AbstractExpandableListItemData> listdata = null;
            int errcode = getErrorCode();
            boolean success = false;
            if (jsonReader != null) {
                try {
                	synchronized (mFactory) {
                		listdata = mFactory.readItems(jsonReader);
					}
                    success = listdata != null && listdata.size() > 0;
                    if (!success) {
                    	if (!mReplaceCachedItems) {
                            ErrorInfo errInfo = mFactory.checkErrorIfOccured();
                        	if (errInfo == null) {
                        		if (mCurrentPageNo == 0) {
                        		    if (listdata == null) {
                        		        listdata = new ArrayList<AbstractExpandableListItemData>();
                        		    }
                        			if (listdata.size() == 0) {
                        			    // For an empty first page the factory may name a jump
                        			    // rule; with one, jumpTo loads other content and nothing
                        			    // is posted for this response.
                        			    JumpRule nextJumpRule = ((AbstractJsonExpandableListDataFactory)
                        			            mFactory).getNextJumpRuleIfNoData(); 
                        			    if (nextJumpRule == null) {
                        			        listdata.add(new NoMatchExpandableListItemData(ExpandableListBrowserActivity.this));
                        			    }
                        			    else if (jumpTo(nextJumpRule)) {
                        			        return false;
                        			    }
                        			}
                        		}
                        		else { //作出提示 
                        			reason = "获取数据失败，请点击刷新重试";
                        			listdata = null;
                        			if (errcode == 0) {
                        			    errcode = -300;
                        			}
                        		}
                        	}
                        	else {
                        		// A factory error carrying its own item shows that item as the
                        		// full error view on the first page; on a later page the fail
                        		// count is set to the limit so the failure is reported without
                        		// retries.
                        		if (errInfo.getErrorListItemData() != null) {
                        		    removeMessages();
                        			if (mCurrentPageNo == 0) {
                        				hideLoadingIndicator();
                        				showErrorMsg(errInfo.getErrorListItemData());
                        				return false;
                        			}
                        			listdata = null;
                        			mFailCount = MAX_FAIL_COUNT;
                        			reason = "获取数据失败，请点击刷新重试";
                                    if (errcode == 0) {
                                        errcode = -300;
                                    }
                        		}
                        		else {
                        			reason = errInfo.getReason();
                        			errcode = errInfo.getErrorCode();                      			
                        		}
                        	}
                    	}
                    	else {
                    		reason = "获取数据失败，请点击刷新重试.";
                    		listdata = null;
                    		if (errcode == 0) {
                    		    errcode = -300;
                    		}
                    	}
                    }
                } catch (IOException e) {
                	final HttpRequestBase req = getHttpRequest();
                	final URI uri = req != null ? req.getURI() : null; 
                    AspLog.e(TAG, "readFromJson fail2:reason=" + e + ",uri=" + uri);
                    if (req != null) {
                        AspLog.h(TAG, "readFromJsonfail2", req.getAllHeaders());
                    }

                    reason = "获取数据失败，请点击刷新重试";
                    listdata = null;
                    if (errcode == 0) {
                        errcode = -301;
                    }
                } 
                catch (UniformErrorException e) {
                    removeMessages();
                	throw e;
                }
                catch (Exception e) {
                    reason = "获取数据失败，请稍候刷新重试";
                    // With logging enabled the exception text is appended to the user-facing
                    // reason.
                    if (AspLog.isPrintLog) {
                        reason += "\n," + e;
                    }
                    listdata = null;
                    if (errcode == 0) {
                        errcode = -301;
                    }
                }
            }
            // Same cancel, retry and reporting rules as MyXMLDataParser.parseXMLData.
            if (mBeCancel) {
                mRespCode = 0;
                mLoading = false;
            }
            else {
                // Fresh status-200 failures are reported at once; other failures retry with this
                // parser until mFailCount reaches MAX_FAIL_COUNT.
                if (!success && errcode < 0 && mFailCount < MAX_FAIL_COUNT) {
                    if (!fromcache && mRespCode == 200) {
                        mFailCount = 0;
                    }
                    else {
                        mFailCount++;
                        AspLog.w(TAG, "parseJsonData fail,try again." +
                            "url=" + mLoadingUrl + ",replacecacheditems=" +
                            mReplaceCachedItems + ",reason=" + reason);
                        if (!mReplaceCachedItems) {
                            mLoading = false;
                        }
                        startLoadContentFromUrl(this, mReplaceCachedItems);
                        return false;
                    }
                }
                else {
                    mFailCount = 0;
                }
                
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put(PARAM_LIST, listdata);
                params.put(PARAM_FACTORY, mFactory);
                params.put(PARAM_ERRORCODE, errcode);
                if (reason != null) {
                    params.put(PARAM_REASON, reason);
                }
                params.put(PARAM_FROMCACHE, fromcache);
                params.put(PARAM_REPLACE_CACHEITEMS, mReplaceCachedItems);
                if (!mReplaceCachedItems) {
                    mHandler.removeMessages(MSG_LOAD_NEXT);
                    mHandler.removeMessages(MSG_LOAD_FIRST);
                    success &= mCurrentPageNo == 0 ? true : false;
                }
                final Message msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
                msg.sendToTarget();
            }
            return success;
        }
    }

    public void addListView(List<AbstractExpandableListItemData> datalist, boolean clear) {
        // On the UI thread the list is bound as a new adapter or appended page, with clear passed
        // as bindDataList's fromcache argument; off it, the call is posted as MSG_ADD_LISTVIEW
        // with clear in arg1.
        if (isUIThread()) {
            bindDataList(datalist, clear, false);
        }
        else {
            Message msg = mHandler.obtainMessage(MSG_ADD_LISTVIEW, datalist);
            msg.arg1 = clear ? 1 : 0;
            msg.sendToTarget();
        }
    }
    
    public void addListGroupItem(AbstractExpandableListItemData item, int position) {
        if (!isUIThread()) {
            Message msg = mHandler.obtainMessage(MSG_ADD_LISTGROUPITEM, item);
            msg.arg1 = position;
            msg.sendToTarget();
        }
        else {
            // Without an adapter the item is bound as a one-group list, creating the adapter;
            // otherwise it is inserted at the position and the adapter notified.
            if (mListAdapter == null) {
                List<AbstractExpandableListItemData> list = new ArrayList<AbstractExpandableListItemData>();
                list.add(item);
                bindDataList(list, true, false);
            }
            else {
                mListAdapter.addGroupItem(item, position);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    public void removeListGroupItem(AbstractExpandableListItemData item) {
        if (!isUIThread()) {
            Message msg = mHandler.obtainMessage(MSG_DEL_LISTGROUPITEM, item);
            msg.sendToTarget();
        }
        else {
            if (mListAdapter != null) {
                // The adapter is notified only when the group count shows the item was actually
                // removed.
                final int count = mListAdapter.getGroupCount();
                mListAdapter.removeGroupItem(item);
                if (count != mListAdapter.getGroupCount()) { //实际发生删除时
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void removeMessages() {
        // Drops queued load watchdogs, results, footer show and hide, empty and add-list messages;
        // refresh and group add and remove messages stay queued.
        mHandler.removeMessages(MSG_LOAD_FIRST);
        mHandler.removeMessages(MSG_LOAD_NEXT);
        mHandler.removeMessages(MSG_LISTDATA_READY);
        mHandler.removeMessages(MSG_SHOW_DYNLOADING);
        mHandler.removeMessages(MSG_HIDE_DYNLOADING);
        mHandler.removeMessages(MSG_EMPTY_LISTVIEW);
        mHandler.removeMessages(MSG_ADD_LISTVIEW);
    }
    
    public int getPageCount() {
        // The counter plus one, so an empty list reports 1.
        return mCurrentPageNo + 1;
    }
    
    protected void showErrorMsgAndRefresh(String errmsg, int code) {
        boolean overrided = false;
        // Suppressed during a background refresh; the loader in loader mode, otherwise the
        // factory, may show its own error view, and the superclass view without a go-back button
        // is used only when neither did.
        if (!isRefreshingBackground()) {
            if (mDataFromType == DATA_FROM_LOADER && 
                mListDataLoader != null) {
                overrided = mListDataLoader.showErrorMsg(errmsg, code);
            }
            else if (mListDataFactory != null) {
                overrided = mListDataFactory.showErrorMsg(errmsg, code);
            }
            if (!overrided) {
                super.showErrorMsg(errmsg, code, false);
            }
        }
    }

    /**
     * set {@link IHttpHeaderMaker}
     * getHttpHeaderMaker() uses it first, then the class named in the intent,
     * then the class named by the 'http.header.maker.class' meta-data
     * 
     * @param header_maker
     */
	public void setMakeHttpHead(IHttpHeaderMaker header_maker) {
		this.mHeaderMaker = header_maker;
	}
	
	public IHttpHeaderMaker getHttpHeaderMaker() {
		// The first maker found is cached; when none is configured the lookup runs again on each
		// call and null is returned.
		if (mHeaderMaker != null) {
			return mHeaderMaker;
		}
		Intent intent = getIntent();
		String headermaker_class = 
			IntentUtil.getHttpHeaderMaker(intent);
		if (TextUtils.isEmpty(headermaker_class)) {
			Bundle meta = Utils.getMetaData(this);
			if (meta != null) {
				headermaker_class = meta.getString("http.header.maker.class");
			}
		}
		if (!TextUtils.isEmpty(headermaker_class)) {
			// The maker class is built through a (Context) constructor and kept only if it
			// implements IHttpHeaderMaker.
			Object obj = ReflectHelper.newInstance(headermaker_class, 
					new Class[] {Context.class},
					new Object[] {this});
			if (obj instanceof IHttpHeaderMaker) {
				mHeaderMaker = (IHttpHeaderMaker)obj;
			}
		}
		return mHeaderMaker;
	}
    
    public boolean containItem(AbstractListItemData _item) {
        // The item is replaced by its topmost parent and compared by identity with every group and
        // child; false without an adapter or for a null item.
        final ExpandableListAdapter listAdapter = getExpandableListAdapter();
        if (listAdapter != null && _item != null) {
            AbstractListItemData item = _item;
            while (item.getParent() != null) {
                item = item.getParent();
            }
            
            final BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)listAdapter;
            final int N = adapter.getGroupCount();
            for (int k = 0; k < N; k++) {
                if (adapter.getGroup(k) == item) {
                    return true;
                }
                int M = adapter.getChildrenCount(k);
                for (int i =0; i < M; i++) {
                    if (adapter.getChild(k, i) == item) {
                        return true;
                    }
                }
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    public AsyncExpandableListDataLoader getListDataLoader() {
        return mListDataLoader;
    }
    
    public void scrollToTop() {
        if (mListView instanceof ListView) {
            // Smooth scrolling is used only when AbsListView has smoothScrollToPosition(int),
            // checked by reflection; otherwise the list jumps to the top.
            boolean smoothscrollTo = ReflectHelper.methodSupported(AbsListView.class.getName(), 
                        "smoothScrollToPosition", new Class[] { int.class });
            if (smoothscrollTo) {
                final int firstvpos = mListView.getFirstVisiblePosition();
                final int lastvpos = mListView.getLastVisiblePosition();
                final int vcount = lastvpos - firstvpos + 1;
                final int total = mListView.getCount();
                Runnable act1 = new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(vcount - 1);
                    }
                };
                Runnable act2 = new Runnable() {
                    @Override
                    public void run() {
                        ReflectHelper.callMethod(mListView, "smoothScrollToPosition",
                                new Class[] { int.class }, new Object[] { 0 });
                    }
                };
                Handler handler = new Handler(getMainLooper());
                // When the list is longer than one screen it first jumps to position vcount-1 so
                // the smooth scroll covers at most a screen; for example 5 visible of 50 selects
                // 4, then scrolls smoothly to 0.
                if (total > vcount) {
                    handler.post(act1);
                }
                handler.post(act2);
            }
            else {
                mListView.setSelection(0);
            }
        }
        else {
            mListView.setSelection(0);
        }
    }
    
    public void scrollToBottom() {
        final int height = mListView.getHeight();
        final int count = mListView.getCount();
        // Places the last item with its top at the list height minus the first visible child's
        // height; for example height 800 and child height 100 put it at 700, the bottom for rows
        // of equal height.
        if (mListView instanceof ListView && count > 0 && mListView.getChildCount() > 0) {
            ((ListView)mListView).setSelectionFromTop(count - 1, 
                    height - mListView.getChildAt(0).getHeight());  
        }
    }

    public AbstractExpandableListDataFactory getListDataFactory() {
        // Returns the URL or memory factory when there is one, otherwise the loader, which is also
        // a factory.
        return mListDataFactory != null ? mListDataFactory : mListDataLoader;
    }
    
}
