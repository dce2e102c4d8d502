/*
 * Shows a paged list in a RecyclerView whose items come from one of four sources picked by the
 * launch intent: a JSON factory fed over HTTP, a collection handed over through a static map, an
 * asynchronous loader, or a list item creator whose non-null result is treated as the in-memory
 * case. Loads finish off the main thread and report back through MyHandler messages, chiefly
 * MSG_LISTDATA_READY, which binds items via bindDataList and advances mCurrentPageNo; delayed
 * MSG_LOAD_FIRST and MSG_LOAD_NEXT messages act as timeouts and are removed when data arrives. The
 * scroll listener and a delayed check call tryLoadNextPageContent, which starts the next URL page
 * only while mLoading is false and mFirstPage says more pages exist. A first page read from cache
 * is shown at once and later swapped in place for network data by a second parser kept in
 * mReplaceDataParser. Loading, error and footer indicators are placed either by the base class or
 * by this class, depending on the fill types.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import java.util.concurrent.CopyOnWriteArrayList;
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
import elmero.uiframe.baseactivity.FrameActivityGroup;
import elmero.uiframe.baseactivity.ListFrameActivity;
import elmero.uiframe.datafactory.AbstractJsonRecyclerDataFactory;
import elmero.uiframe.datafactory.AbstractListItemCreator;
import elmero.uiframe.datafactory.AbstractMemRecyclerDataFactory;
import elmero.uiframe.datafactory.AbstractRecyclerDataFactory;
import elmero.uiframe.datafactory.AsyncRecyclerDataLoader;
import elmero.uiframe.datafactory.JumpRule;
import elmero.uiframe.datafactory.SimpleListAdapter;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.item.DynLoadingItem;
import elmero.uiframe.item.ListDownToBottomHintItem;
import elmero.uiframe.item.NoMatchListItemData;
import elmero.uiframe.item.PreloadListItemData;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.ErrorInfo;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.uiframe.widget.DummyView;
import elmero.uiframe.widget.PullRefreshLayout;
import elmero.util.AspLog;
import elmero.util.NetworkManager;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

/**
 * Builds on ListFrameActivity and uses helpers inherited from it, such as isUIThread, TAG,
 * mViewOverrided, isInPause and finishChildActivity, together with the base loading indicator and
 * error view that FILL_TYPE_PARENT falls back to.
 */
public class RecyclerBrowserActivity extends ListFrameActivity {

	/**
	 * Custom layout resource taken from the intent; -1 means there is no custom layout, and
	 * onLayoutChanged then builds a bare RecyclerView with id android.R.id.list instead.
	 */
	private int mLayoutId = -1;
	
	private RecyclerView mRecyclerView;
	private PullRefreshLayout mPullRefreshLayout;
	private PullRefreshLayout.RefreshListener mRefreshListener;
	/**
	 * Optional view with id R.id.footer that hosts the DynLoadingItem view when the layout manager
	 * is not a plain LinearLayoutManager; it may be null, and every use checks for that.
	 */
	private ViewGroup mFooterContainer;
	/**读取第一页页面数据从URL或者服务接口*/
	public static final int DATA_FROM_URL = 0;
	/**读取第一页页面数据从传递的数据内存*/
	public static final int DATA_FROM_MEMORY = 1;
	/**读取第一页页面数据从传递的数据LOADER*/
	public static final int DATA_FROM_LOADER = 2;
	/**读取第一页页面数据从ListItemCreator*/
	public static final int DATA_FROM_LISTCREATOR = 3;

	/**
	 * FILL_TYPE_PARENT leaves the loading and error views to the base class; FILL_TYPE_CONTENT
	 * puts this class's view in the RecyclerView's slot of its parent; FILL_TYPE_CUSTOM_CONTENT
	 * hides every child of the content view and appends the view after them.
	 */
	public static final int FILL_TYPE_PARENT = 0;
	public static final int FILL_TYPE_CONTENT = 1;
	public static final int FILL_TYPE_CUSTOM_CONTENT = 2;
	
	private String mContentUrl;
	private String mContentFactoryClassName;
	/**
	 * One of the DATA_FROM_ values read from the intent; DATA_FROM_LISTCREATOR becomes
	 * DATA_FROM_MEMORY as soon as the creator returns a non-null list, so later code only sees the
	 * memory case.
	 */
	private int mDataFromType;
	private AbstractRecyclerDataFactory mRecyclerDataFactory;
	private AsyncRecyclerDataLoader mRecyclerDataLoader;
	private AsyncRecyclerDataLoader.ListItemListener mRecyclerItemListener;
	/**
	 * Created while the activity object is built, so the handler is bound to the main thread's
	 * looper and every message below runs on the UI thread.
	 */
	private Handler mHandler=new MyHandler();
	/**
	 * Number of pages bound so far; 0 means nothing is shown yet. MSG_LISTDATA_READY increments it
	 * after each accepted bind, and refreshes, emptyListView and background refresh reset it to 0.
	 */
	private int mCurrentPageNo;
	/**
	 * Shared by every instance: maps an index from sCollectionIndex to the collection passed to
	 * getLaunchMeIntent. Readers remove an entry after taking it unless the intent marks it
	 * persistent; the map is created lazily on the first launch that passes a list.
	 */
	private static Map<Integer,Collection> sListPassedFromPrevMap;
	private Collection<Object> mInitListData;
	/**
	 * True while a page load is outstanding; it blocks onNetworkAvailable and
	 * tryLoadNextPageContent from starting another one. It is cleared by cancel, by a cancelled
	 * parser, by a retry, or at the end of the non-replace branch of MSG_LISTDATA_READY.
	 */
	private boolean mLoading;
	/**
	 * Parser of the current page load, cancelled by cancel and doRefreshBackground; the
	 * cache-replacement load uses mReplaceDataParser instead so both can run at once.
	 */
	private AbstractDataParser mDataParser;
	/**
	 * Message codes handled by MyHandler; MSG_LOAD_FIRST and MSG_LOAD_NEXT are posted with a delay
	 * of MAX_LOAD_TIMEOUT and mean that the first or a later page did not arrive in time.
	 */
	private final static int MSG_LOAD_FIRST=1;
	private final static int MSG_LOAD_NEXT=2;
	private final static int MSG_LISTDATA_READY=3;
	private final static int MSG_SHOW_DYNLOADING=4;
	private final static int MSG_HIDE_DYNLOADING=5;
	private final static int MSG_EMPTY_LISTVIEW=6;
	private final static int MSG_ADD_LISTVIEW=7;
	private final static int MSG_DO_REFRESH=8;
	private final static int MSG_DO_REFRESH_BACKGROUND=9;
	private final static int MSG_CHECK_IFLOAD_NEXTPAGE=10;
	private final static int MSG_PRE_LOAD_LISTITEM = 11;
	private final static int MSG_ADD_LISTITEM=12;
	private final static int MSG_DEL_LISTITEM=13;
	/**
	 * Keys under which onSaveInstanceState stores the factory and the loader state bundles, read
	 * back in onCreate.
	 */
	private static final String KEY_LISTFACTORY_STATES = "listfctstates";
	private static final String KEY_LISTLOADER_STATES = "listldrstates";
	/**
	 * Keys of the Map carried as msg.obj by MSG_LISTDATA_READY from parsers, loaders and memory
	 * reads to the handler.
	 */
	private static final String PARAM_LIST = "list";
	private static final String PARAM_FROMCACHE = "fromcache";
	private static final String PARAM_FACTORY = "factory";
	private static final String PARAM_ERRORCODE = "errcode";
	private static final String PARAM_REASON = "reason";
	private static final String PARAM_REPLACE_CACHEITEMS = "replacecacheitems";
	/**
	 * Paging info of the list, first taken from the intent and then from the factory while at most
	 * one page is bound; totalPage and totalRows drive tryLoadNextPageContent and
	 * tryAddBottomHint, and a null value stops paging.
	 */
	private PageInfo mFirstPage;
	/**
	 * Guards that onActivityCreate runs once per factory or loader instance; every place that
	 * creates or destroys an instance sets it back to false so the next start calls
	 * onActivityCreate.
	 */
	private boolean mFactoryOnCreatedCalled = false;
	private MyRecyclerAdapter mRecyclerAdapter;
	private IHttpHeaderMaker mHeaderMaker;
	private int mLoadingIndViewFillType= FILL_TYPE_PARENT;
	private int mErrorViewFillType = FILL_TYPE_PARENT;
	
	/**
	 * Timeout for one page load, twice the DataLoader default connection timeout.
	 */
	private static final int MAX_LOAD_TIMEOUT = DataLoader.DEF_CONNECTION_TIMEOUT  * 2;
	private RecyclerView.OnScrollListener mOnScrollListener;
	/**
	 * True when onCreate found a saved factory or loader bundle; onNetworkAvailable then rebuilds
	 * the list from the factory state once and clears the flag.
	 */
	private boolean mRestoreFromSavedState;
	/**
	 * Set by doRefreshBackground and cleared when the refresh listener is told the refresh ended;
	 * while set, the loading and error views are not shown, the network cache is bypassed and the
	 * next bound page replaces the list as page 0.
	 */
	private boolean mRefreshBackground;
	private AbstractListItemData mRefreshListItemData;
	
	/**
	 * Footer "loading more" item, created lazily by the factory or loader on the first
	 * showDynloadingIndicator and reused afterwards.
	 */
	private DynLoadingItem mDynLoadingItem;
	private AbstractListItemData mErrorListItemData;
	private View mErrorMsgView;
	private View mLoadingIndicatorView;
	private String mLoadingUrl;
	
	/**
	 * Number of retries a MyJsonDataParser makes on a failed cache read or a non-200 response
	 * before it reports the failure.
	 */
	private final static int FAIL_COUNT_MAX = 2;
	/**
	 * Together with MIN_DYNLOADING_TIME, lets hideDynloadingIndicator(false) keep the footer
	 * indicator visible for at least 3000 ms after it was shown.
	 */
	private long mShowDynloadingStartTime = System.currentTimeMillis();
	private static final int MIN_DYNLOADING_TIME = 3000;
	
	/**
	 * Snapshot of the items bound from cache or memory for the first page; when the
	 * cache-replacement load finishes, bindDataList replaces exactly these items with the fresh
	 * ones. A CopyOnWriteArrayList copy, so later changes to the bound list do not alter it.
	 */
	private List<AbstractListItemData> mCachedItems = null;
	private AbstractDataParser mReplaceDataParser;
	/**
	 * Counter for keys into sListPassedFromPrevMap; addAndGet makes the first key 1, the second 2,
	 * and so on.
	 */
	private static AtomicInteger sCollectionIndex;
	
	
	/**
	 * Releases the collection an intent refers to in the static map, unless the intent marks it
	 * persistent; does nothing when the intent carries no index (-1) or no list was ever passed.
	 */
	public static void freePassedParameters(Intent intent) {
		int collectionid = IntentUtil.getCollectionIndex(intent, -1);
		final boolean haspassed = collectionid > -1 && sListPassedFromPrevMap != null;
		if (haspassed) {
			final boolean ispersist = IntentUtil.isCollectionPersist(intent);
			if (!ispersist) {
				sListPassedFromPrevMap.remove(collectionid);
				IntentUtil.removeCollectionIndex(intent);
			}
		}
		
	}


	/**
	 * Same as the six-argument form with a non-persistent list, so the collection is dropped from
	 * the static map once the activity reads it.
	 */
	public static Intent getLaunchMeIntent(Context context,String advertplaceid,String contenturl,String factoryclassname,Collection listdata){
		return getLaunchMeIntent(context,advertplaceid,contenturl,factoryclassname,listdata,false);
	}
	/**
	 * When listdata is given it is parked in the static map under a fresh index stored in the
	 * intent, and the data source is DATA_FROM_URL if the factory class derives from
	 * AbstractJsonRecyclerDataFactory (the list then seeds the factory) or DATA_FROM_MEMORY
	 * otherwise; without listdata the source is always DATA_FROM_URL. The advertplaceid argument
	 * is not read here.
	 */
	public static Intent getLaunchMeIntent(Context context,String advertplaceid,String contenturl,String factoryclassname,Collection listdata,boolean listdata_persist){
		Intent ret=new Intent();
		// Launches from inside an activity group record ListBrowserActivity as the caller object
		// in the intent.
		if(context instanceof FrameActivityGroup || context instanceof ActivityGroup){
			IntentUtil.setObjCaller(ret,ListBrowserActivity.class);
		}
		ret.setClass(context,RecyclerBrowserActivity.class);
		IntentUtil.setContentUrl(ret, contenturl);
		IntentUtil.setContentFactoryClass(ret, factoryclassname);
		
		if(listdata!=null){
			if(sListPassedFromPrevMap==null){
				sListPassedFromPrevMap=new ConcurrentHashMap<Integer,Collection>();
			}
			if(sCollectionIndex == null) {
				sCollectionIndex = new AtomicInteger();
			}
			int index = sCollectionIndex.addAndGet(1);
			sListPassedFromPrevMap.put(index, listdata);
			IntentUtil.setCollectionIndex(ret, index, listdata_persist);
			boolean urlbased=ReflectHelper.classDerivedFrom(factoryclassname, AbstractJsonRecyclerDataFactory.class);
			if(urlbased){
				IntentUtil.setDataFrom(ret, DATA_FROM_URL);
			}else{
				IntentUtil.setDataFrom(ret, DATA_FROM_MEMORY);
			}
			
		}else{
			IntentUtil.setDataFrom(ret, DATA_FROM_URL);
		}
		return ret;
	}
	
	/**
	 * Builds an intent whose items come from a list item creator class, instantiated in onCreate
	 * through an (Activity) constructor; throws IllegalArgumentException when the class name is
	 * empty or the class does not derive from AbstractListItemCreator.
	 */
	public static Intent getLaunchMeIntentExt(Context context,String advertplaceid,String contenturl,String factoryclassname, String initListItemCreatorClassName) {
		Intent ret=new Intent();
		if(context instanceof FrameActivityGroup || context instanceof ActivityGroup){
			IntentUtil.setObjCaller(ret,ListBrowserActivity.class);
		}
		ret.setClass(context,RecyclerBrowserActivity.class);
		IntentUtil.setContentUrl(ret, contenturl);
		IntentUtil.setContentFactoryClass(ret, factoryclassname);
		if(TextUtils.isEmpty(initListItemCreatorClassName)) {
			throw new IllegalArgumentException("initListItemCreatorClassName can't be null");
		}
		boolean supported=ReflectHelper.classDerivedFrom(initListItemCreatorClassName, AbstractListItemCreator.class);
		if(!supported){
			throw new IllegalArgumentException(initListItemCreatorClassName + " isn't derived from AbstractListItemCreator");
		}
		IntentUtil.setListItemsCreator(ret, initListItemCreatorClassName);
		IntentUtil.setDataFrom(ret, DATA_FROM_LISTCREATOR);
		return ret;
	}
	
	/** 以异步方式加载数据，异步数据加载完成后通过 AsyncRecyclerDataLoader.ListItemListener 通知。
	 * @param loaderclassname AsyncRecyclerDataLoader的子类
	 * @return 找不到 (Activity, ListItemListener) 构造函数时返回null
	 */
	public static Intent getLaunchMeIntent(Context context,String loaderclassname){
		Intent ret=null;
		// The name "<init>" asks ReflectHelper about a constructor taking (Activity,
		// ListItemListener), the one createRecyclerDataLoader later invokes; when it is missing
		// the error is logged and null is returned.
		boolean supportmethod = ReflectHelper.methodSupported(loaderclassname, "<init>", new Class[]{Activity.class, AsyncRecyclerDataLoader.ListItemListener.class});
		if(!supportmethod){
			AspLog.e("ListBrowserActivity", loaderclassname + "not found constructor " + loaderclassname 
					+ "(Activity, ListItemListener)");
		}else{
			ret=new Intent();
			ret.setClass(context,RecyclerBrowserActivity.class);
			IntentUtil.setContentFactoryClass(ret, loaderclassname);
			IntentUtil.setDataFrom(ret, DATA_FROM_LOADER);
		}
		
		return ret;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity; the list is
	 * passed as non-persistent.
	 */
	public static void launchMe(Context context,String requestid,String contenturl,String factoryclassname,Collection listdata){
		Intent i=getLaunchMeIntent(context,requestid,contenturl,factoryclassname,listdata,false);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * Does nothing when the loader class lacks the required constructor and the intent is null.
	 */
	public static void launchMe(Context context,String factoryclassname){
		Intent i=getLaunchMeIntent(context,factoryclassname);
		if(i!=null){
			context.startActivity(i);
		}
	}

	/**
	 * Reads the fill types and layout, finds the RecyclerView and an enclosing PullRefreshLayout,
	 * then builds the factory or loader for the data source and calls onActivityCreate with any
	 * saved bundle. Loading itself starts in onPostCreate, after this has finished.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		mLoadingIndViewFillType = IntentUtil.getListIndLoadingFillType(intent, mLoadingIndViewFillType);
		mErrorViewFillType = IntentUtil.getListErrFillType(intent, mErrorViewFillType);
		
		int layoutid = IntentUtil.getLayoutID(intent);
		// A layout id of 0 or less keeps the default content; setContentView triggers
		// onContentChanged, which picks up the RecyclerView from the new layout when
		// mViewOverrided is set.
		if(layoutid > 0) {
			mLayoutId = layoutid;
			setContentView(mLayoutId);
		}
		
		mRecyclerView = getRecyclerView();
		mPullRefreshLayout = findPullRefreshLayout();
		// Only a PullRefreshLayout found among the RecyclerView's ancestors gets the refresh
		// listener; over-scroll on the list is turned off in that case.
		if(mPullRefreshLayout != null) {
			mRefreshListener = new MyRefreshListener();
			mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mPullRefreshLayout.setRefreshListener(mRefreshListener);
		}
		
		mFooterContainer = (ViewGroup)findViewById(R.id.footer);
		mRecyclerView.setVerticalScrollBarEnabled(true);
		mContentUrl=IntentUtil.getContentUrl(intent);
		mContentFactoryClassName = IntentUtil.getContentFactoryClass(intent);
		mDataFromType=IntentUtil.getDataFrom(intent);
		mOnScrollListener = new MyOnScrollListener();
		
		mRecyclerView.addOnScrollListener(mOnScrollListener);
		Bundle reload_state = null;
		mInitListData=null;
		mFirstPage = IntentUtil.getPageInfo(intent);
		switch(mDataFromType){
		case DATA_FROM_URL:
			// An optional seed list for the JSON factory comes from the static map; it stays null
			// when the intent carries no index or nothing was stored under it.
			final int collectionid = IntentUtil.getCollectionIndex(intent, -1);
			if(sListPassedFromPrevMap != null) {
				mInitListData=sListPassedFromPrevMap.get(collectionid);
				final boolean ispersist = IntentUtil.isCollectionPersist(intent);
				if(!ispersist) {
					sListPassedFromPrevMap.remove(collectionid);
					IntentUtil.removeCollectionIndex(intent);
				}
				IntentUtil.removeCollectionIndex(intent);
			}
			
			mRecyclerDataFactory = createRecyclerDataFactoryForUrl(mInitListData);
			if(savedInstanceState != null){
				reload_state=savedInstanceState.getBundle(KEY_LISTFACTORY_STATES);
			}
			// A non-null saved bundle makes onNetworkAvailable rebuild the list from factory state
			// instead of loading it.
			mRestoreFromSavedState = reload_state!=null ? true :false;
			mRecyclerDataFactory.onActivityCreate(reload_state);
			mFactoryOnCreatedCalled = true;
			break;
		// The creator is instantiated through its (Activity) constructor; a non-null result
		// switches the source to memory, and the fall-through below then skips the map lookup
		// because mInitListData is already set. A null result falls through to try the map with
		// the intent's index.
		case DATA_FROM_LISTCREATOR:
			String item_creator = IntentUtil.getListItemsCreator(intent);
			final AbstractListItemCreator listItemCreator = (AbstractListItemCreator)ReflectHelper.newInstance(item_creator, new Class[]{Activity.class}, new Object[]{this});
			mInitListData = listItemCreator.createListItems();
			if(mInitListData != null) {
				mDataFromType = DATA_FROM_MEMORY;
			}
			// **** fall through to next step
		case DATA_FROM_MEMORY:
			final int index = IntentUtil.getCollectionIndex(intent, -1);
			if(sListPassedFromPrevMap != null && mInitListData == null) {
				mInitListData=sListPassedFromPrevMap.get(index);
				final boolean ispersist = IntentUtil.isCollectionPersist(intent);
				if(!ispersist) {
					sListPassedFromPrevMap.remove(index);
					IntentUtil.removeCollectionIndex(intent);
				}
				IntentUtil.removeCollectionIndex(intent);
			}
			if(savedInstanceState != null) {
				reload_state = savedInstanceState.getBundle(KEY_LISTFACTORY_STATES);
			}
			// Without a list no factory is created here, and onNetworkAvailable's memory case then
			// finds nothing to load.
			if(mInitListData!=null){
				mRestoreFromSavedState = reload_state!=null;
				mRecyclerDataFactory = createRecyclerDataFactoryForMemory(mInitListData);
				mRecyclerDataFactory.onActivityCreate(reload_state);
				mFactoryOnCreatedCalled = true;
			}
			break;
		case DATA_FROM_LOADER:
			// createRecyclerDataLoader wires the loader to a listener that posts its results as
			// MSG_LISTDATA_READY.
			mRecyclerDataLoader = createRecyclerDataLoader();
			if(savedInstanceState != null) {
				reload_state = savedInstanceState.getBundle(KEY_LISTLOADER_STATES);
			}
			mRestoreFromSavedState = reload_state!=null;
			mRecyclerDataLoader.onActivityCreate(reload_state);
			mFactoryOnCreatedCalled = true;
			break;
		}
		
	}
	
	/**
	 * The list here is a RecyclerView, so the ListView-based accessors of the base class return
	 * null; callers use getRecyclerView instead.
	 */
	@Deprecated
	@Override
	public ListView getListView() {
		return null;
	}
	
	@Deprecated
	@Override
	public AbsListView getAbsListView() {
		return null;
	}
	
	@Override
	@Deprecated
	public ListAdapter getListAdapter() {
		return null;
	}
	
	/**
	 * Creates a bare RecyclerView as the whole content when none has been found yet, so the result
	 * is non-null.
	 */
	public RecyclerView getRecyclerView() {
		ensureRecyclerView();
		return mRecyclerView;
	}
	
	/**
	 * Only when the base class reports an overridden view, re-reads the RecyclerView from the new
	 * content by id android.R.id.list and throws a RuntimeException if the layout has none.
	 */
	@Override
    public void onContentChanged(){
		if(mViewOverrided) {
			mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
	        if (mRecyclerView == null) {
	            throw new RuntimeException(
	                    "Your content must have a RecyclerView whose id attribute is " +
	                    "'android.R.id.list'");
	        }
		}
    }
	
	/**
	 * Falls back to a RecyclerView with id android.R.id.list as the whole content view;
	 * setContentView then runs onContentChanged as usual.
	 */
	private void ensureRecyclerView() {
        if (mRecyclerView != null) {
            return;
        }
        View raw = new RecyclerView(this);
        raw.setId(android.R.id.list);
        
        setContentView(raw);
    }
	
	/**
	 * True when something can be shown without the network: any non-URL source, or a URL source
	 * with a non-empty seed list.
	 */
	private boolean canGoing() {
		return mDataFromType != DATA_FROM_URL || mInitListData != null && mInitListData.size() != 0;
	}
	
	/**
	 * The first load starts here, unless NetworkManager's network check is true while no network
	 * is available and nothing can be shown offline; in that case nothing is loaded at this point.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(!NetworkManager.isCMCCNetwork(this) || isNetworkAvailable() || canGoing()){
			onNetworkAvailable(null);
		}
	
	}
	
	/**
	 * Lifecycle events are forwarded to whichever of the factory and the loader exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mRecyclerDataFactory!=null){
			mRecyclerDataFactory.onActivityResume();
		}
		if(mRecyclerDataLoader != null) {
			mRecyclerDataLoader.onActivityResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mRecyclerDataFactory!=null){
			mRecyclerDataFactory.onActivityPause();
		}
		if(mRecyclerDataLoader != null) {
			mRecyclerDataLoader.onActivityPause();
		}
	}
	
	/**
	 * cancel runs first so pending timeouts and requests stop before the factory and loader are
	 * destroyed and released.
	 */
	@Override
	protected void onDestroy() {
		cancel();
		if(mRecyclerDataFactory!=null){
			mRecyclerDataFactory.onActivityDestroy();
			mRecyclerDataFactory = null;
		}
		if(mRecyclerDataLoader != null) {
			mRecyclerDataLoader.onActivityDestroy();
			mRecyclerDataLoader = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		AspLog.i(TAG, "onNewIntent intent=" + intent);
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state=null;
		if(mRecyclerDataLoader != null) {
			state = mRecyclerDataLoader.saveInstanceState();
			if(state!=null){
				outState.putBundle(KEY_LISTLOADER_STATES, state);
			}
		}
		
		if(mRecyclerDataFactory !=null){
			state=mRecyclerDataFactory.saveInstanceState();
			if(state!=null){
				outState.putBundle(KEY_LISTFACTORY_STATES, state);
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mRecyclerDataFactory!=null){
			mRecyclerDataFactory.onActivityResult(requestCode,resultCode,data);
		}
		if(mRecyclerDataLoader != null) {
			mRecyclerDataLoader.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A first back press lets a child activity finish first; otherwise the factory, or else the
	 * loader, may consume the key, and only an unconsumed key reaches the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
	
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(finishChildActivity()){
				return true;
			}
		}
		
		if(mRecyclerDataFactory!=null){
			ret = mRecyclerDataFactory.onKeyDown(keyCode, event);
		}else if(mRecyclerDataLoader != null) {
			ret = mRecyclerDataLoader.onKeyDown(keyCode, event);
		}
		
		
		if(!ret){
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Same precedence as onKeyDown: the factory first, then the loader, then the base class.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret=false;
		if(mRecyclerDataFactory!=null){
			ret = mRecyclerDataFactory.onKeyUp(keyCode, event);
		}else if(mRecyclerDataLoader != null) {
			ret = mRecyclerDataLoader.onKeyUp(keyCode, event);
		}
		
		if(!ret){
			ret=super.onKeyUp(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onNetworkAvailable(NetworkInfo ni) {
		// Acts only before the first page is bound and while no load is pending, so repeated
		// network notifications do not restart loading.
		if(mCurrentPageNo < 1 && !mLoading){
			hideErrorMsg();
			switch(mDataFromType){
			case DATA_FROM_URL:
				// A URL without "://" cannot be loaded; error code -200 is shown instead.
				if(mContentUrl==null||!mContentUrl.contains("://")){
					showErrorMsg(getString(R.string.text_urlerror), -200, false);
					break;
				}
				// The restore flag is used once; items rebuilt from factory state are posted as
				// cached data without any network request. When the factory returns null, control
				// falls through to a normal network load.
				if(mRestoreFromSavedState){
					mRestoreFromSavedState=false;
					if(mRecyclerDataFactory != null ){
						final List<AbstractListItemData> listitems = mRecyclerDataFactory.readFromState();
						if(listitems != null){
							Map params=new HashMap();
							mLoading = true;
							params.put(PARAM_LIST, listitems);
							params.put(PARAM_FROMCACHE, Boolean.TRUE);
							Message msg=mHandler.obtainMessage(MSG_LISTDATA_READY, params);
							msg.sendToTarget();
							break;
						}
					}
					
				}else if(mInitListData != null && mCurrentPageNo < 1 && mRecyclerDataFactory != null && mRecyclerDataFactory instanceof AbstractMemRecyclerDataFactory){
					final List<AbstractListItemData> listitems = ((AbstractMemRecyclerDataFactory)mRecyclerDataFactory).readItems();
					if(listitems != null && listitems.size() > 0){
						Map params=new HashMap();
						mLoading = true;
						params.put(PARAM_LIST, listitems);
						params.put(PARAM_FROMCACHE, Boolean.FALSE);
						
						Message msg=mHandler.obtainMessage(MSG_LISTDATA_READY, params);
						msg.sendToTarget();
						if(mRecyclerDataFactory instanceof AbstractJsonRecyclerDataFactory) {
							final AbstractJsonRecyclerDataFactory jsonfactory = (AbstractJsonRecyclerDataFactory)mRecyclerDataFactory;
							if(jsonfactory.canReplaceCache()) {
								startLoadContentFromUrl(true);
							}
						}
						break;
					}
				}
				// Reached on a first launch without a seed list, or when the restore or seed paths
				// produced nothing.
				startLoadContentFromUrl();
				break;
			case DATA_FROM_LISTCREATOR:
				// Same creator handling as in onCreate, rerun because onCreate's result is not
				// kept when the creator returned null.
				String item_creator = IntentUtil.getListItemsCreator(getIntent());
				final AbstractListItemCreator listItemCreator = (AbstractListItemCreator)ReflectHelper.newInstance(item_creator, new Class[]{Activity.class}, new Object[]{this});
				mInitListData = listItemCreator.createListItems();
				if(mInitListData != null) {
					mDataFromType = DATA_FROM_MEMORY;
				}
				// **** fall through to next step
			case DATA_FROM_MEMORY:
				
				final int index = IntentUtil.getCollectionIndex(getIntent(), -1);
				// Unlike onCreate, an intent without a collection index (-1) skips the map lookup
				// here.
				if(sListPassedFromPrevMap != null && index > -1 && mInitListData == null) {
					mInitListData=sListPassedFromPrevMap.get(index);
					final boolean ispersist = IntentUtil.isCollectionPersist(getIntent());
					if(!ispersist) {
						sListPassedFromPrevMap.remove(index);
						IntentUtil.removeCollectionIndex(getIntent());
					}
					IntentUtil.removeCollectionIndex(getIntent());
				}
				
				// A null list leaves the screen empty; no error is shown for the memory source.
				if(mInitListData!=null){
					startLoadContentFromMemory(mInitListData);
				}
				break;
			case DATA_FROM_LOADER:
				// startLoadContentFromLoader creates the loader when needed and arms the
				// first-page timeout.
				startLoadContentFromLoader();
				break;
			}
		}
	}
	
	/**
	 * Copies the content URL, factory class, data source and layout from the current intent into
	 * the fields; a data source of -1 and null strings leave the fields as they are. jumpTo
	 * rewrites the intent before the refresh paths call this.
	 */
	private void updateInitData() {
		Intent intent = getIntent();
		String contenturl = IntentUtil.getContentUrl(intent);
		if(contenturl != null && !contenturl.equals(mContentUrl)) {
			mContentUrl = contenturl;
		}
		
		String factoryclass = IntentUtil.getContentFactoryClass(intent);
		if(factoryclass != null && !factoryclass.equals(mContentFactoryClassName)) {
			mContentFactoryClassName = factoryclass;
		}
		
		int datafromtype = IntentUtil.getDataFrom(intent);
		
		if(datafromtype != -1 && datafromtype != mDataFromType) {
			mDataFromType = datafromtype;
		}
		
		int layoutid = IntentUtil.getLayoutID(intent);
		// A layout id of 0 or below means the base layout, as in onCreate.
		if(layoutid <= 0) layoutid = -1;
		// Only a real change rebuilds the views, because onLayoutChanged replaces the whole
		// content.
		if(layoutid != mLayoutId) {
			mLayoutId = layoutid;
			onLayoutChanged();
		}
	}

	/**
	 * After setContentView replaces the view tree, the new RecyclerView needs the pull-refresh
	 * listener, the scroll listener and the existing adapter attached again, which is what the
	 * steps below do.
	 */
	protected void onLayoutChanged() {
		if(mLayoutId != -1) {
			setContentView(mLayoutId);
		}else{
			final View raw = new RecyclerView(this);
			raw.setId(android.R.id.list);
			
			setContentView(raw);
		}
        
		mRecyclerView = getRecyclerView();
		mFooterContainer = (ViewGroup)findViewById(R.id.footer);
		mPullRefreshLayout = findPullRefreshLayout();
		if(mPullRefreshLayout != null) {
			mRefreshListener = new MyRefreshListener();
			mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mPullRefreshLayout.setRefreshListener(mRefreshListener);
		}
		mRecyclerView.setVerticalScrollBarEnabled(true);
		mRecyclerView.addOnScrollListener(mOnScrollListener);
		if(mRecyclerAdapter != null) {
			setAdapter(mRecyclerAdapter);
		}
		
	}
	
	public PullRefreshLayout getPullRefreshLayout() {
		return this.mPullRefreshLayout;
	}
	
	/**
	 * Walks up from the RecyclerView to the nearest PullRefreshLayout ancestor; returns null when
	 * there is none.
	 */
	private PullRefreshLayout findPullRefreshLayout() {
		ViewParent parent = mRecyclerView.getParent();
		
		while(parent != null && !(parent instanceof PullRefreshLayout)) {
			parent = parent.getParent();
		}
		PullRefreshLayout layout = null;
		if(parent instanceof PullRefreshLayout) {
			layout = (PullRefreshLayout)parent;
		}
		return layout;
	}

	/**
	 * A non-empty content URL means a refresh goes to the network; otherwise doRefresh rebuilds
	 * the list from the creator, the memory map or the loader.
	 */
	protected boolean canRefresh(){
		String url = mContentUrl;
		return url != null && url.length() > 0;
	}
	
	/**
	 * Also records the adapter, so a later onLayoutChanged can attach it to a new RecyclerView;
	 * passing null detaches the list but keeps the last recorded adapter.
	 */
	protected void setAdapter(MyRecyclerAdapter adapter) {
		ensureRecyclerView();
		mRecyclerView.setAdapter(adapter);
		if(mRecyclerAdapter != adapter) {
			mRecyclerAdapter = adapter;
		}
		
	}
	
	@Override
	public void doRefresh() {
		// Off the main thread the refresh is reposted as MSG_DO_REFRESH. On the main thread it
		// resets scroll tracking, drops the cache snapshot, cancels the running load, tells the
		// factory and loader, clears pending messages, re-reads the intent and reloads from the
		// current source.
		if(!isUIThread()){
			Message msg=mHandler.obtainMessage(MSG_DO_REFRESH);
			msg.sendToTarget();
		}else{
			((MyOnScrollListener)mOnScrollListener).mLastFirstPosition = 0;
			mCachedItems = null;
			if(mLoading){
				cancel();
			}
			if(mRecyclerDataFactory != null) {
				mRecyclerDataFactory.onCancel();
				mRecyclerDataFactory.onRefresh();
			}
			
			if(mRecyclerDataLoader != null) {
				mRecyclerDataLoader.onCancel();
				mRecyclerDataLoader.onRefresh();
			}
			
			removeMessages();
			
			String factoryclass = IntentUtil.getContentFactoryClass(getIntent());
			boolean factorychanged = false;
			// Compared before updateInitData, which overwrites mContentFactoryClassName with the
			// intent's value and would hide the change.
			if(factoryclass != null && !factoryclass.equals(mContentFactoryClassName)) {
				factorychanged = true;
			}
			
			updateInitData();
			
			// Without a URL each source builds a fresh factory or loader, calls
			// onActivityCreate(null), resets the page to 0, shows the loading indicator and loads
			// again.
			if(!canRefresh()) {
				if(mDataFromType == DATA_FROM_LISTCREATOR) {
					String item_creator = IntentUtil.getListItemsCreator(getIntent());
					final AbstractListItemCreator listItemCreator = (AbstractListItemCreator)ReflectHelper.newInstance(item_creator, new Class[]{Activity.class}, new Object[]{this});
					mInitListData = listItemCreator.createListItems();
					if(mInitListData != null) {
						mDataFromType = DATA_FROM_MEMORY;
						
						if(mRecyclerAdapter != null) {
							mRecyclerAdapter.clearDataList();
						}
						
						if(mRecyclerDataFactory != null){
							mRecyclerDataFactory.onActivityPause();
							mRecyclerDataFactory.onActivityDestroy();
							mRecyclerDataFactory = null;
							mFactoryOnCreatedCalled = false;
						}
						
						mRecyclerDataFactory = createRecyclerDataFactoryForMemory(mInitListData);
				
						mRecyclerDataFactory.onActivityCreate(null);
						mFactoryOnCreatedCalled = true;
						
						mCurrentPageNo = 0;
						hideErrorMsg();
						showLoadingIndicator();
						
						startLoadContentFromMemory(mInitListData);
					}
				}else if(mDataFromType == DATA_FROM_MEMORY) {
					// Here the map entry is removed whatever the persist flag says; when nothing
					// is stored under the index, the current list stays as it is.
					final int collectionid = IntentUtil.getCollectionIndex(getIntent(), -1);
					
					if(sListPassedFromPrevMap != null && collectionid > -1) {
						final Collection _list = sListPassedFromPrevMap.get(collectionid);
						sListPassedFromPrevMap.remove(collectionid);
						IntentUtil.removeCollectionIndex(getIntent());
						
						Collection listdata = _list;
						if(listdata != null) {
							mInitListData = listdata ;
							if(mRecyclerAdapter != null) {
								mRecyclerAdapter.clearDataList();
							}
							
							if(mRecyclerDataFactory != null){
								mRecyclerDataFactory.onActivityPause();
								mRecyclerDataFactory.onActivityDestroy();
								mRecyclerDataFactory = null;
								mFactoryOnCreatedCalled = false;
							}
							
							mRecyclerDataFactory = createRecyclerDataFactoryForMemory(mInitListData);
							
							mRecyclerDataFactory.onActivityCreate(null);
							mFactoryOnCreatedCalled = true;
							
							mCurrentPageNo = 0;
							hideErrorMsg();
							showLoadingIndicator();
							
							startLoadContentFromMemory(mInitListData);
						}
					}
				}else if(mDataFromType == DATA_FROM_LOADER) {
					if(mRecyclerAdapter != null) {
						mRecyclerAdapter.clearDataList();
					}
					// The existing loader is kept unless the factory class changed;
					// createRecyclerDataLoader then returns that same instance and
					// onActivityCreate(null) is called on it again.
					if(mRecyclerDataLoader != null && factorychanged) {
						mRecyclerDataLoader.onActivityPause();
						mRecyclerDataLoader.onActivityDestroy();
						mFactoryOnCreatedCalled = false;
						mRecyclerDataLoader = null;
					}
					
					mRecyclerDataLoader = createRecyclerDataLoader();
			
					mRecyclerDataLoader.onActivityCreate(null);
					mFactoryOnCreatedCalled = true;
					
					mCurrentPageNo = 0;
					hideErrorMsg();
					showLoadingIndicator();
					
					startLoadContentFromLoader();
				}
			} else { 
				// URL refresh: preload items stay in the list, everything else is cleared, and the
				// loading indicator is shown; mergeListItem over an empty list yields just the
				// preload items, so the adapter keeps only those.
				hideErrorMsg();
				if(mRecyclerAdapter != null){
					final List<PreloadListItemData> preitems = getPreloadListItemData();
					List<AbstractListItemData> nitems = new ArrayList<AbstractListItemData>();
					nitems = mergeListItem(nitems, preitems);
					if(nitems.size() > 0) {
						mRecyclerAdapter.addDataList(nitems, true);
						mRecyclerAdapter.notifyDataSetChanged();
					} else {
						mRecyclerAdapter.clearDataList();
					}
				}
				showLoadingIndicator();
				// A changed factory class destroys the current factory or loader, so the loads
				// below create a new one from the updated class name.
				if(factorychanged) {
					if(mRecyclerDataFactory != null){
						mRecyclerDataFactory.onActivityPause();
						mRecyclerDataFactory.onActivityDestroy();
						mRecyclerDataFactory = null;
						mFactoryOnCreatedCalled = false;
					}
					if(mRecyclerDataLoader != null) {
						mRecyclerDataLoader.onActivityPause();
						mRecyclerDataLoader.onActivityDestroy();
						mFactoryOnCreatedCalled = false;
						mRecyclerDataLoader = null;
					}
				}
				
				
				mCurrentPageNo = 0;
				// Runs after the page is reset to 0, so the cache entry for the first page is
				// deleted and the load below goes to the network.
				clearCache();
				if(mDataFromType != DATA_FROM_LOADER) {
					startLoadContentFromUrl();
				}else{
					startLoadContentFromLoader();
				}
			}
		}
	}
	
	public boolean isRefreshingBackground(){
		return this.mRefreshBackground;
	}
	
	@Override
	public void doRefreshBackground(){
		// Reposted as MSG_DO_REFRESH_BACKGROUND off the main thread. The current items stay
		// visible, only the page parser is cancelled, and the factory reloads page 0 while
		// bypassing the cache; bindDataList replaces the list when the data arrives.
		if(!isUIThread()){
			Message msg = mHandler.obtainMessage(MSG_DO_REFRESH_BACKGROUND);
			msg.sendToTarget();
		}else{
			mRefreshBackground = true;
			if(mDataParser != null){
				mDataParser.cancel();
			}
			String factoryclass = IntentUtil.getContentFactoryClass(getIntent());
			boolean factorychanged = false;
			if(factoryclass != null && !factoryclass.equals(mContentFactoryClassName)) {
				factorychanged = true;
			}
			updateInitData();
			// Sources without a URL cannot refresh in the background and fall back to a full
			// doRefresh.
			if(!canRefresh()) {
				doRefresh();
			}else{
				if(mRecyclerDataFactory != null) {
					
					mRecyclerDataFactory.onCancel();
					mRecyclerDataFactory.onRefresh();
				}
				if(mRecyclerDataLoader != null) {
					mRecyclerDataLoader.onCancel();
					mRecyclerDataLoader.onRefresh();
				}
				
				if(factorychanged) {
					if(mRecyclerDataFactory != null){
						mRecyclerDataFactory.onActivityPause();
						mRecyclerDataFactory.onActivityDestroy();
						mRecyclerDataFactory = null;
						mFactoryOnCreatedCalled = false;
					}
					if(mRecyclerDataLoader != null) {
						mRecyclerDataLoader.onActivityPause();
						mRecyclerDataLoader.onActivityDestroy();
						mFactoryOnCreatedCalled = false;
						mRecyclerDataLoader = null;
					}
				}
				if(mDataFromType != DATA_FROM_LOADER) {
					startLoadContentFromUrl();
				}else{
					startLoadContentFromLoader();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the cache key that DataLoader uses for the current page and deletes that entry. The
	 * key is the content URL, plus "#" and the entity's cache key when the request entity is an
	 * ICacheableEntity with a non-empty key, so URL U with key K gives "U#K".
	 */
	private void clearCache() {
		HttpEntity req_entity = null;
		if(mRecyclerDataFactory != null) {
			req_entity	= mRecyclerDataFactory.getRequestEntity(mContentUrl, mCurrentPageNo);
		}else if(mRecyclerDataLoader != null) {
			req_entity	= mRecyclerDataLoader.getRequestEntity(mContentUrl, mCurrentPageNo);
		}
		
		String cache_url = mContentUrl;
		
		if(req_entity != null && (req_entity instanceof ICacheableEntity)) {
			String cache_key = ((ICacheableEntity)req_entity).getCacheKey();
			if(!TextUtils.isEmpty(cache_key)) {
				cache_url += ("#" + cache_key);
			}
		}
		
		DataLoader.getCachedUrlManager(this).delCache(cache_url);
	}
	
	/**
	 * Reuses the current factory if it is already a memory factory; otherwise destroys it and
	 * creates the named class through its (Activity, Collection) constructor. The cast throws
	 * ClassCastException when the named class is not an AbstractMemRecyclerDataFactory, and the
	 * created flag is reset so onActivityCreate runs again.
	 */
	private AbstractRecyclerDataFactory createRecyclerDataFactoryForMemory(final Collection listdata) {
		if(mRecyclerDataFactory == null || !(mRecyclerDataFactory instanceof AbstractMemRecyclerDataFactory)) {
			if(mRecyclerDataFactory != null){
				mRecyclerDataFactory.onActivityDestroy();
			}
			mRecyclerDataFactory = (AbstractMemRecyclerDataFactory)ReflectHelper.newInstance(mContentFactoryClassName, 
				new Class[]{Activity.class, Collection.class}, new Object[]{this, listdata});
			mFactoryOnCreatedCalled = false;
		}
		return mRecyclerDataFactory;
	}
	
	/**
	 * Reuses a current JSON factory. Otherwise, when there is a seed list or no factory at all,
	 * the named class is created; if the result is still not a JSON factory, an
	 * IllegalArgumentException is thrown.
	 */
	private AbstractRecyclerDataFactory createRecyclerDataFactoryForUrl(final Collection initListData) {
		if(mRecyclerDataFactory == null || !(mRecyclerDataFactory instanceof AbstractJsonRecyclerDataFactory)) {
			if(mRecyclerDataFactory != null){
				mRecyclerDataFactory.onActivityDestroy();
			}
			
			if(initListData != null || mRecyclerDataFactory == null) {
				mRecyclerDataFactory = newRecyclerDataFactoryForUrl(initListData);	
			}
			
			mFactoryOnCreatedCalled = false;
			if(!(mRecyclerDataFactory instanceof AbstractJsonRecyclerDataFactory)){
				throw new IllegalArgumentException(mContentFactoryClassName +" Class isn't derived from AbstractJsonRecyclerDataFactory ");
			}
		}
		return mRecyclerDataFactory;
	}
	
	private AbstractJsonRecyclerDataFactory newRecyclerDataFactoryForUrl(final Collection initListData){
		return (AbstractJsonRecyclerDataFactory)ReflectHelper.newInstance(mContentFactoryClassName, 
				new Class[]{Activity.class, Collection.class}, new Object[]{this, initListData});
	}
	
	/**
	 * Creates the loader only once per instance. Its listener forwards every result to the main
	 * thread as MSG_LISTDATA_READY with fromcache false; a non-empty fail reason adds that reason
	 * with error code -300, while the list is passed on as given.
	 */
	private AsyncRecyclerDataLoader createRecyclerDataLoader() {
		if(mRecyclerDataLoader == null) {
			mRecyclerItemListener = new AsyncRecyclerDataLoader.ListItemListener() {

				@Override
				public void onListItemReady(List<AbstractListItemData> listdata, String failreason) {
					final Map params = new HashMap();
					params.put(PARAM_LIST, listdata);
					params.put(PARAM_FROMCACHE, Boolean.FALSE);
					if(failreason != null && failreason.length() > 0) {
						params.put(PARAM_REASON, failreason);
						params.put(PARAM_ERRORCODE, -300);
					}
					// Set before posting so no other load starts until the handler has bound the
					// result and cleared the flag.
					mLoading = true;
					final Message msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
					msg.sendToTarget();
				}

				@Override
				public void onEmptyListItem() {
					// emptyListView posts itself to the main thread when the loader calls back
					// from another thread.
					emptyListView();
				}
				
			};
			
			mRecyclerDataLoader = (AsyncRecyclerDataLoader)ReflectHelper.newInstance(mContentFactoryClassName, 
						new Class[]{Activity.class, AsyncRecyclerDataLoader.ListItemListener.class}, new Object[]{RecyclerBrowserActivity.this, mRecyclerItemListener});
			
			mFactoryOnCreatedCalled = false;
			
		}
		return mRecyclerDataLoader;
	}

	private void startLoadContentFromMemory(final Collection listdata){
			startLoadContentFromMemoryWitchCheck(listdata);
	}
	
	/**
	 * Makes sure a memory factory exists and was created, cancels any running load, reads the
	 * items synchronously and posts them as cached data after clearing the adapter. Earlier
	 * pending MSG_LISTDATA_READY messages are removed so only this list gets bound; when readItems
	 * returns null nothing is posted.
	 */
	private void startLoadContentFromMemoryWitchCheck(final Collection<Object> listdata){
		mRecyclerDataFactory = createRecyclerDataFactoryForMemory(listdata);
		if(mRecyclerDataFactory != null){
			if(!mFactoryOnCreatedCalled){
				mRecyclerDataFactory.onActivityCreate(null);
				mFactoryOnCreatedCalled = true;
			}
			if(mLoading){
				cancel();
			}
			final List<AbstractListItemData> listitems = ((AbstractMemRecyclerDataFactory)mRecyclerDataFactory).readItems();
			AspLog.w(TAG, "startLoadContentFromMemory listitems=" + listitems);
			if(listitems != null){
				if(mRecyclerAdapter != null) {
					mRecyclerAdapter.clearDataList();
				}
				mLoading = true;
				mHandler.removeMessages(MSG_LISTDATA_READY);
				Map params=new HashMap();
				params.put(PARAM_LIST, listitems);
				params.put(PARAM_FROMCACHE, Boolean.TRUE);
				Message msg=mHandler.obtainMessage(MSG_LISTDATA_READY, params);
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * A null parser starts a new load with a fresh MyJsonDataParser for the JSON factory; a
	 * non-null parser is a retry that reuses that parser, its factory and its fail count.
	 * Replacement loads store the parser in mReplaceDataParser, page loads in mDataParser, so
	 * cancel can stop each kind separately.
	 */
	private void startLoadContentFromUrl(final AbstractDataParser parser, final boolean updateCachedItem) {
		AbstractJsonRecyclerDataFactory jsonfactory ;
		AbstractDataParser usingParser = parser;
		if(usingParser == null) {
			AbstractRecyclerDataFactory factory = createRecyclerDataFactoryForUrl(mInitListData);
			if(factory == null) {
				AspLog.e(TAG, "startLoadContentFromUrl create factory fail!");
				return;
			}
			
			jsonfactory = (AbstractJsonRecyclerDataFactory)factory;
			usingParser = new MyJsonDataParser(jsonfactory, updateCachedItem);
		}else {
			jsonfactory = ((MyJsonDataParser)usingParser).mFactory;
		}
		
		if(updateCachedItem) {
			mReplaceDataParser = usingParser;
		}else{
			mDataParser = usingParser;
		}
		if(!mFactoryOnCreatedCalled){
			mRecyclerDataFactory.onActivityCreate(null);
			mFactoryOnCreatedCalled = true;
		}
		// True for cache-replacement and background-refresh loads, which want fresh network data;
		// passed as the last argument of every loadUrl call below.
		boolean donuse_cache = updateCachedItem || isRefreshingBackground()? true : false;
		if(updateCachedItem || isRefreshingBackground()) {
			// reload the first page without touching the paging state or timeouts
			final String url = mContentUrl;
			AspLog.w(TAG, "startLoadContent url=" + url + ",dontusecache=" + updateCachedItem);
			
			DataLoader loader=DataLoader.getDefault(this);
			// Always the request entity of page 0; with no entity the request goes out with no
			// post data.
			final HttpEntity req_entity = mRecyclerDataFactory.getRequestEntity(url, 0);
			if(req_entity==null){
				loader.loadUrl(url,(String) null, getHttpHeaderMaker(), usingParser,donuse_cache);
			}else{
				loader.loadUrl(url,req_entity, getHttpHeaderMaker(), usingParser,donuse_cache);
			}
		} else {
			// A normal page load cancels any running one, then asks the factory for the URL of
			// page mCurrentPageNo, passing the total row count from mFirstPage, or -1 when it is
			// unknown.
			if(mLoading){
				cancel();
			}
			mLoading = true;
			final String url = mRecyclerDataFactory.getNextPageUrl(mContentUrl, mCurrentPageNo, mFirstPage!=null ? mFirstPage.totalRows : -1);
			mLoadingUrl = url;
			
			final HttpEntity req_entity = mRecyclerDataFactory.getRequestEntity(url, mCurrentPageNo);
			
			// Treated as a first page when the URL is the content URL itself and there is either
			// no request entity or no page bound yet: no footer spinner, and MSG_LOAD_FIRST as
			// timeout. Any other case shows the footer indicator and arms MSG_LOAD_NEXT; for
			// example, a next-page URL that differs from the content URL takes the second path.
			if(mLoadingUrl.equals(mContentUrl) && (req_entity == null || mCurrentPageNo <= 0)){
				mHandler.removeMessages(MSG_LOAD_FIRST);
				mHandler.removeMessages(MSG_LOAD_NEXT);
				final Message msg=mHandler.obtainMessage(MSG_LOAD_FIRST);
				mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
			}else {
				showDynloadingIndicator();
				mHandler.removeMessages(MSG_LOAD_FIRST);
				mHandler.removeMessages(MSG_LOAD_NEXT);
				final Message msg=mHandler.obtainMessage(MSG_LOAD_NEXT);
				mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
			}
			
			AspLog.w(TAG, "startLoadContent url=" + mLoadingUrl + ",dontusecache=" + updateCachedItem);
			
			DataLoader loader=DataLoader.getDefault(this);
			
			if(req_entity==null){
				loader.loadUrl(mLoadingUrl,(String) null, getHttpHeaderMaker(), usingParser,donuse_cache);
			}else{
				loader.loadUrl(mLoadingUrl,req_entity, getHttpHeaderMaker(), usingParser,donuse_cache);
			}
		}
	}
	
	private void startLoadContentFromUrl(){
		startLoadContentFromUrl(false);
	}
	
	private void startLoadContentFromUrl(final boolean updateCachedItem) {
		startLoadContentFromUrl(null, updateCachedItem);
		
	}
	
	private void startLoadContentFromLoader() {
		startLoadContentFromLoaderWithCheck();
	}
	 
	/**
	 * Creates the loader on first use or cancels its running load, clears the list, runs
	 * onActivityCreate once, arms the first-page timeout and only then starts the loader, so a
	 * fast result also clears the timeout.
	 */
	private void startLoadContentFromLoaderWithCheck() {
		if(mRecyclerDataLoader == null) {
			mRecyclerDataLoader = createRecyclerDataLoader();
		} else {
			mRecyclerDataLoader.cancel();
		}
		if(mRecyclerAdapter != null) {
			mRecyclerAdapter.clearDataList();
		}
		
		if(!mFactoryOnCreatedCalled){
			mRecyclerDataLoader.onActivityCreate(null);
			mFactoryOnCreatedCalled = true;
		}

		mLoading = true;
		AspLog.w(TAG, "startLoadContentFromLoader stack="); 
		mHandler.removeMessages(MSG_LOAD_FIRST);
		final Message msg = mHandler.obtainMessage(MSG_LOAD_FIRST);
		mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
		
		mRecyclerDataLoader.startLoader();
		
	}
	
	/**
	 * The page-load teardown runs only while mLoading is set: it hides the footer indicator, drops
	 * both timeouts, cancels the parser and then the network request by URL, or the loader for the
	 * loader source. The replacement parser is always cancelled and dropped.
	 */
	private void cancel(){
		if(mLoading){
			hideDynloadingIndicator();
			mHandler.removeMessages(MSG_LOAD_NEXT);
			mHandler.removeMessages(MSG_LOAD_FIRST);
			if(mDataParser != null){
				mDataParser.cancel();
			}
			if(mDataFromType != DATA_FROM_LOADER){
				DataLoader loader=DataLoader.getDefault(this);
				loader.cancel(mLoadingUrl, (String) null);
			}else if(mRecyclerDataLoader != null) {
				mRecyclerDataLoader.cancel();
			}
			mLoading=false;
		}
		
		if(mReplaceDataParser != null) {
			mReplaceDataParser.cancel();
			mReplaceDataParser = null;
		}
	}
	
	private void showDynloadingIndicator(){
		if(mRecyclerAdapter!=null && mRecyclerView != null){
			// Reposted as MSG_SHOW_DYNLOADING off the main thread, after removing any pending hide
			// so the show is not undone by it.
			if(!isUIThread()){
				mHandler.removeMessages(MSG_HIDE_DYNLOADING);
				final Message msg=mHandler.obtainMessage(MSG_SHOW_DYNLOADING);
				msg.sendToTarget();
			}else{
				
				final RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
				// GridLayoutManager derives from LinearLayoutManager, so it is excluded
				// explicitly; only a plain linear list carries the indicator as a list item, and
				// other managers use the footer container.
				final boolean addtoadapter = (lm instanceof LinearLayoutManager) && !(lm instanceof GridLayoutManager);
				
				if(addtoadapter){
					// Without a factory or loader there is nothing to create the item from, and
					// nothing is shown.
					if(mDynLoadingItem == null) {
						if(mRecyclerDataFactory != null) {
							mDynLoadingItem = mRecyclerDataFactory.createDynLoadingItem();
						}else if(mRecyclerDataLoader != null) {
							mDynLoadingItem = mRecyclerDataLoader.createDynLoadingItem();
						}else {
							return;
						}
						
						mDynLoadingItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// In list mode a click removes the item before retrying, because a
								// retry that starts a load shows it again.
								hideDynloadingIndicator();
								tryLoadNextPageContent();
							}
						});
					}
					
					// Any DynLoadingItem already in the list is removed first, so the list holds
					// only one.
					DynLoadingItem dynloadItem = getDynLoadingItem();
					if(dynloadItem != null) {
						mRecyclerAdapter.removeItem(dynloadItem);
					}
					mRecyclerAdapter.addItem(mDynLoadingItem, -1);
					mRecyclerAdapter.notifyDataSetChanged();
				} else if(mFooterContainer != null) {
					if(mDynLoadingItem == null) {
						if(mRecyclerDataFactory != null) {
							mDynLoadingItem = mRecyclerDataFactory.createDynLoadingItem();
						}else if(mRecyclerDataLoader != null) {
							mDynLoadingItem = mRecyclerDataLoader.createDynLoadingItem();
						}else {
							return;
						}
						
						mDynLoadingItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								tryLoadNextPageContent();
							}
						});
					}
					
					
					// The footer holds only this one view; getView(0, footer) builds it and any
					// earlier child is removed.
					final View v = mDynLoadingItem.getView(0, mFooterContainer);
					mFooterContainer.removeAllViewsInLayout();
					mFooterContainer.addView(v);	
					mFooterContainer.setVisibility(View.VISIBLE);
				}
				// Puts the item in its loading state and records the time for the minimum display
				// time in hideDynloadingIndicator.
				showDynLoadingErrorView(true);
				mShowDynloadingStartTime=System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Switches the footer item between its loading state (true) and its other state (false), which
	 * timeouts and failed next-page loads use so the user can tap to retry. In list mode only that
	 * row is redrawn; the list is then scrolled to the bottom after the next layout so the item is
	 * in view.
	 */
	private void showDynLoadingErrorView(final boolean showloading){
		if(mDynLoadingItem != null) {
			final RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
			final boolean addtoadapter = (lm instanceof LinearLayoutManager) && !(lm instanceof GridLayoutManager);
			
			if(addtoadapter){
				mDynLoadingItem.setShowLoading(showloading);
				notifyDataChanged(mDynLoadingItem);
			} else if(mFooterContainer != null) {
				final View createdView = mDynLoadingItem.getCreatedView();
				mDynLoadingItem.setShowLoading(showloading);
				mDynLoadingItem.updateView(createdView, 0, mFooterContainer);
				
			}
			mRecyclerView.post(new Runnable(){

				@Override
				public void run() {
					scrollToBottom();
				}
				
			});
				
		}
	}
	
	private void hideDynloadingIndicator(){
		hideDynloadingIndicator(true);
	}
	
	/**
	 * Reposted as MSG_HIDE_DYNLOADING off the main thread with rightnow in arg1. With rightnow
	 * false and the indicator shown for less than 3000 ms, the hide is delayed by the rest: shown
	 * at t and hidden at t+1200 gives a repost after 1800 ms, which then removes it. A diff of 0
	 * or less hides at once.
	 */
	private void hideDynloadingIndicator(boolean rightnow){
		if(mRecyclerAdapter!=null){
			if(!isUIThread()){
				mHandler.removeMessages(MSG_SHOW_DYNLOADING);
				final Message msg=mHandler.obtainMessage(MSG_HIDE_DYNLOADING);
				msg.arg1 = rightnow ? 1 : 0;
				msg.sendToTarget();
			}else{
				long diff=System.currentTimeMillis() - this.mShowDynloadingStartTime;
				if(!rightnow && diff < MIN_DYNLOADING_TIME && diff>0){
					mHandler.removeMessages(MSG_SHOW_DYNLOADING);
					final Message msg=mHandler.obtainMessage(MSG_HIDE_DYNLOADING);
					diff = MIN_DYNLOADING_TIME - diff;
					mHandler.sendMessageDelayed(msg, diff);
					
					AspLog.w(TAG, "hideDynloadingIndicator will be executed again after " + diff + "ms");
				}else{
					
					final RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
					final boolean addtoadapter = (lm instanceof LinearLayoutManager) && !(lm instanceof GridLayoutManager);
					
					if(addtoadapter){
						DynLoadingItem dynLoadingItem = getDynLoadingItem();
						if(dynLoadingItem != null) {
							mRecyclerAdapter.removeItem(dynLoadingItem);
							mRecyclerAdapter.notifyDataSetChanged();
						}
					} else if(mFooterContainer != null) {
						mFooterContainer.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * True while the activity is neither paused nor finishing; timeout handling uses it to decide
	 * whether to show the toast and the retry state.
	 */
	protected boolean isVisible() {
		return !isInPause() && !this.isFinishing();
	}
	
	/* Hook for subclasses, called on the main thread after list data has been bound;
	   keep it quick and move slow work to a background thread. */
	protected void onDataBound(List<AbstractListItemData> datalist, boolean fromcache, boolean updatedata){
		
	}
	
	private void preloadItems(List<AbstractListItemData> datalist, boolean fromcache, boolean updatedata) {
	}
	
	/**
	 * In replace mode the cached first-page items are swapped for the fresh ones in place and the
	 * bottom hint is re-checked. Otherwise the first bind creates the adapter, and later binds
	 * either append a page or, on page 0, replace the list while keeping preload items. Both modes
	 * end by hiding the loading indicator and calling onDataBound.
	 */
	private void bindDataList(List<AbstractListItemData> datalist, boolean fromcache, boolean replaceCachedItems){
		AspLog.i(TAG, "bindDataList replaceCachedItems=" + replaceCachedItems);
		boolean clear = true;
		
		if(replaceCachedItems) {
			// Without a snapshot there is nothing to replace, and the fresh data is not bound at
			// all.
			if(mRecyclerAdapter != null && mCachedItems != null) {
				final SimpleListAdapter<AbstractListItemData> listadapter = mRecyclerAdapter.getSimpleListAdapter();
				
				// The registered MyRecyclerAdapterObserver notifies the RecyclerView of this change.
				listadapter.replaceWith(mCachedItems, datalist);
				
				mCachedItems = null;
				tryAddBottomHint();
			}
			hideLoadingIndicator();
			onDataBound(datalist, fromcache, true);
		}else {
			// The first adapter wraps the given list; the view type count comes from the factory
			// or loader and is applied only when positive.
			if(mRecyclerAdapter == null){
				int maxviewtypecount = -1;
				if(mRecyclerDataFactory != null) {
					maxviewtypecount = mRecyclerDataFactory.getSupportedViewTypeCount();
				}else if(mRecyclerDataLoader != null) {
					maxviewtypecount = mRecyclerDataLoader.getSupportedViewTypeCount();
				}
				final SimpleListAdapter<AbstractListItemData> listadapter=new SimpleListAdapter(datalist);
				if(maxviewtypecount > 0) {
					listadapter.setViewTypeCount(maxviewtypecount);
				}
				mRecyclerAdapter = new MyRecyclerAdapter(listadapter);
				setAdapter(mRecyclerAdapter);
			}else{
				// A background refresh always rebinds as page 0, so its data replaces the list
				// rather than being appended.
				if(isRefreshingBackground()){
					mCurrentPageNo = 0;
					((MyOnScrollListener)mOnScrollListener).mLastFirstPosition = 0;
				}
				// Page 0 replaces the list: the preload items currently in it are merged into the
				// new data at their current position before the list is swapped.
				clear = mCurrentPageNo == 0;
				List<AbstractListItemData> copylist = datalist;
				if(clear) {
					final List<PreloadListItemData> preItems = getPreloadListItemData();
					copylist = mergeListItem(copylist, preItems);
					mRecyclerAdapter.addDataList(copylist, clear);
				}else{
					mRecyclerAdapter.addDataList(copylist, clear);
				}
				
				mRecyclerAdapter.notifyDataSetChanged();
			}
			tryAddBottomHint();
			hideLoadingIndicator();
			hideDynloadingIndicator();
			// mCurrentPageNo is increased only after this bind, so this covers the first and
			// second pages. The delayed check loads the next page when the list does not yet fill
			// the screen and no scroll event would trigger it.
			if(mCurrentPageNo < 2){
				mHandler.removeMessages(MSG_CHECK_IFLOAD_NEXTPAGE);
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_IFLOAD_NEXTPAGE, 500);
			}
			onDataBound(datalist, fromcache, false);
		}
	}
	
	/**
	 * Looks in the adapter first and then in the given list; returns false whenever there is no
	 * adapter, whatever the list holds.
	 */
	private boolean containBottomHintItem(List<AbstractListItemData> list) {
		boolean contain=false;
		if(mRecyclerAdapter!=null){
			SimpleListAdapter<AbstractListItemData> listAdapter=mRecyclerAdapter.getSimpleListAdapter();
			if(listAdapter!=null){
				BaseAdapter adapter=listAdapter;
				final int N = adapter.getCount();
				for(int i = 0; i < N; i++) {
					Object obj = adapter.getItem(i);
					if(obj instanceof ListDownToBottomHintItem) {
						contain = true;
						break;
					}
				}
			}
			if(!contain && list != null) {
				for(AbstractListItemData item : list) {
					if(item instanceof ListDownToBottomHintItem) {
						contain = true;
						break;
					}
				}
			}
		}
		return contain;
	}
	
	/**
	 * Returns the first DynLoadingItem in the list, or null when there is none or no adapter.
	 */
	private DynLoadingItem getDynLoadingItem() {
		DynLoadingItem datalist = null;
		if(mRecyclerAdapter != null) {
			SimpleListAdapter<AbstractListItemData> listAdapter=mRecyclerAdapter.getSimpleListAdapter();
			if(listAdapter!=null){
				BaseAdapter adapter=listAdapter;
				final int N = adapter.getCount();
				for(int i = 0; i < N; i++) {
					Object obj = adapter.getItem(i);
					if(obj instanceof DynLoadingItem) {
						datalist = (DynLoadingItem)obj;
						break;
					}
				}
			}
		}
		return datalist;
	}
	
	/**
	 * Removes only the first hint item found.
	 */
	private void removeBottomHintItem() {
		if(mRecyclerAdapter != null) {
			final int N = mRecyclerAdapter.getItemCount();
			for(int i=0; i < N; i++) {
				Object obj = mRecyclerAdapter.getItem(i);
				if(obj instanceof ListDownToBottomHintItem) {
					removeListItem((ListDownToBottomHintItem)obj);
					break;
				}
			}
		}
	}
	
	/**
	 * Resets paging and drops the adapter, so the next bind builds a new one from scratch and
	 * counts pages from 0; image views in the RecyclerView are recycled before it is detached. Off
	 * the main thread it is reposted as MSG_EMPTY_LISTVIEW.
	 */
	public void emptyListView(){
		if(isUIThread()){
			
			mCurrentPageNo=0;
			mFirstPage = null;
			if(mCachedItems != null) {
				mCachedItems.clear();
			}
			if(mRecyclerAdapter!=null){
				mRecyclerAdapter.clearDataList();
				mRecyclerAdapter = null;
			}
			if(mRecyclerView!=null){
				Utils.recycleAllImageView(mRecyclerView);
				setAdapter(null);
			}
		}else{
			final Message msg=mHandler.obtainMessage(MSG_EMPTY_LISTVIEW,null);
			msg.sendToTarget();
		}
	}
	
	/**
	 * Binds a list supplied by the caller as a non-cached page; with clear the current items go
	 * first. Whether bindDataList appends or replaces still depends on mCurrentPageNo being 0. Off
	 * the main thread it is reposted with clear in arg1.
	 */
	public void addListView(List<AbstractListItemData> datalist, boolean clear) {
		if(isUIThread()) {
			if(clear && mRecyclerAdapter != null) {
				mRecyclerAdapter.clearDataList();
			}
			bindDataList(datalist, false,false);
		}else {
			final Message msg=mHandler.obtainMessage(MSG_ADD_LISTVIEW, datalist);
			msg.arg1 = clear ? 1 : 0;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Reposted as MSG_ADD_LISTITEM off the main thread. Without an adapter the item becomes the
	 * first page through bindDataList.
	 */
	public void addListItem(AbstractListItemData item, int position) {
		if(!isUIThread()){
			final Message msg=mHandler.obtainMessage(MSG_ADD_LISTITEM, item);
			msg.arg1 = position;
			msg.sendToTarget();
		}else {
			if(mRecyclerAdapter == null) {
				List<AbstractListItemData> list = new ArrayList<AbstractListItemData>();
				list.add(item);
				
				bindDataList(list, true, false);
				
			}else {
				// For a preload item the position is an insert position compared with the other
				// preload items: it goes before the first one whose insert position is larger,
				// else right after the last. Preload items at indices 0 and 1 with insert
				// positions 0 and 5 and a new position 3 give index 1, before the second one.
				if(item instanceof PreloadListItemData) {
					final List<PreloadListItemData> preitems = getPreloadListItemData();
					if(preitems != null && preitems.size() > 0) {
						int index = 0;
						for(int i = 0; i < preitems.size(); i++) {
							PreloadListItemData tmpitem = preitems.get(i);
							if(position < tmpitem.getInsertPosition()) {
								index = indexOfListItem(tmpitem);
								break;
							}
							
							index = indexOfListItem(tmpitem) + 1;
						}
						position = index;
					}else{
						position = 0;
					}
					if(position < 0) {
						position = 0;
					}
				}
				
				mRecyclerAdapter.addItem(item, position);
				mRecyclerAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void removeListItem(AbstractListItemData item){
		if(!isUIThread()){
			final Message msg=mHandler.obtainMessage(MSG_DEL_LISTITEM, item);
			msg.sendToTarget();
		}else {
			if(mRecyclerAdapter != null) {
				// Notifies only when the count changed, so removing an item that is not in the
				// list costs no redraw.
				int count = mRecyclerAdapter.getItemCount();
				mRecyclerAdapter.removeItem(item);
				if(count != mRecyclerAdapter.getItemCount()) {
					mRecyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Compares by identity, not equals; returns -1 when the item or the adapter is missing.
	 */
	public int indexOfListItem(final AbstractListItemData item) {
		if(mRecyclerAdapter != null) {
			final int count = mRecyclerAdapter.getItemCount();
			if(count != 0) {
				for(int i = 0; i < count; i++ ) {
					Object listitem= mRecyclerAdapter.getItem(i);
					if(listitem == item) {
						return i;
					}
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Always notifies on the main thread, posting there when called from elsewhere.
	 */
	public void notifyDataSetChanged(){
		final Runnable action=new Runnable(){
			@Override
			public void run() {
				if(mRecyclerAdapter!=null){
					mRecyclerAdapter.notifyDataSetChanged();
				}
			}
		};
		if(!isUIThread()){
			runOnUiThread(action);
		}else{
			action.run();
		}
	}

	/**
	 * Redraws one row in place by calling the item's updateView on the existing child view instead
	 * of rebinding it; rows outside the visible range are skipped. The child index is the position
	 * minus the first visible position, so with first visible 10, position 12 maps to child 2.
	 * Errors are logged and ignored.
	 */
	public void notifyDataChanged(final int itemPosition){
		if(!isUIThread()){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					notifyDataChanged(itemPosition);
					
				}
			});
		}else{
			if(mRecyclerAdapter != null && itemPosition >= 0){
				final int headerviewcount=0;
				final int firstvpos = getFirstVisiblePosition();
				final int lastvpos = getLastVisiblePosition();
				if(itemPosition < firstvpos || itemPosition > lastvpos){
					return;
				}
				final int N = mRecyclerAdapter.getItemCount();
				if(itemPosition < N) {
					final int index = itemPosition - firstvpos + headerviewcount;
					final int childcount = mRecyclerView.getChildCount();
					if(index < childcount && index >= 0) {
						try{
							final Object item = mRecyclerAdapter.getItem(itemPosition);
							if(item instanceof AbstractListItemData){
								final View childView = mRecyclerView.getChildAt(index);
								((AbstractListItemData) item).updateView(childView, itemPosition,mRecyclerView);
							}
						}catch(Exception e){
							AspLog.e(TAG, "notifyDataChanged error reason=" + e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Finds the item by identity; an item not in the list gives -1, which the position check then
	 * ignores.
	 */
	public void notifyDataChanged(final AbstractListItemData item){
		if(!isUIThread()){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					notifyDataChanged(item);
					
				}
			});
		}else{
			if(mRecyclerAdapter != null && item != null){
				final int N = mRecyclerAdapter.getItemCount();
				int pos=-1;
				for(int k=0;k<N;k++){
					if(mRecyclerAdapter.getItem(k)==item){
						pos=k;
						break;
					}
				}
				notifyDataChanged(pos);
			}
		}
	}

	/**
	 * True only when the item is in the list and its position lies between the first and last
	 * visible positions, bounds included.
	 */
	public boolean isInViewPort(final AbstractListItemData item) {
		if(mRecyclerAdapter != null && item != null){
			final int N = mRecyclerAdapter.getItemCount();
			int pos=-1;
			for(int k = 0; k < N; k++){
				if(mRecyclerAdapter.getItem(k)==item){
					pos=k;
					break;
				}
			}
			
			if(pos >= 0) {
				final int firstvpos = getFirstVisiblePosition();
				final int lastvpos = getLastVisiblePosition();
				if(pos >= firstvpos && pos <= lastvpos){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Identity check against every item in the adapter; false without an adapter or for a null
	 * item.
	 */
	public boolean containItem(final AbstractListItemData item) {
		if(mRecyclerAdapter != null && item != null){
			final int N = mRecyclerAdapter.getItemCount();
			for(int k = 0; k < N; k++){
				if(mRecyclerAdapter.getItem(k) == item) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns 1 before any page is bound.
	 */
	public int getPageCount() {
		return mCurrentPageNo + 1;
	}
	
	/**
	 * Clears the load, bind, indicator and list messages; MSG_CHECK_IFLOAD_NEXTPAGE, the
	 * single-item messages and the refresh requests stay queued.
	 */
	private void removeMessages() {
		mHandler.removeMessages(MSG_LOAD_FIRST);
		mHandler.removeMessages(MSG_LOAD_NEXT);
		mHandler.removeMessages(MSG_LISTDATA_READY);
		mHandler.removeMessages(MSG_SHOW_DYNLOADING);
		mHandler.removeMessages(MSG_HIDE_DYNLOADING);
		mHandler.removeMessages(MSG_EMPTY_LISTVIEW);
		mHandler.removeMessages(MSG_ADD_LISTVIEW);
	}
	
	/**
	 * Runs every UI-side step of a load on the main thread, in the order the messages were posted.
	 */
	private final class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// A load timed out: it is cancelled, a first page that never arrived shows a fixed
			// error text with code -103, a next page turns the footer item to its retry state, and
			// a first-page timeout also shows a fixed toast and ends a pending pull refresh as
			// failed. When the activity is not visible, only the footer indicator is hidden.
			case MSG_LOAD_FIRST:
			case MSG_LOAD_NEXT:
				cancel();
				AspLog.w(TAG, "loading timeout message=" + msg.what + ",pageno=" + mCurrentPageNo);
				
				hideLoadingIndicator();
				if(mCurrentPageNo == 0){
					showErrorMsg("当前网络状况不佳，请稍后重试", -103, false);
				}
				if(isVisible()) {
					if(msg.what == MSG_LOAD_NEXT){
						showDynLoadingErrorView(false);
					}else {
						hideDynloadingIndicator();
						
						ToastUtil.showCommonToast(RecyclerBrowserActivity.this, "抱歉！获取页面超时", 0);
						
						if(mRefreshListener != null && (isRefreshingBackground() || mCurrentPageNo == 0)) {
							mRefreshListener.onRefreshComplete(false);
							mRefreshBackground = false;
						}
					}
				}else {
					hideDynloadingIndicator();
				}
				break;
			// Missing boolean parameters count as false; the factory parameter is set only by
			// MyJsonDataParser, so memory and loader results arrive without paging info.
			case MSG_LISTDATA_READY:
				Map params=(Map)msg.obj;
				List<AbstractListItemData> listdata=(List<AbstractListItemData>)params.get(PARAM_LIST);
				Boolean fromCacheVal = (Boolean)params.get(PARAM_FROMCACHE);
				final boolean fromcache=fromCacheVal != null ? fromCacheVal : false;
				
				Boolean replaceCacheVal = (Boolean)params.get(PARAM_REPLACE_CACHEITEMS);
				final boolean replaceCachedItems = replaceCacheVal != null ? replaceCacheVal : false;
				AbstractRecyclerDataFactory factory=(AbstractRecyclerDataFactory)params.get(PARAM_FACTORY);
				String failreason=(String)params.get(PARAM_REASON);
				
				if(!replaceCachedItems) {
					if(listdata!=null){
						// Removes the timeout matching the page that was requested.
						mHandler.removeMessages(mCurrentPageNo > 0 ? MSG_LOAD_NEXT : MSG_LOAD_FIRST);
						PageInfo newPageInfo = null;
						if(factory != null) {
							newPageInfo = factory.getPageInfo();
						}
						// No adapter means the list was emptied, so this result counts as page 0.
						if(mRecyclerAdapter == null) {
							mCurrentPageNo = 0;
						}
						// A background refresh restarts paging when the server reports page 1 or
						// gives no paging info.
						if(isRefreshingBackground() && (newPageInfo == null || newPageInfo != null && newPageInfo.curPage == 1)) {
							mCurrentPageNo = 0;
						}
						// PageInfo.curPage is the server's page number and mCurrentPageNo the
						// count of bound pages, so a stale or repeated page is dropped: with two
						// pages bound, curPage 2 is discarded and curPage 3 is bound.
						if(newPageInfo != null && newPageInfo.curPage <= mCurrentPageNo) {
							AspLog.w(TAG, "Throw away wrong data.");
						}else {
							// Paging info is taken only from the first two pages bound.
							if(factory != null && mCurrentPageNo <= 1) {
								mFirstPage = newPageInfo;
							}
							
							bindDataList(listdata, fromcache, replaceCachedItems);
							
							mCurrentPageNo = mCurrentPageNo+1;
							
							if(factory != null) {
								boolean canReplaceCache = false;
								if(factory instanceof AbstractJsonRecyclerDataFactory) {
									canReplaceCache = ((AbstractJsonRecyclerDataFactory)factory).canReplaceCache();
								}
								
								// A first page read from cache, with a factory that allows
								// replacement and an HTTP loading URL, is kept as a snapshot and a
								// replacement load starts, so cached items show at once and fresh
								// ones swap in later.
								if(mCurrentPageNo <= 1 && fromcache && !replaceCachedItems && canReplaceCache && Utils.isHttpUrl(mLoadingUrl) ){
									mCachedItems = new CopyOnWriteArrayList<AbstractListItemData>(listdata);
									startLoadContentFromUrl(null, true);
								}
							}else{
								// Results without a factory (memory and loader sources) always
								// keep a snapshot of what was bound.
								mCachedItems = new CopyOnWriteArrayList<AbstractListItemData>(listdata);
							}
						}
					}else{
						// A null list is a failure: a missing code becomes -300; with no page
						// bound the error view shows the reason, otherwise the footer item
						// switches to its retry state.
						hideLoadingIndicator();
						Integer errorcode = (Integer)params.get(PARAM_ERRORCODE);
						int errcode;
						if(errorcode == null) {
							errcode = -300;
						}else {
							errcode = errorcode;
						}
						if(mCurrentPageNo==0){
							hideDynloadingIndicator();
							
							showErrorMsg(failreason,errcode, false);
						}else{
							showDynLoadingErrorView(false);
						}
					}
					// The page load is over whether it succeeded or failed, so a new one may
					// start.
					mDataParser = null;
					mLoading=false;
				}else if(listdata != null) {
					PageInfo newPageInfo = null;
					if(factory != null) {
						newPageInfo = factory.getPageInfo();
					}
					
					bindDataList(listdata, fromcache, replaceCachedItems);
					if(newPageInfo != null) {
						mFirstPage = newPageInfo;
					}
					
					mReplaceDataParser = null;
				}
				// Reports the end of a pull or background refresh; success means a non-empty list
				// arrived.
				if(mRefreshListener != null && (isRefreshingBackground() || mCurrentPageNo == 0)) {
					mRefreshListener.onRefreshComplete(listdata != null && listdata.size() > 0);
					mRefreshBackground = false;
				}
				break;
			case MSG_SHOW_DYNLOADING:
				showDynloadingIndicator();
				break;
			case MSG_HIDE_DYNLOADING:
				hideDynloadingIndicator(msg.arg1 == 1);
				break;
			case MSG_EMPTY_LISTVIEW:
				emptyListView();
				break;
			case MSG_ADD_LISTVIEW:
				addListView((List)msg.obj, msg.arg1 == 1);
				
				break;
			case MSG_DO_REFRESH:
				doRefresh();
				
				break;
			case MSG_DO_REFRESH_BACKGROUND:
				doRefreshBackground();
				
				break;
			case MSG_CHECK_IFLOAD_NEXTPAGE:{
				
				tryLoadNextPageContent();
				
				break;
			}
			case MSG_PRE_LOAD_LISTITEM:
				preLoadListItem((AbstractListItemData)msg.obj, msg.arg1);
				
				break;
			case MSG_ADD_LISTITEM:
				addListItem((AbstractListItemData)msg.obj, msg.arg1);
				
				break;
			case MSG_DEL_LISTITEM:
				removeListItem((AbstractListItemData)msg.obj);
				
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	/**
	 * Forwards pull-to-refresh gestures and events to the factory, or to the loader when there is
	 * no factory; with neither, they are ignored.
	 */
	private final class MyRefreshListener implements PullRefreshLayout.RefreshListener {

		@Override
		public void dragDown(int diffY) {
			AbstractRecyclerDataFactory factory = null;
			if(mRecyclerDataFactory != null) {
				factory = mRecyclerDataFactory;
			}else if(mRecyclerDataLoader != null) {
				factory = mRecyclerDataLoader;
			}
			
			if(factory != null) {
				factory.dragDown(diffY);
			}
		}

		@Override
		public void dragUp(int diffY) {
			AbstractRecyclerDataFactory factory = null;
			if(mRecyclerDataFactory != null) {
				factory = mRecyclerDataFactory;
			}else if(mRecyclerDataLoader != null) {
				factory = mRecyclerDataLoader;
			}
			
			if(factory != null) {
				factory.dragUp(diffY);
			}
		}

		@Override
		public void onRefresh(PullRefreshLayout view) {
			AbstractRecyclerDataFactory factory = null;
			if(mRecyclerDataFactory != null) {
				factory = mRecyclerDataFactory;
			}else if(mRecyclerDataLoader != null) {
				factory = mRecyclerDataLoader;
			}
			
			if(factory != null) {
				factory.onRefresh(view);
			}
		}

		@Override
		public void onRefreshComplete(boolean refresh_success) {
			AbstractRecyclerDataFactory factory = null;
			if(mRecyclerDataFactory != null) {
				factory = mRecyclerDataFactory;
			}else if(mRecyclerDataLoader != null) {
				factory = mRecyclerDataLoader;
			}
			
			if(factory != null) {
				factory.onRefreshComplete(refresh_success);
			}
		}
		
	}
	
	/**
	 * Forwards scroll events to the factory or loader and to FlingObserver, and tries to load the
	 * next page when scrolling stops or a drag begins.
	 */
	private final class MyOnScrollListener extends RecyclerView.OnScrollListener{
		/**
		 * Time of the last load this listener started; loads closer together than 2000 ms are not
		 * tried.
		 */
		long mLastLoadTime=0;
		/**
		 * First visible position at the last load; only forward movement past it, or a list that
		 * fits entirely on screen, triggers another try. Refreshes reset it to 0.
		 */
		int  mLastFirstPosition = 0;
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView,int newState) {
			super.onScrollStateChanged(recyclerView,newState); 
			
			if(mRecyclerDataFactory != null) {
				mRecyclerDataFactory.onScrollStateChanged(recyclerView, newState);
			}else if(mRecyclerDataLoader != null) {
				mRecyclerDataLoader.onScrollStateChanged(recyclerView, newState);
			}
			
			FlingObserver.getInstance().onScrollStateChanged(recyclerView, newState);
			
			boolean istouchscrolling=(RecyclerView.SCROLL_STATE_IDLE==newState 
							|| RecyclerView.SCROLL_STATE_DRAGGING == newState);
			
			// Flings and settling are ignored; only the idle and dragging states can trigger a
			// load.
			if(istouchscrolling && (System.currentTimeMillis()-mLastLoadTime)>=2000){
				final int firstVPos=getFirstVisiblePosition();
				final int lastVPos=getLastVisiblePosition();
				final int itemCount = mRecyclerAdapter != null ? mRecyclerAdapter.getItemCount() : 0;
				boolean isbottom;
				// A list that fits on screen also counts: 5 items with first 0 and last 4 gives
				// isbottom true, and a started load then pushes the next try 4000 ms away instead
				// of 2000, so a short list is not requested over and over.
				if(firstVPos>mLastFirstPosition || (firstVPos==0 && lastVPos >= itemCount-1)){
					isbottom  = firstVPos==0 && lastVPos >= itemCount-1;
				}else{
					return;
				}
				
				boolean loaded=tryLoadNextPageContent();
				
				if(loaded){
					mLastLoadTime=System.currentTimeMillis();
					if(isbottom){
						mLastLoadTime += 2000;
					}
					mLastFirstPosition = firstVPos;
				}
				
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			
			if(mRecyclerDataFactory != null) {
				mRecyclerDataFactory.onScrolled(recyclerView, dx, dy);
			}else if(mRecyclerDataLoader != null) {
				mRecyclerDataLoader.onScrolled(recyclerView, dx, dy);
			}
		}  
	}
	
	/**
	 * Smallest value in the array; an empty array gives Integer.MAX_VALUE.
	 */
	private int getMinPositions(int[] positions) {
        int size = positions.length;
        int minPosition = Integer.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            minPosition = Math.min(minPosition, positions[i]);
        }
        return minPosition;
    }

    /**
     * Largest value in the array; an empty array gives Integer.MIN_VALUE.
     */
    private int getMaxPosition(int[] positions) {
        int size = positions.length;
        int maxPosition = Integer.MIN_VALUE;
        for (int i = 0; i < size; i++) {
            maxPosition = Math.max(maxPosition, positions[i]);
        }
        return maxPosition;
    }

	/**
	 * Linear and grid managers report directly; a staggered grid takes the smallest first position
	 * over all spans; any other manager gives 0. An empty linear list yields
	 * RecyclerView.NO_POSITION (-1).
	 */
	private int getFirstVisiblePosition() {
		final RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
		int position = 0;
		if(lm instanceof LinearLayoutManager){
			position = ((LinearLayoutManager)lm).findFirstVisibleItemPosition();
		}else if(lm instanceof StaggeredGridLayoutManager){
			StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)lm;
			int[] lastPositions = layoutManager
					.findFirstVisibleItemPositions(new int[layoutManager.getSpanCount()]);
			position = getMinPositions(lastPositions);
		}

		return position;
	}
	
	/**
	 * A staggered grid takes the largest last position over all spans; a manager that is neither
	 * linear nor staggered is treated as showing every item, so the result is item count minus
	 * one.
	 */
	private int getLastVisiblePosition() {
		final RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
		int position = 0;
		if(lm instanceof LinearLayoutManager) {
			position = ((LinearLayoutManager)lm).findLastVisibleItemPosition();
		}else if(lm instanceof StaggeredGridLayoutManager){
			StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)lm;
			int[] lastPositions = layoutManager
					.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]);
			position = getMaxPosition(lastPositions);
		}else{
			final int N = lm.getItemCount();
			position = N - 1;
		}
		
		return position;
	}
	
	/**
	 * Starts the next URL page when no load runs, paging info exists, another page remains and a
	 * content URL is set, and when at most ROWPERPAGE items lie below the last visible one.
	 * Returns whether a load was started.
	 */
	private boolean tryLoadNextPageContent(){
		boolean loaded=true;
		final int lastvpos=getLastVisiblePosition();
		
		final int N = mRecyclerAdapter != null ? mRecyclerAdapter.getItemCount() : 0;
		int TOTALPAGE = 1;
		int ROWPERPAGE = 8;
		
		if( mFirstPage != null && mFirstPage.totalRows > 0 && mFirstPage.totalPage > 0) {
			// Rows per page come from the paging info and are never below 8: 100 rows over 5 pages
			// gives 20, 30 rows over 5 pages is raised to 8. TOTALPAGE is only logged.
			ROWPERPAGE = mFirstPage.totalRows / mFirstPage.totalPage;
			TOTALPAGE = mFirstPage.totalPage;
		}
		
		if(ROWPERPAGE < 8) {
			ROWPERPAGE = 8;
		}
		
		final RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
		final boolean addtoadapter = lm instanceof LinearLayoutManager && !(lm instanceof GridLayoutManager);
		
		if(!addtoadapter) {
			// Without a plain linear list there is no slack: the next page loads only once the
			// last item is visible.
			ROWPERPAGE = 0;
		}

		// Items below the last visible one: 40 items with last visible 22 leave 17, which is
		// within a threshold of 20 and starts a load.
		final int leftCount = N - lastvpos - 1;
		
		// With two pages bound and totalPage 3, 3 <= 3 allows page three; without paging info
		// nothing is ever loaded here.
		boolean canloadnext  = !mLoading && mFirstPage != null && mCurrentPageNo + 1 <= mFirstPage.totalPage && !TextUtils.isEmpty(mContentUrl);
		boolean loadnext =  canloadnext && (leftCount <= ROWPERPAGE); 
		
		if(AspLog.isPrintLog && canloadnext) {
			AspLog.i(TAG, "tryLoadNextPageContent loadnext=" + loadnext + ",leftCount=" + leftCount + ",rowperpage=" + ROWPERPAGE 
					+ ",TOTALPAGE=" + TOTALPAGE + ",ItemCount=" + N);
		}
		
		if(loadnext) {
			mHandler.removeMessages(MSG_CHECK_IFLOAD_NEXTPAGE);
			startLoadContentFromUrl();
		}else{
			loaded=false;
		}
		return loaded;
	}
	
	private void preLoadListItem(final AbstractListItemData item, int position) {
		if(item != null) {
			AspLog.i(TAG, "preLoadListItem item=" + item.getClass().getSimpleName() + ",position=" + position);
		}
	}
	
	public void scrollToPosition(int pos, boolean smooth){
		if(smooth){
			mRecyclerView.smoothScrollToPosition(pos);
		}else{
			mRecyclerView.scrollToPosition(pos);
		}
	}
	

	public void scrollToTop(){
		mRecyclerView.scrollToPosition(0);
	}
	
	/**
	 * Uses the adapter's item count and does nothing on an empty list.
	 */
	public void scrollToBottom() {
		final int N = mRecyclerAdapter.getItemCount();
		if(N > 0) {
			mRecyclerView.scrollToPosition(N - 1);
		}
	}

	/**
	 * The loader is returned as an AbstractRecyclerDataFactory when no factory exists; null when
	 * neither does.
	 */
	public AbstractRecyclerDataFactory getListDataFactory() {
		return mRecyclerDataFactory != null ? mRecyclerDataFactory : mRecyclerDataLoader;
	}
	
	public void setHttpHeaderMakder(final IHttpHeaderMaker header_maker) {
		mHeaderMaker = header_maker;
	}
	
	/**
	 * Looks for a header maker in order: one set explicitly, then a class named in the intent,
	 * then the meta-data key "http.header.maker.class". A class is built through its (Context)
	 * constructor and kept only if it implements IHttpHeaderMaker; otherwise null is returned and
	 * the lookup runs again on the next call.
	 */
	public IHttpHeaderMaker getHttpHeaderMaker() {
		if(mHeaderMaker != null) {
			return mHeaderMaker;
		}
		
		final Intent intent = getIntent();
		String headermaker_class = IntentUtil.getHttpHeaderMaker(intent);
		
		if(TextUtils.isEmpty(headermaker_class)) {
			final Bundle meta = Utils.getMetaData(this);
			headermaker_class = meta != null ? meta.getString("http.header.maker.class") : null;
		}
		
		if(!TextUtils.isEmpty(headermaker_class)) {
			Object obj = ReflectHelper.newInstance(headermaker_class, new Class[]{Context.class}, new Object[]{this});
			if(obj instanceof IHttpHeaderMaker) {
				mHeaderMaker = (IHttpHeaderMaker)obj;
			}
		}
		return mHeaderMaker;
	}
	
	/**
	 * Fill types take effect the next time the loading indicator or error view is shown.
	 */
	public void setIndicatorLoadingViewFillType(int fillType){
		mLoadingIndViewFillType = fillType;
	}
	
	public int getIndicatorLoadingViewFillType(){
		return mLoadingIndViewFillType;
	}
	
	public void setErrorViewFillType(int fillType){
		mErrorViewFillType = fillType;
	}
	
	public int getErrorViewFillType(){
		return mErrorViewFillType;
	}
	
	/**
	 * Detaches the view from its parent, if it has one that is a ViewGroup; a null view is
	 * ignored.
	 */
	void removeFromParent(View view){
		if(view != null){
			ViewParent vp = view.getParent();
			if(vp != null && vp instanceof ViewGroup) {
				((ViewGroup)vp).removeView(view);
			}
		}
	}
	
	/**
	 * The intent may name another content view id; it is used when that view exists and is a
	 * ViewGroup, otherwise the base class decides.
	 */
	@Override
	protected View getContentView(){
		final int override_content_id = IntentUtil.getContentViewId(this.getIntent());
		View view;
		if(override_content_id > 0) {
			view = this.findViewById(override_content_id);
			if(view != null && view instanceof ViewGroup) {
				return view;
			}
		}
		
		view = super.getContentView();
		return view;
	}
	
	/**
	 * With preload items in the list no full-screen indicator is shown, so they stay visible; a
	 * background refresh shows nothing. For the content fill types the view is built here on the
	 * main thread; all other cases go to the base class.
	 */
	@Override
	public void showLoadingIndicator(){
		AspLog.i(TAG, "showLoadingIndicator url=" + mContentUrl);
		final List<PreloadListItemData> preItems = getPreloadListItemData();
		if(preItems != null && preItems.size() > 0) {
			if(mRefreshListItemData != null) {
				indexOfListItem(mRefreshListItemData);
			}
		}else if(!isRefreshingBackground()) {
			if((mLoadingIndViewFillType == FILL_TYPE_CONTENT 
					|| mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT) && isUIThread()) {
				ensureLoadingIndicatorView();
				mLoadingIndicatorView = getLoadingIndicatorView();
				removeFromParent(mLoadingIndicatorView);
				// Each child's visibility is saved in its R.id.visibility tag before it is hidden,
				// so hideLoadingIndicator can restore exactly what was there.
				if(mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT) {
					ViewGroup parent = (ViewGroup)this.getContentView();
					final int N = parent.getChildCount();
					for(int i=0;i<N;i++){
						final View childView = parent.getChildAt(i);
						childView.setTag(R.id.visibility, childView.getVisibility());
						childView.setVisibility(View.GONE);
					}
					
					parent.addView(mLoadingIndicatorView, Utils.getChildLayoutParams((ViewGroup)parent));
					
				} else {
					// The indicator takes the RecyclerView's index and layout params in the same
					// parent, and the RecyclerView is hidden behind it.
					ViewGroup parent = (ViewGroup)mRecyclerView.getParent();
					ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
					int posAt = parent.indexOfChild(mRecyclerView);
					mRecyclerView.setVisibility(View.GONE);
					parent.addView(mLoadingIndicatorView, posAt, lp);
				}
					
			}else{
				super.showLoadingIndicator();
			}
		}
	}
	
	/**
	 * Undoes showLoadingIndicator: custom content gets each child's saved visibility back, content
	 * mode removes the view and shows the RecyclerView again. Off the main thread the content-mode
	 * views are left alone.
	 */
	@Override
	public void hideLoadingIndicator(){
		AspLog.i(TAG, "hideLoadingIndicator url=" + mContentUrl);
		if(mRefreshListItemData != null) {
			this.removeListItem(mRefreshListItemData);
			mRefreshListItemData = null;
		}else{
			super.hideLoadingIndicator();
			if(mLoadingIndicatorView != null
					&& (mLoadingIndViewFillType == FILL_TYPE_CONTENT || mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT)
					&& isUIThread()){
				if(mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT){
					ViewGroup parent = (ViewGroup)this.getContentView();
					removeFromParent(mLoadingIndicatorView);
					final int N = parent.getChildCount();
					for(int i=0;i<N;i++){
						final View childView = parent.getChildAt(i);
						Object visibility = childView.getTag(R.id.visibility);
						if(visibility != null && visibility instanceof Integer) {
							childView.setVisibility((Integer)visibility);
						}
					}
				}else{
					removeFromParent(mLoadingIndicatorView);
					mLoadingIndicatorView = null;
					mRecyclerView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * For the content fill types, shown means the view exists and is attached to a parent.
	 */
	@Override
	public boolean loadingIndicatorIsShown(){
		boolean shown = true;
		if(mLoadingIndViewFillType == FILL_TYPE_CONTENT || mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT){
			shown = mLoadingIndicatorView != null && mLoadingIndicatorView.getParent() != null;
		}else{
			shown=super.loadingIndicatorIsShown();
		}
		return shown;
	}
	
	/**
	 * With preload items the error is added to the list as an item, once, unless the earlier error
	 * item is still there; otherwise it follows the same layout rules as the loading indicator,
	 * with lp replacing the RecyclerView's params in content mode.
	 */
	@Override
	public void showErrorMsg(AbstractListItemData absView, ViewGroup.LayoutParams lp){
		final List<PreloadListItemData> preItems = getPreloadListItemData();
		if(preItems != null && preItems.size() > 0) {
			final boolean canshow = mErrorListItemData == null || indexOfListItem(mErrorListItemData) < 0;
			if(canshow) {
				mErrorListItemData = absView;
				addListItem(mErrorListItemData, -1);
			}
		}else if(!isRefreshingBackground()) {
			if((mErrorViewFillType == FILL_TYPE_CONTENT 
					|| mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT) && isUIThread()) {
				if(mErrorMsgView != null) {
					removeFromParent(mErrorMsgView);
				}
				// The error item's own view replaces any error view shown before.
				mErrorMsgView = absView.getView(0, null);
					
				if(mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT) {
					ViewGroup parent = (ViewGroup)this.getContentView();
					final int N = parent.getChildCount();
					for(int i=0;i<N;i++){
						final View childView = parent.getChildAt(i);
						childView.setTag(R.id.visibility, childView.getVisibility());
						childView.setVisibility(View.GONE);
					}
					parent.addView(mErrorMsgView, Utils.getChildLayoutParams((ViewGroup)parent));
					
				}else {
					ViewGroup parent = (ViewGroup)mRecyclerView.getParent();
					final ViewGroup.LayoutParams params = lp != null ? lp :  mRecyclerView.getLayoutParams();
					int posAt = parent.indexOfChild(mRecyclerView);
					mRecyclerView.setVisibility(View.GONE);
					parent.addView(mErrorMsgView, posAt, params);
				}
			}else{
				super.showErrorMsg(absView, lp);
			}
		}
	}
	
	/**
	 * With preload items no text error is shown at all; otherwise the view comes from
	 * DefaultErrorViewBuild with the message, code and go-back flag, and is placed like the
	 * loading indicator.
	 */
	@Override
	public void showErrorMsg(String errmsg, int code, boolean btn_goback){
		final List<PreloadListItemData> preItems = getPreloadListItemData();
		if(preItems != null && preItems.size() > 0) {
			final boolean hasShow = mErrorListItemData != null;
			if(hasShow) {
				indexOfListItem(mErrorListItemData);
			}
		}else if(!isRefreshingBackground()) {
			if((mErrorViewFillType == FILL_TYPE_CONTENT 
					|| mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT) && isUIThread()) {
				if(mErrorMsgView != null) {
					removeFromParent(mErrorMsgView);
				}
				mErrorMsgView = DefaultErrorViewBuild.buildErrorView(this, errmsg, code, btn_goback);		
				
				if(mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT) {
					ViewGroup parent = (ViewGroup)this.getContentView();
					final int N = parent.getChildCount();
					for(int i=0;i<N;i++){
						final View childView = parent.getChildAt(i);
						childView.setTag(R.id.visibility, childView.getVisibility());
						childView.setVisibility(View.GONE);
					}
					
					parent.addView(mErrorMsgView, Utils.getChildLayoutParams((ViewGroup)parent));
					
				}else {
					ViewGroup parent = (ViewGroup)mRecyclerView.getParent();
					ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
					int posAt = parent.indexOfChild(mRecyclerView);
					mRecyclerView.setVisibility(View.GONE);
					parent.addView(mErrorMsgView, posAt, lp);
				}
			}else{
				super.showErrorMsg(errmsg,code,btn_goback);
			}
		}
	}
	
	/**
	 * A list-item error is removed first; only when there is none is the error view of the base
	 * class or of the content fill types hidden, with the same restore steps as
	 * hideLoadingIndicator.
	 */
	@Override
	public void hideErrorMsg(){
		if(mErrorListItemData != null) {
			this.removeListItem(mErrorListItemData);
			mErrorListItemData = null;
		}else{
			super.hideErrorMsg();
			if(mErrorMsgView != null 
					&& (mErrorViewFillType == FILL_TYPE_CONTENT
							|| mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT)
					&& isUIThread()) {
				if(mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT){
					ViewGroup parent = (ViewGroup)this.getContentView();
					removeFromParent(mErrorMsgView);
					final int N = parent.getChildCount();
					for(int i=0;i<N;i++){
						final View childView = parent.getChildAt(i);
						Object visibility = childView.getTag(R.id.visibility);
						if(visibility != null && visibility instanceof Integer) {
							childView.setVisibility((Integer)visibility);
						}
					}
				}else{
					removeFromParent(mErrorMsgView);
					mErrorMsgView = null;
					mRecyclerView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Returns the preload items in list order, an empty list when there are none, and null when
	 * there is no adapter.
	 */
	private List<PreloadListItemData> getPreloadListItemData() {
		List<PreloadListItemData> preItems = null;
		if(mRecyclerAdapter != null) {
			preItems = new ArrayList<PreloadListItemData>();
			final int N = mRecyclerAdapter.getItemCount();
			for(int k = 0;k<N; k++){
				final Object listitem= mRecyclerAdapter.getItem(k);
				if(listitem instanceof PreloadListItemData) {
					preItems.add((PreloadListItemData) listitem);
				}
			}
		}
		return preItems;
	}
	
	/**
	 * Copies the items and inserts all preload items as one block at the list index where the
	 * first of them currently sits, clamped to the new list: 3 items with the first preload item
	 * at index 5 put the block at 3. Without preload items the same list object is returned
	 * unchanged.
	 */
	private List<AbstractListItemData> mergeListItem(List<AbstractListItemData> items, List<PreloadListItemData> preloadItems) {
		List<AbstractListItemData> nitems = items; 
		if(preloadItems != null && preloadItems.size() != 0) {
			if(nitems != null) {
				nitems = new ArrayList<AbstractListItemData>(items);
			} else {
				nitems = new ArrayList<AbstractListItemData>();
			}
			int pos = indexOfListItem(preloadItems.get(0));
			if(pos < 0) {
				pos = 0;
			}else if(pos > nitems.size()) {
				pos = nitems.size();
			}
			nitems.addAll(pos, preloadItems);
		}
		
		return nitems;
	}
	
	/**
	 * Once the list has more than two items and the last page is bound (or there is no paging
	 * info), a bottom hint is made the last item, after removing one left elsewhere. During a bind
	 * mCurrentPageNo is not yet increased, so binding page 3 of 3 gives 3 <= 3 and adds the hint.
	 */
	private void tryAddBottomHint() {
		if(mRecyclerAdapter != null) {
			final int N = mRecyclerAdapter.getItemCount();
			if(N > 2) {
				if(mFirstPage == null || (mFirstPage != null && mFirstPage.totalPage <= mCurrentPageNo + 1)) {
					final Object obj = mRecyclerAdapter.getItem(N - 1);
					if(!(obj instanceof ListDownToBottomHintItem)) {
						if(containBottomHintItem(null)) {
							removeBottomHintItem();
						}
						ListDownToBottomHintItem hintItem = null;
						if(mRecyclerDataFactory != null) {
							hintItem = mRecyclerDataFactory.createBottomHint();
						}else if(mRecyclerDataLoader != null) {
							hintItem = mRecyclerDataLoader.createBottomHint();
						}
						if(hintItem != null) {
							addListItem(hintItem, N);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reloads with the rule's layout, factory class and URL by writing them into the intent,
	 * running doRefresh, which reads them back through updateInitData, and then restoring the
	 * intent, so a later refresh returns to the original content. Off the main thread it is posted
	 * there and true is returned at once; a null rule returns false.
	 */
	private boolean jumpTo(final JumpRule jumpRule) {
		boolean canJump = true;
		if(jumpRule == null) {
			canJump = false;
		}else if(!isUIThread()){
			this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					jumpTo(jumpRule);
				}
			});
		}else{
			removeMessages();
			
			final JumpRule origJumpRule = new JumpRule();
			origJumpRule.mLayoutId = mLayoutId;
			origJumpRule.mFactoryClassName = mContentFactoryClassName;
			origJumpRule.mRequestUrl = mContentUrl;
			Intent intent = this.getIntent();
			IntentUtil.setLayoutID(intent, jumpRule.mLayoutId);
			IntentUtil.setContentFactoryClass(intent, jumpRule.mFactoryClassName);
			IntentUtil.setContentUrl(intent,jumpRule.mRequestUrl);
			
			doRefresh();
			
			IntentUtil.setLayoutID(intent, origJumpRule.mLayoutId);
			IntentUtil.setContentFactoryClass(intent, origJumpRule.mFactoryClassName);
			IntentUtil.setContentUrl(intent,origJumpRule.mRequestUrl);
		}
		
		
		return canJump;
	}
	
	/**
	 * Keeps the parent from onCreateViewHolder so onBindViewHolder can pass it to updateView.
	 */
	static class MyViewHolder extends RecyclerView.ViewHolder{
		private ViewGroup mParent;
		public MyViewHolder(ViewGroup parent, View itemView) {
			super(itemView);
			this.mParent = parent;
		}
	}
	
	/**
	 * Adapts the BaseAdapter-style SimpleListAdapter to RecyclerView; the observer registered in
	 * the constructor turns its change notifications into notifyDataSetChanged on this adapter.
	 */
	static class MyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		SimpleListAdapter<AbstractListItemData> mSimpleListAdapter;
		Map<Class<?>,Integer> mItemClassViewTypeMap;
		Map<Integer,Object> mItemTypeCreatorMap;
		/**
		 * View types are numbered from 1 in the order item classes first appear; both maps only
		 * grow for the life of the adapter.
		 */
		int mViewTypeIndex = 0;
		MyRecyclerAdapter(SimpleListAdapter<AbstractListItemData> listadapter){
			this.mSimpleListAdapter = listadapter;
			this.mSimpleListAdapter.registerDataSetObserver(new MyRecyclerAdapterObserver(this));
			this.mItemClassViewTypeMap = new HashMap<Class<?>, Integer>();
			this.mItemTypeCreatorMap = new HashMap<Integer, Object>();
		}
		
		SimpleListAdapter<AbstractListItemData> getSimpleListAdapter(){
			return mSimpleListAdapter;
		}
		
		private void clearDataList() {
			mSimpleListAdapter.clearDataList();
		}
		
		private void addDataList(List<AbstractListItemData> datalist, boolean clear) {
			mSimpleListAdapter.addDataList(datalist, clear);
		}
		
		private void addItem(AbstractListItemData item, int position) {
			mSimpleListAdapter.addItem(item, position);
		}
		
		private void removeItem(AbstractListItemData item) {
			mSimpleListAdapter.removeItem(item);
		}
		
		private Object getItem(int position) {
			return mSimpleListAdapter.getItem(position);
		}

		@Override
		public int getItemCount() {
			return mSimpleListAdapter.getCount();
		}
		
		@Override
		public long getItemId(int position) {
			return mSimpleListAdapter.getItemId(position);
		}
		
		// one view type per item class; the first item of a class serves as its view creator
		@Override
		public int getItemViewType(int position){
			Object item = mSimpleListAdapter.getItem(position);
			Class<?> clz = item.getClass();
			Integer viewtype = mItemClassViewTypeMap.get(clz);
			if(viewtype != null) {
				return viewtype;
			}
			mViewTypeIndex++;
			viewtype = mViewTypeIndex;
			mItemClassViewTypeMap.put(clz, viewtype);
			mItemTypeCreatorMap.put(viewtype, item);
			return viewtype;
		}

		/**
		 * Binds by letting the item fill the recycled view; the cast holds because
		 * onCreateViewHolder only ever creates MyViewHolder.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			final Object obj = mSimpleListAdapter.getItem(position);
			if(obj instanceof AbstractListItemData){
				((AbstractListItemData)obj).updateView(vh.itemView, position, ((MyViewHolder)vh).mParent);
			}
		}

		/**
		 * The creator item registered in getItemViewType builds the view with getView(0, parent);
		 * an unknown view type gets a DummyView so the list does not fail.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
	        View view;
	        final Object obj = mItemTypeCreatorMap.get(viewtype);
	        if(obj instanceof AbstractListItemData) {
	        	view = ((AbstractListItemData)mItemTypeCreatorMap.get(viewtype)).getView(0, parent);
	        }else if(obj instanceof View){
	        	view = (View)obj;
	        }else{
	        	view = new DummyView(parent.getContext());
	        }
	        MyViewHolder 	vh = new MyViewHolder(parent, view);
	        return vh;
	    }
	}
	
	/**
	 * Both change and invalidation map to a full notifyDataSetChanged, since SimpleListAdapter
	 * reports no positions.
	 */
	static class MyRecyclerAdapterObserver extends DataSetObserver {
		MyRecyclerAdapter mRecyclerAdapter;
		MyRecyclerAdapterObserver(MyRecyclerAdapter adapter){
			this.mRecyclerAdapter = adapter;
		}

		@Override
		public void onChanged() {
			super.onChanged();
			mRecyclerAdapter.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			mRecyclerAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * The factory, or the loader for the loader source, sees each touch first; the base class
	 * handles only events they did not consume.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		switch(mDataFromType) {
		case DATA_FROM_URL:
		case DATA_FROM_MEMORY:
		case DATA_FROM_LISTCREATOR:
			if(mRecyclerDataFactory != null) {
				ret = mRecyclerDataFactory.dispatchTouchEvent(ev);
			}
			break;
		case DATA_FROM_LOADER:
			if(mRecyclerDataLoader != null) {
				ret = mRecyclerDataLoader.dispatchTouchEvent(ev);
			}
			break;
		}
		return ret ? ret : super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Parses one JSON page for one factory; mFailCount limits retries, and mReplaceCachedItems
	 * marks a load whose result replaces the cached first page instead of adding a page.
	 */
	final class MyJsonDataParser extends JsonBaseParser {
		private AbstractJsonRecyclerDataFactory mFactory;
		private int mFailCount=0;
		private boolean mReplaceCachedItems = false;
		
		public MyJsonDataParser(final AbstractJsonRecyclerDataFactory factory, boolean replaceCachedItems) {
			super(RecyclerBrowserActivity.this);
			mFactory=factory;
			this.mReplaceCachedItems = replaceCachedItems;
		}
		
		/**
		 * The factory sees the raw response, and whether the request was a POST, before the base
		 * parser reads the body.
		 */
		@Override
		public void doParse(String url,HttpResponse httpresp,InputStream is,String postData){
			boolean ispost=false;
			HttpRequestBase req=getHttpRequest();
			if(req!=null && "POST".equals(req.getMethod())){
				ispost=true;
			}
			mFactory.onHttpResponse(httpresp, ispost);
			super.doParse(url, httpresp, is, postData);
		}

		/**
		 * Reads the items under a lock on the factory, then sorts the outcome: items, no data, an
		 * error reported by the factory, or an exception. Some outcomes act on the screen directly
		 * and return false; the rest are retried or posted to the handler as MSG_LISTDATA_READY
		 * with the factory, code and reason.
		 */
		@Override
		protected boolean parseJsonData(JsonObjectReader jsonReader, String reason, boolean fromcache) throws UniformErrorException {
			List<AbstractListItemData> datalist = null;
			int errcode = getErrorCode();
			boolean avail = false;
			boolean success = false;
			if(jsonReader != null) {
				try{
					synchronized(mFactory){
						datalist= mFactory.readItems(jsonReader, fromcache);
					}
					avail=datalist!=null && datalist.size()>0;
					if(!avail){
						if(!mReplaceCachedItems) {
							final ErrorInfo errInfo = mFactory.checkErrorIfOccured();
							if(errInfo == null){
								// No data on the first page is not an error: the factory may name
								// another layout, factory and URL to jump to; otherwise a no-match
								// item is shown and nothing is posted.
								if(mCurrentPageNo == 0){
									if(datalist == null) {
										datalist = new ArrayList<AbstractListItemData>();
									}
									if(datalist.size() == 0) {
										final JumpRule nextJumpRule = mFactory.getNextJumpRuleIfNoData();
										if(nextJumpRule == null) {
											removeMessages();
											hideLoadingIndicator();
											hideDynloadingIndicator();
											showErrorMsg(new NoMatchListItemData(RecyclerBrowserActivity.this));
											return false;
										}else if(jumpTo(nextJumpRule)) {
											return false;
										}
									}
								} else {
									// An empty later page is reported as a failure with a fixed
									// retry text and, when the response gave no code, -300.
									datalist = null;
									reason = "获取数据失败，请点击刷新重试";
									if(errcode == 0){
										errcode = -300;
									}
								}
							}else if(errInfo.getErrorListItemData() != null) {
								// An error item from the factory replaces the first page; on later
								// pages the fail count is set to the maximum so the failure is
								// reported without a retry.
								if(mCurrentPageNo == 0) {
									removeMessages();
									hideLoadingIndicator();
									hideDynloadingIndicator();
									
									showErrorMsg(errInfo.getErrorListItemData());
									return false;
								}else {
									mFailCount = FAIL_COUNT_MAX;
									datalist = null;
									reason = "获取数据失败，请点击刷新重试";
									if(errcode == 0){
										errcode = -300;
									}
								}
							}else{
								// An error without an item passes its own code and reason on to
								// the handler.
								errcode = errInfo.getErrorCode();
								reason = errInfo.getReason();
							}
						}else {
							// An empty replacement result is a failure, so the cached items stay
							// as they are.
							datalist = null;
							reason = "获取数据失败，请点击刷新重试.";
							if(errcode == 0){
								errcode = -300;
							}
						}
					}
					success = avail;
				} catch(IOException e) {
					// A read error is logged with the request URI and headers and reported with
					// code -301 unless the response already set a code.
					final HttpRequestBase req = getHttpRequest();
					final URI uri = req != null ? req.getURI() : null;
					AspLog.e(TAG, "readFromJson fail2:reason=" + e + ",uri=" + uri);
					if(req != null){
						AspLog.h(TAG, "readFromJsonfail2", req.getAllHeaders());
					}
					datalist=null;
					reason = "获取数据失败，请点击刷新重试";
					if(errcode == 0){
						errcode = -301;
					}
				} catch(UniformErrorException e){
					
					// Pending load messages are cleared before the uniform error goes up to the
					// caller.
					removeMessages();
					throw e;
				} catch(Exception e) {
					datalist = null;
					reason= "获取数据失败，请点击刷新重试";
					if(AspLog.isPrintLog){
						AspLog.e(TAG, "readFromJson fail3:reason=" + e + ",trace=" + Log.getStackTraceString(e));
						// When logging is on, the exception text is appended to the reason shown
						// to the user.
						reason += "\n," + e;
					}
					
					if(errcode == 0){
						errcode = -301;
					}
				}
			}
			
			// A cancelled parser posts nothing; it only marks the load as no longer running.
			if(mBeCancel){
				mRespCode=0;
				mLoading=false;
			}else{
				// retry failed cache reads or non-200 responses a limited number of times
				if(!avail && errcode < 0 && mFailCount < FAIL_COUNT_MAX){
					// Retries only failures read from cache or with a response code other than
					// 200: the first and second failures retry, the third finds the count at 2 and
					// is reported. A page load clears mLoading first so the retry does not go
					// through cancel, which would cancel this same parser.
					if(fromcache || mRespCode!=200){
						++mFailCount;
						AspLog.w(TAG, "parseJsonData fail,count=" + mFailCount + ",try again.url=" + mLoadingUrl + ",replacecacheditems=" + mReplaceCachedItems+ ",reason=" + reason);
						if(!mReplaceCachedItems) {
							mLoading = false;
						}
						startLoadContentFromUrl(this, mReplaceCachedItems);
						return success;
					}else{
						mFailCount = 0;
					}
				}else{
					mFailCount = 0;
				}
				
				if(mReplaceCachedItems && datalist != null && datalist.size() > 0) {
					preloadItems(datalist, fromcache , true);
				}
				Map params=new HashMap();
				// An empty list is posted as null, so the handler takes its failure path.
				params.put(PARAM_LIST, datalist != null && datalist.size()>0?datalist:null);
				params.put(PARAM_FACTORY, mFactory);
				params.put(PARAM_ERRORCODE, errcode);
				if(reason != null){
					params.put(PARAM_REASON, reason);
				}
				params.put(PARAM_FROMCACHE, fromcache);
				params.put(PARAM_REPLACE_CACHEITEMS, mReplaceCachedItems);
				// A page load removes its timeouts here as well, and reports success only for a
				// non-empty first page.
				if(!mReplaceCachedItems) {
					mHandler.removeMessages(MSG_LOAD_NEXT);
					mHandler.removeMessages(MSG_LOAD_FIRST);
					success = success&(mCurrentPageNo==0);
				}
				final Message msg=mHandler.obtainMessage(MSG_LISTDATA_READY, params);
				msg.sendToTarget();
			}
			return success;
		}
	}
	
}
