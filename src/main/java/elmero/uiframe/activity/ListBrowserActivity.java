package elmero.uiframe.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.datafactory.AbstractListDataFactory;
import elmero.uiframe.datafactory.AbstractListItemCreator;
import elmero.uiframe.datafactory.AbstractListViewRecycler;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.datafactory.AbstractXMLListDataFactory;
import elmero.uiframe.datafactory.AsyncListDataLoader;
import elmero.uiframe.datafactory.IActivityLifeCycleCallback;
import elmero.uiframe.datafactory.JumpRule;
import elmero.uiframe.datafactory.LayoutRecycler;
import elmero.uiframe.datafactory.SimpleListAdapter;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.item.ListDownToBottomHintItem;
import elmero.uiframe.item.NoMatchListItemData;
import elmero.uiframe.item.PreloadListItemData;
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
import elmero.util.ThreadUtil;
import elmero.util.Utils;

/**
 * Extends ListFrameActivity, reusing its list, loading and error views, and adds source selection,
 * paging, refresh and row-level update methods; several of its public methods can be called from
 * other threads and re-post themselves to the handler.
 */
public class ListBrowserActivity extends ListFrameActivity {

    /**
     * Source kinds kept in the launch intent and in mDataFromType. DATA_FROM_LISTCREATOR is
     * switched to DATA_FROM_MEMORY as soon as its creator returns a non-null collection, so from
     * then on the creator source behaves like a passed collection.
     */
    public static final int DATA_FROM_URL = 0,
            DATA_FROM_MEMORY = 1,
            DATA_FROM_LOADER = 2, 
            DATA_FROM_LISTCREATOR = 3;

    /**
     * Retry limit used by MyJsonDataParser; MyXMLDataParser declares its own field of the same
     * name set to 3, which hides this one inside that class.
     */
    private static final int MAX_FAIL_COUNT = 2;
    /**
     * Keys of the map carried by MSG_LISTDATA_READY. Only PARAM_LIST decides success: a null list
     * is handled as a failure, a missing PARAM_FROMCACHE or PARAM_REPLACE_CACHEITEMS reads as
     * false, and a missing PARAM_ERRORCODE becomes -300.
     */
    private static final String PARAM_FACTORY = "factory", PARAM_REASON = "reason"
            , PARAM_ERRORCODE = "errcode", PARAM_LIST="list";
    private static final String PARAM_FROMCACHE="fromcache", PARAM_REPLACE_CACHEITEMS="replacecacheitems";

    /**
     * MSG_LOAD_FIRST and MSG_LOAD_NEXT are sent delayed as load timeouts and removed once a result
     * arrives; most of the others let background threads ask the handler to show or hide the
     * footer indicator, change rows or refresh.
     */
    private static final int MSG_LOAD_FIRST = 1
            , MSG_LOAD_NEXT = 2
            , MSG_LISTDATA_READY = 3
            , MSG_SHOW_DYNLOADING = 4
            , MSG_HIDE_DYNLOADING= 5
            , MSG_EMPTY_LISTVIEW= 6
            , MSG_ADD_LISTVIEW= 7
            , MSG_DO_REFRESH= 8
            , MSG_DO_REFRESH_BACKGROUND =9
            , MSG_CHECK_IFLOAD_NEXTPAGE = 10
            , MSG_PRE_LOAD_LISTITEM = 11
            , MSG_ADD_LISTITEM = 12
            , MSG_DEL_LISTITEM = 13;

    /**
     * Bundle keys under which onSaveInstanceState stores factory and loader state; onCreate reads
     * the one matching the data source.
     */
    private static final String KEY_LISTFACTORY_STATES= "listfctstates", KEY_LISTLOADER_STATES="listldrstates";

    /**
     * Current source kind; set from the intent in onCreate and updateInitData, and changed from
     * DATA_FROM_LISTCREATOR to DATA_FROM_MEMORY when a creator yields items.
     */
    private int mDataFromType;
    /**
     * URL of the normal page request in flight, as returned by getNextPageUrl; cancel passes it to
     * DataLoader.cancel, and the cache-replace check requires it to be an HTTP URL.
     */
    private String mLoadingUrl;
    private String mContentUrl;
    private String mContentFactoryClassName;
    private String mAdvertPlaceId;
    /**
     * True from the start of a normal page load until the handler has processed its result, a
     * timeout fires or cancel runs; while set, onNetworkAvailable does nothing and
     * tryLoadNextPageContent will not start another page.
     */
    private boolean mLoading;
    /**
     * -1 stands for no custom layout; onLayoutChanged then installs a bare ListView with the
     * android.R.id.list id.
     */
    private int mLayoutId = -1;
    /**
     * Created with the activity, so its messages run on the thread that built the activity; every
     * result to bind and every timeout goes through it.
     */
    private Handler mHandler = new MyHandler();
    /**
     * Number of pages bound so far: 0 means nothing is shown yet, the handler increments it after
     * each bound page, and it is passed to getNextPageUrl as the page to request next.
     */
    private int mCurrentPageNo;
    /**
     * Starts with PageInfo from the intent and is replaced by the factory's page info for the
     * first responses; its totalPage and totalRows gate paging in tryLoadNextPageContent and the
     * end-of-list hint.
     */
    private PageInfo mFirstPage;
    private AbstractListDataFactory mListDataFactory;
    /**
     * Whether onActivityCreate has been called on the current factory or loader. Every path that
     * builds a new one resets it, and the start methods call onActivityCreate(null) while it is
     * false, so each instance gets that call once before loading.
     */
    private boolean mFactoryOnCreatedCalled = false;
    private AsyncListDataLoader mListDataLoader;
    private AsyncListDataLoader.ListItemListener mListItemListener;
    /**
     * mDataParser handles normal page loads and mReplaceDataParser the reload that replaces a
     * cached first page; cancel cancels both, and the handler clears each when its result is
     * processed.
     */
    private AbstractDataParser mDataParser, mReplaceDataParser;
    /**
     * Collection taken from the static map or returned by a creator; it is handed to the factory
     * constructor.
     */
    private Collection<Object> mInitListData;
    private SimpleListAdapter<AbstractListItemData> mListAdapter;
    private AbsListView mListView;
    private ViewGroup mHeaderContainer, mFooterContainer;
    private View mDynLoadingIndicatorView;
    private View mErrorMsgView;
    /**
     * Process-wide store for collections handed from one activity to the next, keyed by the index
     * put in the intent. It is created lazily as a ConcurrentHashMap; an entry is removed when the
     * receiving activity reads it unless the intent marks it persistent.
     */
    private static Map<Integer, Collection> sListPassedFromPrevMap;
    /**
     * Source of map keys; addAndGet(1) makes the first key 1, so -1 can mean no collection.
     */
    private static AtomicInteger sCollectionIndex;
    /**
     * Set when onCreate found saved state; onNetworkAvailable consumes it once to rebuild the list
     * from the factory's saved items instead of loading.
     */
    private boolean mRestoreFromSavedState;
    private AbsListView.OnScrollListener mOnScrollListener;
    private PullRefreshLayout.RefreshListener mRefreshListener;
    private PullRefreshLayout mPullRefreshLayout;
    /**
     * Time the footer indicator was last shown; a non-immediate hide waits until
     * MIN_DYNLOADING_TIME has passed since this moment.
     */
    private long mShowDynloadingStartTime = System.currentTimeMillis();
    private IHttpHeaderMaker mHeaderMaker;
    private AbsListView.RecyclerListener mRecyclerListener;
    /**
     * Copy of the rows first shown from cache or memory, kept so a fresh reload can replace
     * exactly those rows through replaceWith; null when no replacement is pending.
     */
    private List<AbstractListItemData> mCachedItems = null;
    /**
     * Fill types for the full-screen loading and error views, read from the intent in onCreate;
     * see FILL_TYPE_PARENT and its siblings.
     */
    private int mLoadingIndViewFillType = FILL_TYPE_PARENT;
    private View mLoadingIndicatorView;
    private int mErrorViewFillType = FILL_TYPE_PARENT;
    /**
     * When one of these list items is set, hideLoadingIndicator or hideErrorMsg removes that row
     * instead of hiding a view.
     */
    private AbstractListItemData mRefreshListItemData;
    private AbstractListItemData mErrorListItemData;
    /**
     * Set by doRefreshBackground: while true, showLoadingIndicator and showErrorMsg show nothing,
     * loads bypass the cache, and the next result restarts paging at page 0. It is cleared when
     * the refresh completion is reported.
     */
    private boolean mRefreshBackground;
    private LayoutRecycler mLayoutRecycler = null;
    private AbstractListViewRecycler mListViewRecycler = null;
    /**
     * Delay of the MSG_LOAD_FIRST and MSG_LOAD_NEXT timeout messages: twice the loader's default
     * connection timeout.
     */
    private static final int MAX_LOAD_TIMEOUT = DataLoader.DEF_CONNECTION_TIMEOUT*2;
    /**
     * Minimum time in milliseconds the footer indicator stays visible when hidden with rightnow
     * set to false.
     */
    private static final int MIN_DYNLOADING_TIME = 3000;

    /**
     * Frees the list passed from the previous activity unless it is marked persistent.
     */
    public static void freePassedParameters(Intent intent)
    {
        // Reads the index with -1 as default; nothing happens when no collection was passed or the
        // map was never created, and a persistent collection is left in place.
        int cindex = IntentUtil.getCollectionIndex(intent, -1);
        if(cindex > -1 && sListPassedFromPrevMap != null)
        {
            if(!IntentUtil.isCollectionPersist(intent))
            {
                sListPassedFromPrevMap.remove(cindex);
                IntentUtil.removeCollectionIndex(intent); 
            }
        }
    }

    /**
     * Same as the six-argument variant with listdata_persist false, so the collection is dropped
     * from the static map as soon as the launched activity reads it.
     */
    public static Intent getLaunchMeIntent(Context context, String advertplaceid
            , String contenturl, String factoryclassname
            , Collection listdata)
    {
        return getLaunchMeIntent(context, advertplaceid, contenturl, factoryclassname, listdata, false);
    }

    /**
     * Builds a launch intent carrying the content URL and factory class. A non-null collection is
     * stored in the static map under a fresh index written into the intent, and the source kind is
     * chosen from the factory class.
     */
    public static Intent getLaunchMeIntent(Context context, String advertplaceid
            , String contenturl, String factoryclassname
            , Collection listdata, boolean listdata_persist)
    {
        Intent intent = new Intent();

        // When the caller is an activity group, the intent is tagged with this class as the object
        // caller.
        if(context instanceof FrameActivityGroup || context instanceof ActivityGroup)
        {
            IntentUtil.setObjCaller(intent, ListBrowserActivity.class);
        }

        intent.setClass(context, ListBrowserActivity.class);
        IntentUtil.setContentUrl(intent, contenturl);
        IntentUtil.setContentFactoryClass(intent, factoryclassname);

        if(listdata != null)
        {
            // The map and the counter are created on first use; both are static, so a collection
            // stays available across activity instances until it is read.
            if(sListPassedFromPrevMap == null)
            {
                sListPassedFromPrevMap = new ConcurrentHashMap<Integer, Collection>();
            }
            if(sCollectionIndex == null)
            {
                sCollectionIndex = new AtomicInteger();
            }

            // Example: the first collection gets index 1, the next one 2; the index travels in the
            // intent, and the persist flag decides whether reading it also deletes it.
            int cindex = sCollectionIndex.addAndGet(1);
            sListPassedFromPrevMap.put(cindex, listdata);
            IntentUtil.setCollectionIndex(intent, cindex, listdata_persist);

            // A JSON or XML factory keeps loading from its URL and only receives the collection as
            // initial data; any other factory class is treated as a memory source that reads the
            // collection itself.
            if(ReflectHelper.classDerivedFrom(factoryclassname, AbstractXMLListDataFactory.class)
                    || ReflectHelper.classDerivedFrom(factoryclassname, AbstractJsonListDataFactory.class))
            {
                IntentUtil.setDataFrom(intent, DATA_FROM_URL);
            }
            else
            {
                IntentUtil.setDataFrom(intent, DATA_FROM_MEMORY);
            }
        }
        else
        {
            // Without a collection the screen loads from the URL.
            IntentUtil.setDataFrom(intent, DATA_FROM_URL);
        }

        return intent;
    }

    /**
     * Builds an intent whose items come from a creator class instantiated later with the activity
     * as argument. An empty name or a class not derived from AbstractListItemCreator throws
     * IllegalArgumentException here, before the activity starts.
     */
    public static Intent getLaunchMeIntentExt(Context context, String advertplaceid
            , String contenturl, String factoryclassname
            , String initListItemCreatorClassName)
    {
        Intent intent = new Intent();

        if(context instanceof FrameActivityGroup || context instanceof ActivityGroup)
        {
            IntentUtil.setObjCaller(intent, ListBrowserActivity.class);
        }

        intent.setClass(context, ListBrowserActivity.class);
        IntentUtil.setContentUrl(intent, contenturl);
        IntentUtil.setContentFactoryClass(intent, factoryclassname);

        if(!TextUtils.isEmpty(initListItemCreatorClassName))
        {
            boolean derived = ReflectHelper.classDerivedFrom(initListItemCreatorClassName, AbstractListItemCreator.class);
            if(!derived) 
                throw new IllegalArgumentException(initListItemCreatorClassName+" isn't derived from AbstractListItemCreator");

            IntentUtil.setListItemsCreator(intent, initListItemCreatorClassName);
            IntentUtil.setDataFrom(intent, DATA_FROM_LISTCREATOR);
        }
        else
        {
            throw new IllegalArgumentException("initListItemCreatorClassName can't be null");
        }
        return intent;
    }

    /**
     * For an AsyncListDataLoader class. It checks by reflection for a constructor taking an
     * Activity and a ListItemListener; when none is found it logs and returns null, so callers
     * must handle a null intent, as launchMe does.
     */
    public static Intent getLaunchMeIntent(Context context, String loaderclassname)
    {
        Intent intent = null;
        boolean supported = ReflectHelper.methodSupported(loaderclassname, "<init>", new Class[]{Activity.class, AsyncListDataLoader.ListItemListener.class});
        if(!supported)
        {
            AspLog.e(ListBrowserActivity.class.getSimpleName(), loaderclassname+"not found constructor "+loaderclassname+"(Activity, ListItemListener)");
        }
        else
        {
            intent = new Intent();
            intent.setClass(context, ListBrowserActivity.class);
            IntentUtil.setContentFactoryClass(intent, loaderclassname);
            IntentUtil.setDataFrom(intent, DATA_FROM_LOADER);
        }
        return intent;
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a context
     * that is not an activity.
     */
    public static void launchMe(Context context, String placeid, String contenturl
            , String factoryclassname, Collection listdata)
    {
        Intent intent = getLaunchMeIntent(context, placeid, contenturl
                , factoryclassname, listdata, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts nothing when the loader class lacks the required constructor.
     */
    public static void launchMe(Context context, String factoryclassname)
    {
        Intent intent = getLaunchMeIntent(context, factoryclassname);
        if(intent != null)
            context.startActivity(intent);
    }

    /**
     * Reads the data source from the intent, configures the list view and builds the factory or
     * loader, feeding it any saved state; no loading starts here, that begins in onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Each falls back to the current field value, FILL_TYPE_PARENT, when the intent has none.
        mLoadingIndViewFillType = IntentUtil.getListIndLoadingFillType(intent, mLoadingIndViewFillType);
        mErrorViewFillType = IntentUtil.getListErrFillType(intent, mErrorViewFillType);
        // Only a positive id replaces the content view; otherwise the base class layout stays and
        // mLayoutId remains -1.
        int layoid = IntentUtil.getLayoutID(intent);
        if(layoid > 0)
        {
            mLayoutId = layoid;
            setContentView(mLayoutId);
        }

        mRecyclerListener = new MyRecyclerListener();
        // Built by reflection from a class name in the intent; null when the intent names none or
        // the class is not an AbstractListViewRecycler.
        mListViewRecycler = createListViewRecycler(IntentUtil.getListViewRecycler(intent));

        mListView = getAbsListView();
        mListView.setRecyclerListener(mRecyclerListener);
        // A ListView gets no divider; a GridView has no header or footer rows, so the layout's
        // R.id.header and R.id.footer containers are looked up to host the footer loading
        // indicator instead.
        if(mListView instanceof ListView)
        {
            ((ListView)mListView).setDividerHeight(0);
        }
        else if(mListView instanceof GridView)
        {
            mHeaderContainer = (ViewGroup)findViewById(R.id.header);
            mFooterContainer = (ViewGroup)findViewById(R.id.footer);
        }

        mListView.setVerticalScrollBarEnabled(true);
        // A cache color hint of 0 gives a transparent background while scrolling;
        // setScrollbarFadingEnabled is called by name through ReflectHelper rather than directly.
        mListView.setCacheColorHint(0);
        mListView.setScrollingCacheEnabled(false);
        ReflectHelper.callMethod(mListView, "setScrollbarFadingEnabled", new Class[]{boolean.class}
        , new Object[]{true});

        // Pull-to-refresh is wired only when the list sits somewhere inside a PullRefreshLayout.
        mPullRefreshLayout = findPullRefreshLayout();
        if(mPullRefreshLayout != null)
        {
            mRefreshListener = new MyRefreshListener();
            mPullRefreshLayout.setRefreshListener(mRefreshListener);
        }

        mContentUrl = IntentUtil.getContentUrl(intent);
        mContentFactoryClassName = IntentUtil.getContentFactoryClass(intent);
        mDataFromType = IntentUtil.getDataFrom(intent);
        mOnScrollListener = new MyOnScrollListener();
        mListView.setOnScrollListener(mOnScrollListener);

        Bundle map_states = null;
        mInitListData = null;
        // Page info may arrive in the intent, so paging limits can be known before the first
        // response.
        mFirstPage = IntentUtil.getPageInfo(intent);
        switch(mDataFromType)
        {
        // URL source: a passed collection becomes the factory's initial data, and its map entry
        // and intent index are dropped unless marked persistent.
        case DATA_FROM_URL:
        {
            int cindex = IntentUtil.getCollectionIndex(intent, -1);
            if(sListPassedFromPrevMap != null)
            {
                mInitListData = sListPassedFromPrevMap.get(cindex);
                if(!IntentUtil.isCollectionPersist(intent))
                {
                    sListPassedFromPrevMap.remove(cindex);
                    IntentUtil.removeCollectionIndex(intent);
                }
                IntentUtil.removeCollectionIndex(intent);
            }

            // The factory is built even without a passed collection; a class that is neither a
            // JSON nor an XML factory makes this throw IllegalArgumentException.
            mListDataFactory = createListDataFactoryForUrl(mInitListData);
            if(savedInstanceState != null)
            {
                map_states = savedInstanceState.getBundle(KEY_LISTFACTORY_STATES);
            }
            // Saved state makes onNetworkAvailable rebuild the list from the factory's
            // readFromState instead of loading.
            mRestoreFromSavedState = map_states != null;
            mListDataFactory.onActivityCreate(map_states);
            mFactoryOnCreatedCalled = true;
        }
        break;

        // Creator source: the creator is built with this activity and its items become the initial
        // data. There is no break, so control falls into the memory case; when the creator
        // returned null, mDataFromType stays DATA_FROM_LISTCREATOR and the memory case looks for a
        // passed collection instead.
        case DATA_FROM_LISTCREATOR:
            String creator_classname = IntentUtil.getListItemsCreator(intent);
            AbstractListItemCreator creator = (AbstractListItemCreator)ReflectHelper.newInstance(creator_classname
                    , new Class[]{Activity.class}, new Object[]{this});
            mInitListData=creator.createListItems();
            if(mInitListData != null)
            {
                mDataFromType=DATA_FROM_MEMORY;
            } 
        case DATA_FROM_MEMORY:
        {
            int cindex = IntentUtil.getCollectionIndex(intent, -1);
            // The map is consulted only when no creator items were produced.
            if(sListPassedFromPrevMap != null && mInitListData == null)
            {
                mInitListData = sListPassedFromPrevMap.get(cindex);
                if(!IntentUtil.isCollectionPersist(intent))
                {
                    sListPassedFromPrevMap.remove(cindex);
                    IntentUtil.removeCollectionIndex(intent);
                }
                IntentUtil.removeCollectionIndex(intent);
            }

            if(savedInstanceState != null)
            {
                map_states = savedInstanceState.getBundle(KEY_LISTFACTORY_STATES);
            }

            // With no collection at all no factory is built here; onNetworkAvailable tries the
            // creator or the map again.
            if(mInitListData != null)
            {
                mRestoreFromSavedState = map_states != null;
                mListDataFactory = createListDataFactoryForMemory(mInitListData);
                mListDataFactory.onActivityCreate(map_states);
                mFactoryOnCreatedCalled = true;
            }
        }
        break;
        // Loader source: the loader is built by reflection with this activity and a listener that
        // posts MSG_LISTDATA_READY, then receives its own saved state bundle.
        case DATA_FROM_LOADER:
            mListDataLoader = createListDataLoader();
            if(savedInstanceState != null)
            {
                map_states = savedInstanceState.getBundle(KEY_LISTLOADER_STATES);
            }
            mRestoreFromSavedState = map_states != null;
            mListDataLoader.onActivityCreate(map_states);
            mFactoryOnCreatedCalled = true;
            break;
        }
    }

    /**
     * Whether there is data to show without a network. Non-URL sources always count as ready; a
     * URL source counts only with a non-empty passed collection. Example: a URL source given 3
     * items returns true, one given none or an empty collection returns false.
     */
    private boolean canGoing()
    {
        boolean from_urls = (mDataFromType == DATA_FROM_URL);
        if(!from_urls) return true;

        return mInitListData != null && mInitListData.size() != 0;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //Skip loading on a CMCC network without connectivity unless data is already at hand
        if(!NetworkManager.isCMCCNetwork(this) 
                || isNetworkAvailable() 
                || canGoing())
        {
            onNetworkAvailable(null);
        }

        // Only rows already in the adapter at this point get the create callback with the
        // activity's saved state; rows bound later by the handler are not covered here.
        if(mListAdapter != null)
        {
            int N = mListAdapter.getCount();
            for(int k = 0; k < N; ++k)
            {
                Object obj = mListAdapter.getItem(k);
                if(obj instanceof IActivityLifeCycleCallback)
                {
                    ((IActivityLifeCycleCallback)obj).onActivityCreate(savedInstanceState);
                }
            }
        }
    }

    /**
     * Resume is forwarded first to rows implementing IActivityLifeCycleCallback, then to the
     * factory and then to the loader.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(mListAdapter != null)
        {
            int N = mListAdapter.getCount();
            for(int k = 0; k < N; ++k)
            {
                Object obj = mListAdapter.getItem(k);
                if(obj instanceof IActivityLifeCycleCallback)
                {
                    ((IActivityLifeCycleCallback)obj).onActivityResume();
                }
            }
        }

        if(mListDataFactory != null)
        {
            mListDataFactory.onActivityResume();
        }

        if(mListDataLoader != null)
        {
            mListDataLoader.onActivityResume();
        }
    }

    /**
     * Pause follows the same order as resume, then calls zapScrapViews(null) on the list view
     * recycler when there is one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(mListAdapter != null)
        {
            int N = mListAdapter.getCount();
            for(int k = 0; k < N; ++k)
            {
                Object obj = mListAdapter.getItem(k);
                if(obj instanceof IActivityLifeCycleCallback)
                {
                    ((IActivityLifeCycleCallback)obj).onActivityPause();
                }
            }
        }

        if(mListDataFactory != null)
        {
            mListDataFactory.onActivityPause();
        }

        if(mListDataLoader != null)
        {
            mListDataLoader.onActivityPause();
        }

        if(mListViewRecycler != null)
        {
            mListViewRecycler.zapScrapViews(null);
        }
    }

    /**
     * cancel runs first so the in-flight request and its timeout messages are stopped before rows,
     * factory and loader get their destroy callbacks and the references are dropped.
     */
    @Override
    protected void onDestroy() {
        cancel();
        if(mListAdapter != null)
        {
            final int N = mListAdapter.getCount();
            for(int k = 0; k < N; ++k)
            {
                Object obj = mListAdapter.getItem(k);
                if(obj instanceof IActivityLifeCycleCallback)
                {
                    ((IActivityLifeCycleCallback)obj).onActivityDestroy();
                }
            }
        }

        if(mListDataFactory != null)
        {
            mListDataFactory.onActivityDestroy();
            mListDataFactory = null;
        }
        if(mListDataLoader != null)
        {
            mListDataLoader.onActivityDestroy();
            mListDataLoader = null;
        }
        // getListViewRecycler returns mListViewRecycler, so this destroys the recycler when there
        // is one.
        if(getListViewRecycler() != null)
        {
            mListViewRecycler.onActivityDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AspLog.i(TAG, "onNewIntent intent="+intent);
        super.onNewIntent(intent);
    }

    /**
     * A null state from the factory or loader writes no key, which onCreate then reads as a fresh
     * start.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle states = null;
        if(mListDataLoader != null)
        {
            states = mListDataLoader.saveInstanceState();
            if(states != null)
                outState.putBundle(KEY_LISTLOADER_STATES, states);
        }

        if(mListDataFactory != null)
        {
            states = mListDataFactory.saveInstanceState();
            if(states != null)
                outState.putBundle(KEY_LISTFACTORY_STATES, states);
        }
    }

    /**
     * Results reach the factory and the loader before the base class handles them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mListDataFactory != null)
        {
            mListDataFactory.onActivityResult(requestCode, resultCode, data);
        }
        if(mListDataLoader != null)
        {
            mListDataLoader.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);    
    }

    /**
     * A first, non-repeated back press first tries to finish a child activity. Otherwise the key
     * goes to the factory, or to the loader only when there is no factory, and to the base class
     * when neither consumes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if(finishChildActivity())
            {
                consumed = true;
            }
        }
        if(!consumed)
        {
            if(mListDataFactory != null)
            {
                consumed = mListDataFactory.onKeyDown(keyCode, event);
            }
            else if(mListDataLoader != null)
            {
                consumed = mListDataLoader.onKeyDown(keyCode, event);
            }
            if(!consumed)
            {
                consumed = super.onKeyDown(keyCode, event);
            }
        }
        return consumed;
    }

    /**
     * Same delegation as onKeyDown without the back-key step.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if(mListDataFactory != null)
        {
            consumed = mListDataFactory.onKeyUp(keyCode, event);
        }
        else if(mListDataLoader != null)
        {
            consumed = mListDataLoader.onKeyUp(keyCode, event);
        }
        if(!consumed)
        {
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    /**
     * Starts the first load for the current source. It returns at once when a page is already
     * bound or a load is running, so repeated network notifications cannot start a second
     * first-page load.
     */
    @Override
    public void onNetworkAvailable(NetworkInfo ni)
    {
        if(mCurrentPageNo >= 1 || mLoading) 
        {
            return;
        }

        // Any error view from an earlier failed attempt is removed before the new attempt.
        hideErrorMsg();

        List<AbstractListItemData> elist = null;
        Message msg;
        int cindex;
        Map<String, Object> params;

        switch(mDataFromType)
        {
        // The creator is run again here, with the same fall-through into the memory case as in
        // onCreate.
        case DATA_FROM_LISTCREATOR:
            String creator_classname = IntentUtil.getListItemsCreator(getIntent());
            AbstractListItemCreator creator = (AbstractListItemCreator)ReflectHelper.newInstance(creator_classname
                    , new Class[]{Activity.class}, new Object[]{this});
            mInitListData = creator.createListItems();
            if(mInitListData!=null)
            {
                mDataFromType = DATA_FROM_MEMORY;
            }
        case DATA_FROM_MEMORY: 
            cindex= IntentUtil.getCollectionIndex(getIntent(), -1);
            // Unlike onCreate, this also requires a valid index before reading the map.
            if(sListPassedFromPrevMap != null 
                    && cindex > -1 
                    && mInitListData == null)
            {
                mInitListData = sListPassedFromPrevMap.get(cindex);
                if(!IntentUtil.isCollectionPersist(getIntent()))
                {
                    sListPassedFromPrevMap.remove(cindex);
                    IntentUtil.removeCollectionIndex(getIntent());
                }
                IntentUtil.removeCollectionIndex(getIntent());
            }
            // Memory items are shown through the memory factory; with no items nothing is started
            // and the screen stays as it is.
            if(mInitListData != null)
            {
                showLoadingIndicator();
                startLoadContentFromMemory(mInitListData);
            }
            break;
        case DATA_FROM_URL:
            // A URL without "://" is rejected with error code -200 and no back button, before any
            // factory call.
            if(mContentUrl == null || !mContentUrl.contains("://"))
            {
                showErrorMsg(getString(R.string.text_urlerror), -200, false);
                return;
            }
            // The restore path runs once: the items the factory kept in its saved state are posted
            // with fromcache true, so the handler binds them as cached data. If readFromState
            // returns null the code falls through to a normal load.
            if(mRestoreFromSavedState)
            {
                mRestoreFromSavedState = false;
                if(mListDataFactory != null)
                {
                    elist=mListDataFactory.readFromState();
                    if(elist != null)
                    {
                        showLoadingIndicator();

                        params = new HashMap<String, Object>();
                        mLoading=true;
                        params.put(PARAM_LIST, elist);
                        params.put(PARAM_FROMCACHE, true);
                        msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
                        msg.sendToTarget();
                        return;
                    }
                }
            }
            else if(mInitListData != null && mCurrentPageNo < 1 && mListDataFactory != null
                    && mListDataFactory instanceof AbstractMemListDataFactory)
            {
                // A passed collection read by a memory-style factory is shown at once as fresh
                // data; as the message carries no factory, the handler keeps a copy in
                // mCachedItems. For a JSON factory that allows cache replacement, a replace load
                // starts in parallel so newer rows can later swap these in place.
                elist = ((AbstractMemListDataFactory)mListDataFactory).readItems();
                if(elist != null && elist.size() > 0)
                {
                    params = new HashMap<String, Object>();
                    mLoading=true;
                    showLoadingIndicator();
                    params.put(PARAM_LIST, elist);
                    params.put(PARAM_FROMCACHE, false);
                    msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
                    msg.sendToTarget();

                    if(mListDataFactory instanceof AbstractJsonListDataFactory)
                    {
                        if(((AbstractJsonListDataFactory)mListDataFactory).canReplaceCache())
                        {
                            startLoadContentFromUrl(true);
                        }
                    } 
                    return;
                }
            }
            // Normal first-page load for a URL source, when there are no restored or passed items
            // to show.
            showLoadingIndicator();
            startLoadContentFromUrl();
            break;
        // The loader source shows the full loading indicator and restarts the loader.
        case DATA_FROM_LOADER:
            showLoadingIndicator();
            startLoadContentFromLoader();
            break;
        }
    }

    /**
     * Copies content URL, factory class and source kind from the intent into the fields when the
     * intent holds a different non-null value; a source of -1 keeps the current one. Used by the
     * refresh paths and by jumpTo, which rewrites the intent first.
     */
    private void updateInitData()
    {
        Intent intent = getIntent();
        String contenturl = IntentUtil.getContentUrl(intent);
        if(contenturl != null && !contenturl.equals(mContentUrl))
        {
            mContentUrl = contenturl;
        }

        String contentfactoryclass_name = IntentUtil.getContentFactoryClass(intent);
        if(contentfactoryclass_name != null && !contentfactoryclass_name.equals(mContentFactoryClassName))
        {
            mContentFactoryClassName = contentfactoryclass_name;
        }

        int datafrom = IntentUtil.getDataFrom(intent);
        if(datafrom != -1 && datafrom != mDataFromType)
        {
            mDataFromType = datafrom;
        }

        int layoid = IntentUtil.getLayoutID(intent);
        // A layout id of 0 or below means the base layout, as in onCreate.
        if(layoid <= 0) layoid = -1;
        // A changed layout id rebuilds the content view and list through onLayoutChanged, which
        // also drops the adapter.
        if(layoid != mLayoutId)
        {
            mLayoutId = layoid;
            onLayoutChanged();
        }
    }

    /**
     * Installs the layout for mLayoutId, or a plain ListView when it is -1, and rewires the
     * recycler, scroll and pull-refresh listeners on the new list. mListAdapter is set to null so
     * the next bind creates an adapter for the new list.
     */
    protected void onLayoutChanged() {
        if(mLayoutId != -1)
        {
            setContentView(mLayoutId);
        }
        else
        {
            ListView lsv = new ListView(this);
            lsv.setId(android.R.id.list);
            setContentView(lsv);
        }

        mListView = getListView();
        mListView.setRecyclerListener(mRecyclerListener);
        if(mListView instanceof ListView)
        {
            ((ListView)mListView).setDividerHeight(0);
        }

        mListView.setVerticalScrollBarEnabled(true);
        mListView.setCacheColorHint(0);
        mListView.setScrollingCacheEnabled(false);
        ReflectHelper.callMethod(mListView, "setScrollbarFadingEnabled", new Class[]{boolean.class}
        , new Object[]{true});
        mListView.setOnScrollListener(mOnScrollListener);

        mPullRefreshLayout = findPullRefreshLayout();
        if(mPullRefreshLayout != null)
        {
            mRefreshListener = new MyRefreshListener();
            mPullRefreshLayout.setRefreshListener(mRefreshListener);
        }

        mListAdapter=null;
    }

    /**
     * Null when the list is not inside a PullRefreshLayout.
     */
    public PullRefreshLayout getPullRefreshLayout()
    {
        return mPullRefreshLayout;
    }

    /**
     * Walks up the list's parents and returns the nearest PullRefreshLayout, or null at the top of
     * the tree.
     */
    private PullRefreshLayout findPullRefreshLayout()
    {
        ViewParent vp = mListView.getParent();
        while(vp != null && !(vp instanceof PullRefreshLayout))
        {
            vp = vp.getParent();
        }

        return (vp instanceof PullRefreshLayout) ? (PullRefreshLayout)vp : null;
    }

    /**
     * A refresh reloads from the network only when there is a non-empty content URL; doRefresh
     * otherwise rebuilds from the creator, the passed collection or the loader.
     */
    protected boolean canRefresh() {
        return mContentUrl != null && mContentUrl.length() > 0;
    }

    /**
     * Full refresh: stops the current load, drops cached rows and reloads from the first page.
     * Called from another thread, it re-posts itself as MSG_DO_REFRESH.
     */
    @Override
    public void doRefresh()
    {
        if(!isUIThread())
        {
            Message msg = mHandler.obtainMessage(MSG_DO_REFRESH);
            msg.sendToTarget();
            return;
        }

        ((MyOnScrollListener)mOnScrollListener).mLastFirstPosition = 0;
        // Together with the scroll tracker reset just before, this forgets the old paging: the
        // next scroll check measures from the top and no pending replacement can target the old
        // cached rows.
        mCachedItems = null;

        // Order matters: the running load is cancelled and the factory and loader told to cancel
        // and refresh before removeMessages clears queued results and timeouts, so nothing from
        // the old load is bound afterwards.
        if(mLoading)
        {
            cancel();
        }
        if(mListDataFactory != null)
        {
            mListDataFactory.onCancel();
            mListDataFactory.onRefresh();
        }
        if(mListDataLoader != null)
        {
            mListDataLoader.onCancel();
            mListDataLoader.onRefresh();
        }
        removeMessages();

        // The class change is detected before updateInitData copies the intent's class into
        // mContentFactoryClassName; afterwards the two would always match.
        String contentfactoryclass_name = IntentUtil.getContentFactoryClass(getIntent());
        boolean factorychanged = contentfactoryclass_name!=null && !contentfactoryclass_name.equals(mContentFactoryClassName);
        updateInitData();

        // No content URL: the list is rebuilt from a non-network source.
        if(!canRefresh())
        {
            //if from datacreator, call createListItems() again
            if(mDataFromType == DATA_FROM_LISTCREATOR)
            {
                String creator_classname = IntentUtil.getListItemsCreator(getIntent());
                AbstractListItemCreator creator = (AbstractListItemCreator)ReflectHelper.newInstance(creator_classname
                        , new Class[]{Activity.class}, new Object[]{this});
                mInitListData = creator.createListItems();
                // A non-null creator result turns the source into memory data: the old factory
                // gets pause and destroy, and a new memory factory is created and loaded with the
                // page count at 0. When the creator returns null, nothing is reloaded.
                if(mInitListData != null)
                {
                    mDataFromType = DATA_FROM_MEMORY;

                    if(mListAdapter != null)
                    {
                        mListAdapter.clearDataList();
                    }
                    if(mListDataFactory != null)
                    {
                        mListDataFactory.onActivityPause();
                        mListDataFactory.onActivityDestroy();
                        mListDataFactory = null;
                        mFactoryOnCreatedCalled = false;
                    }

                    mListDataFactory = createListDataFactoryForMemory(mInitListData);
                    mListDataFactory.onActivityCreate(null);
                    mFactoryOnCreatedCalled = true;
                    mCurrentPageNo = 0;

                    hideErrorMsg();
                    showLoadingIndicator();
                    startLoadContentFromMemory(mInitListData);
                }
            }
            else if(mDataFromType == DATA_FROM_MEMORY)
            {
                // The passed collection is read again if the intent still holds an index; here the
                // map entry is removed whatever the persist flag says.
                int cindex=IntentUtil.getCollectionIndex(getIntent(), -1);
                if(sListPassedFromPrevMap != null 
                        && cindex > -1)
                {
                    Collection<Object> listdata = sListPassedFromPrevMap.get(cindex);
                    sListPassedFromPrevMap.remove(cindex);
                    IntentUtil.removeCollectionIndex(getIntent());
                    if(listdata != null)
                    {
                        mInitListData = listdata;

                        if(mListAdapter != null)
                        {
                            mListAdapter.clearDataList();
                        }
                        if(mListDataFactory != null)
                        {
                            mListDataFactory.onActivityPause();
                            mListDataFactory.onActivityDestroy();
                            mListDataFactory = null;
                            mFactoryOnCreatedCalled = false;
                        }

                        mListDataFactory = createListDataFactoryForMemory(mInitListData);
                        mListDataFactory.onActivityCreate(null);
                        mFactoryOnCreatedCalled = true;
                        mCurrentPageNo = 0;

                        hideErrorMsg();
                        showLoadingIndicator();
                        startLoadContentFromMemory(mInitListData);
                    }
                }
            }
            else if(mDataFromType == DATA_FROM_LOADER)
            {
                // Loader source: rows are cleared, and the loader is destroyed and rebuilt only
                // when the factory class changed; otherwise createListDataLoader returns the
                // existing loader, which then receives onActivityCreate(null) again before
                // restarting.
                if(mListAdapter != null)
                {
                    mListAdapter.clearDataList();
                }

                if(mListDataLoader != null)
                {
                    if(factorychanged)
                    {
                        mListDataLoader.onActivityPause();
                        mListDataLoader.onActivityDestroy();
                        mFactoryOnCreatedCalled = false;
                        mListDataLoader = null;
                    }
                }
                mListDataLoader = createListDataLoader();
                mListDataLoader.onActivityCreate(null);
                mFactoryOnCreatedCalled = true;

                mCurrentPageNo = 0;
                hideErrorMsg();
                showLoadingIndicator();
                startLoadContentFromLoader();
            }
        }
        else
        {
            // URL refresh: the adapter keeps only its PreloadListItemData rows, merged at their
            // current position, or is emptied when there are none; the full loading indicator is
            // then shown.
            hideErrorMsg();
            if(mListAdapter != null)
            {
                List<PreloadListItemData> preitems = getPreloadListItemData();
                List<AbstractListItemData> nitems=new ArrayList<AbstractListItemData>();
                nitems = mergeListItem(nitems, preitems);

                if(nitems.size() > 0)
                {
                    mListAdapter.addDataList(nitems, true);
                    mListAdapter.notifyDataSetInvalidated();
                }
                else
                {
                    mListAdapter.clearDataList();
                }
            }
            showLoadingIndicator();

            // On a class change the old factory and loader are destroyed; startLoadContentFromUrl
            // builds the new factory through createListDataFactoryForUrl.
            if(factorychanged)
            {
                if(mListDataFactory != null)
                {
                    mListDataFactory.onActivityPause();
                    mListDataFactory.onActivityDestroy();
                    mListDataFactory = null;
                    mFactoryOnCreatedCalled = false;
                }
                if(mListDataLoader != null)
                {
                    mListDataLoader.onActivityPause();
                    mListDataLoader.onActivityDestroy();
                    mFactoryOnCreatedCalled = false;
                    mListDataLoader = null;
                }
            }

            // Paging restarts at 0 and the cache entry for the first page is deleted before the
            // reload.
            mCurrentPageNo = 0;
            clearCache();
            if(mDataFromType != DATA_FROM_LOADER)
            {
                startLoadContentFromUrl();
            }
            else
            {
                startLoadContentFromLoader();
            }
        }
    }

    /**
     * True between doRefreshBackground and the next reported refresh completion.
     */
    public boolean isRefreshingBackground()
    {
        return mRefreshBackground;
    }

    /**
     * Refresh that keeps the current rows on screen: no adapter clearing and no loading or error
     * views, while the first page loads without the cache and replaces the rows when it arrives.
     * Without a content URL it falls back to doRefresh.
     */
    @Override
    public void doRefreshBackground()
    {
        if(!isUIThread())
        {
            Message msg = mHandler.obtainMessage(MSG_DO_REFRESH_BACKGROUND);
            msg.sendToTarget();
            return;
        }

        mRefreshBackground = true;
        // Only the normal parser is cancelled; mLoading and queued messages are left untouched,
        // unlike doRefresh.
        if(mDataParser != null)
        {
            mDataParser.cancel();
        }
        String contentfactoryclass_name = IntentUtil.getContentFactoryClass(getIntent());
        boolean factorychanged = contentfactoryclass_name!=null && !contentfactoryclass_name.equals(mContentFactoryClassName);
        updateInitData();

        if(!canRefresh())
        {
            doRefresh();
            return;
        }

        if(mListDataFactory != null)
        {
            mListDataFactory.onCancel();
            mListDataFactory.onRefresh();
        }

        if(mListDataLoader != null)
        {
            mListDataLoader.onCancel();
            mListDataLoader.onRefresh();
        }

        if(factorychanged)
        {
            if(mListDataFactory != null)
            {
                mListDataFactory.onActivityPause();
                mListDataFactory.onActivityDestroy();
                mListDataFactory = null;
                mFactoryOnCreatedCalled = false;
            }
            if(mListDataLoader != null)
            {
                mListDataLoader.onActivityPause();
                mListDataLoader.onActivityDestroy();
                mFactoryOnCreatedCalled = false;
                mListDataLoader = null;
            }
        }

        // With mRefreshBackground set, startLoadContentFromUrl fetches the content URL itself,
        // posts no timeout and leaves mLoading unchanged.
        if(mDataFromType != DATA_FROM_LOADER)
        {
            startLoadContentFromUrl();
        }
        else
        {
            startLoadContentFromLoader();
        }
    }

    /**
     * Deletes the cached response for the first page. The cache key is the content URL, extended
     * with '#' and the request entity's cache key when the first-page entity is an
     * ICacheableEntity with a non-empty key; for example URL u with key k gives "u#k".
     */
    private void clearCache()
    {
        HttpEntity entity = null;
        if(mListDataFactory != null)
        {
            entity = mListDataFactory.getRequestEntity(mContentUrl, 0);
        }
        else
        if(mListDataLoader != null)
        {
            entity = mListDataLoader.getRequestEntity(mContentUrl, 0);
        }
        String cache_url = mContentUrl;
        if(entity != null && entity instanceof ICacheableEntity)
        {
            String cache_key = ((ICacheableEntity)entity).getCacheKey();
            if(!TextUtils.isEmpty(cache_key))
            {
                cache_url+='#'+cache_key;
            }
        }
        DataLoader.getCachedUrlManager(this).delCache(cache_url);
    }

    /**
     * Keeps an existing memory factory, in which case the listdata argument is not used; otherwise
     * any other factory is destroyed and a new one built by reflection with (Activity,
     * Collection). Callers that need the new data null the old factory first.
     */
    private AbstractListDataFactory createListDataFactoryForMemory(Collection<Object> listdata)
    {
        if(mListDataFactory == null || !(mListDataFactory instanceof AbstractMemListDataFactory))
        {
            if(mListDataFactory != null)
            {
                mListDataFactory.onActivityDestroy();
            }
            mListDataFactory = (AbstractMemListDataFactory)ReflectHelper.newInstance(mContentFactoryClassName
            , new Class[]{Activity.class, Collection.class}, new Object[]{this, listdata});
            mFactoryOnCreatedCalled = false;
        }
        return mListDataFactory;
    }

    /**
     * Keeps an existing JSON or XML factory. Otherwise the old factory is destroyed and a new one
     * made when there is initial data or no factory at all; with a non-URL factory present and no
     * initial data none is made and the type check below throws.
     */
    private AbstractListDataFactory createListDataFactoryForUrl(Collection<Object> initListData)
    {
        if(mListDataFactory == null || (
                !(mListDataFactory instanceof AbstractJsonListDataFactory)
                && !(mListDataFactory instanceof AbstractXMLListDataFactory)))
        {
            if(mListDataFactory != null)
            {
                mListDataFactory.onActivityDestroy();
            }

            if(initListData != null || mListDataFactory == null)
            {
                mListDataFactory = newListDataFactoryForUrl(initListData);
            }
            mFactoryOnCreatedCalled = false;

            boolean supported =
                    (mListDataFactory instanceof AbstractJsonListDataFactory) 
                    || (mListDataFactory instanceof AbstractXMLListDataFactory);
            // Also throws when reflection gave no instance, since null is neither factory type.
            if(!supported)
                throw new IllegalArgumentException(mContentFactoryClassName+ " Class isn't derived from AbstractJsonListDataFactory or AbstractXMLListDataFactory");
        }
        return mListDataFactory; 
    }

    /**
     * Builds the factory by reflection with (Activity, Collection); the collection may be null.
     */
    private AbstractListDataFactory newListDataFactoryForUrl(Collection<Object> initListData)
    {
        return (AbstractListDataFactory)ReflectHelper.newInstance(mContentFactoryClassName
                , new Class[]{Activity.class, Collection.class}, new Object[]{this, initListData});
    }

    /**
     * Creates the loader once, with a listener that turns loader callbacks into handler messages;
     * an existing loader is returned as is.
     */
    private AsyncListDataLoader createListDataLoader()
    {
        if(mListDataLoader == null)
        {
            mListItemListener = new AsyncListDataLoader.ListItemListener() {
                @Override
                public void onListItemReady(List<AbstractListItemData> listdata, String failreason) {
                    // The map has no PARAM_FACTORY, so the handler skips page-info updates and
                    // keeps the bound rows in mCachedItems. A non-empty failreason adds error code
                    // -300, and a null list takes the failure path.
                    Map<String, Object> params=new HashMap<String, Object>();
                    params.put(PARAM_LIST, listdata);
                    params.put(PARAM_FROMCACHE, false);
                    if(failreason != null && failreason.length() > 0)
                    {
                        params.put(PARAM_REASON, failreason);
                        params.put(PARAM_ERRORCODE, -300);
                    }

                    // mLoading is set before posting so no new page load starts until the handler
                    // clears it.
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

            mListDataLoader = (AsyncListDataLoader)ReflectHelper.newInstance(mContentFactoryClassName
                    , new Class[]{Activity.class, AsyncListDataLoader.ListItemListener.class}, new Object[]{this, mListItemListener});
            mFactoryOnCreatedCalled = false;
        }

        return mListDataLoader;
    }

    /**
     * Shows the memory factory's items; see startLoadContentFromMemoryWitchCheck.
     */
    private void startLoadContentFromMemory(Collection<Object> listdata)
    {
        getIntent();
        startLoadContentFromMemoryWitchCheck(listdata);
    }

    /**
     * Ensures the memory factory exists and has had onActivityCreate, cancels any running load,
     * then posts the factory's items as cached data. With null items nothing is posted.
     */
    private void startLoadContentFromMemoryWitchCheck(Collection<Object> listdata)
    {
        mListDataFactory = createListDataFactoryForMemory(listdata);
        if(mListDataFactory != null)
        {
            if(!mFactoryOnCreatedCalled)
            {
                mListDataFactory.onActivityCreate(null);
                mFactoryOnCreatedCalled = true;
            }

            if(mLoading)
            {
                cancel();
            }

            List<AbstractListItemData> listitems = ((AbstractMemListDataFactory)mListDataFactory).readItems();
            AspLog.w(TAG, "startLoadContentFromMemory listitems="+listitems);

            if(listitems != null)
            {
                // Old rows are cleared and a queued MSG_LISTDATA_READY is removed so only this
                // list is bound.
                if(mListAdapter != null)
                {
                    mListAdapter.clearDataList();
                }

                mLoading=true;
                mHandler.removeMessages(MSG_LISTDATA_READY);

                Map<String, Object> params=new HashMap<String, Object>();
                params.put(PARAM_LIST, listitems);
                params.put(PARAM_FROMCACHE, true);
                Message msg = mHandler.obtainMessage(MSG_LISTDATA_READY, params);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Starts a URL load with an existing parser, on a retry, or a new one. With updateCachedItem
     * set or during a background refresh it fetches the first page without the cache, alongside
     * any normal load; otherwise it requests the next page and arms a timeout.
     */
    private void startLoadContentFromUrl(AbstractDataParser parser
            , boolean updateCachedItem)
    {
        // A passed parser is reused as is, so its fail count carries over between retries.
        if(parser != null 
                && (mListDataFactory instanceof AbstractJsonListDataFactory 
                       || mListDataFactory instanceof AbstractXMLListDataFactory))
        {
            AbstractJsonListDataFactory jfactory = null;
            AbstractXMLListDataFactory xfactory = null;
            if(parser instanceof MyJsonDataParser)
            {
                jfactory = ((MyJsonDataParser)parser).mFactory;
            } 
            else if(parser instanceof MyXMLDataParser)
            {
                xfactory = ((MyXMLDataParser)parser).mFactory;
            } 
        }
        else
        {
            // Without a parser the URL factory is created if needed and a parser of the matching
            // kind wraps it; a factory of neither kind leaves the parser null.
            AbstractListDataFactory factory = createListDataFactoryForUrl(mInitListData);
            if(factory == null)
            {
                AspLog.e(TAG, "startLoadContentFromUrl create factory fail!");
                return;
            }

            if(factory instanceof AbstractJsonListDataFactory)
                parser = new MyJsonDataParser((AbstractJsonListDataFactory)factory, updateCachedItem);
            else if(factory instanceof AbstractXMLListDataFactory)
                parser = new MyXMLDataParser((AbstractXMLListDataFactory)factory, updateCachedItem);
        }

        // The parser goes into the field for its kind so cancel can reach it.
        if(updateCachedItem)
            mReplaceDataParser = parser;
        else mDataParser = parser;
        if(!mFactoryOnCreatedCalled)
        {
            mListDataFactory.onActivityCreate(null);
            mFactoryOnCreatedCalled = true;
        }

        String loadingUrl;
        HttpEntity req_entity;
        // The cache is bypassed for replace loads and background refreshes so the network copy is
        // fetched.
        boolean donuse_cache = updateCachedItem || isRefreshingBackground();

        // This branch loads mContentUrl with page 0's entity, does not touch mLoading or
        // mLoadingUrl and posts no timeout, so it can run next to a normal load.
        if(updateCachedItem || isRefreshingBackground())
        {
            loadingUrl = mContentUrl;
            AspLog.w(TAG, "startLoadContent url="+loadingUrl+",dontusecache="+updateCachedItem);
            DataLoader loader = DataLoader.getDefault(this);
            req_entity = mListDataFactory.getRequestEntity(loadingUrl, 0);
            // A null request entity loads the URL with a null String body; otherwise the entity is
            // passed to the loader.
            if(req_entity == null)
            {
                loader.loadUrl(loadingUrl, (String)null, getHttpHeaderMaker(), parser, donuse_cache);
            }
            else
            {
                loader.loadUrl(loadingUrl, req_entity, getHttpHeaderMaker(), parser, donuse_cache);
            }
        }
        else
        {
            // A normal load first cancels any running one, since only one normal load is tracked.
            if(mLoading)
            {
                cancel();
            }

            mLoading=true;
            // The factory maps the content URL and current page number to the request URL;
            // totalRows from the first page is passed, or -1 when unknown.
            loadingUrl = mListDataFactory.getNextPageUrl(mContentUrl, mCurrentPageNo
                    , mFirstPage != null ? mFirstPage.totalRows : -1);
            mLoadingUrl=loadingUrl;
            req_entity = mListDataFactory.getRequestEntity(mLoadingUrl, mCurrentPageNo);
            // Decides which timeout to arm. The content URL itself with no entity, or at page 0,
            // counts as a first-page load; anything else is a next-page load and shows the footer
            // indicator. Example: page 0 posting to the content URL arms MSG_LOAD_FIRST, while
            // page 2 sent to the same URL with an entity arms MSG_LOAD_NEXT.
            if(mLoadingUrl.equals(mContentUrl)
                    && (req_entity == null || mCurrentPageNo <= 0))
            {
                mHandler.removeMessages(MSG_LOAD_FIRST);
                mHandler.removeMessages(MSG_LOAD_NEXT);
                Message msg=mHandler.obtainMessage(MSG_LOAD_FIRST);
                // If no result removes it within MAX_LOAD_TIMEOUT, the handler treats the load as
                // timed out.
                mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
            }
            else
            {
                showDynloadingIndicator();
                mHandler.removeMessages(MSG_LOAD_FIRST);
                mHandler.removeMessages(MSG_LOAD_NEXT);
                Message msg = mHandler.obtainMessage(MSG_LOAD_NEXT);
                mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);
            }

            AspLog.w(TAG, "startLoadContent url="+mLoadingUrl+",dontusecache="+updateCachedItem);
            DataLoader loader = DataLoader.getDefault(this);
            if(req_entity == null)
            {
                loader.loadUrl(mLoadingUrl, (String)null, getHttpHeaderMaker(), parser, donuse_cache);
            }
            else
            {
                loader.loadUrl(mLoadingUrl, req_entity, getHttpHeaderMaker(), parser, donuse_cache);
            }
        }
    }

    /**
     * Normal, not cache-replacing, URL load with a new parser.
     */
    private void startLoadContentFromUrl()
    {
        startLoadContentFromUrl(false);
    }

    /**
     * Starts a URL load with a new parser; true means a replace load of the first page.
     */
    private void startLoadContentFromUrl(boolean updateCachedItem)
    {
        getIntent();
        startLoadContentFromUrl(null, updateCachedItem);
    }

    private void startLoadContentFromLoader()
    {
        getIntent();
        startLoadContentFromLoaderWithCheck();
    }

    /**
     * Restarts the loader: an existing one is cancelled, the rows are cleared and a MSG_LOAD_FIRST
     * timeout is armed, since every loader run is treated as a first-page load.
     */
    private void startLoadContentFromLoaderWithCheck()
    {
        if(mListDataLoader == null)
        {
            mListDataLoader = createListDataLoader();
        }
        else
        {
            mListDataLoader.cancel();
        }
        if(mListAdapter != null)
        {
            mListAdapter.clearDataList();
        }

        if(!mFactoryOnCreatedCalled)
        {
            mListDataLoader.onActivityCreate(null);
            mFactoryOnCreatedCalled = true;
        }

        mLoading=true;
        AspLog.w(TAG, "startLoadContentFromLoader stack=");

        mHandler.removeMessages(MSG_LOAD_FIRST);
        Message msg=mHandler.obtainMessage(MSG_LOAD_FIRST);
        mHandler.sendMessageDelayed(msg, MAX_LOAD_TIMEOUT);

        mListDataLoader.startLoader();
    }

    /**
     * Stops the normal load only while mLoading is set: hides the footer indicator, removes both
     * timeouts, cancels the parser and then the network request for mLoadingUrl or the loader, and
     * clears mLoading. A replace parser is cancelled and dropped in every case.
     */
    private void cancel()
    {
        if(mLoading)
        {
            hideDynloadingIndicator();
            mHandler.removeMessages(MSG_LOAD_NEXT);
            mHandler.removeMessages(MSG_LOAD_FIRST);
            if(mDataParser != null)
                mDataParser.cancel();

            if(mDataFromType != DATA_FROM_LOADER)
            {
                DataLoader loader = DataLoader.getDefault(this);
                loader.cancel(mLoadingUrl, (String)null);
            }
            else
            {
                if(mListDataLoader != null)
                    mListDataLoader.cancel();
            }
            mLoading=false;
        }

        if(mReplaceDataParser != null)
        {
            mReplaceDataParser.cancel();
            mReplaceDataParser = null;
        }
    }

    /**
     * Shows the footer loading indicator; does nothing before an adapter and list exist. Off the
     * UI thread it removes a pending hide and posts MSG_SHOW_DYNLOADING instead.
     */
    private void showDynloadingIndicator()
    {
        if(mListAdapter == null || mListView == null) return;
        if(!isUIThread())
        {
            mHandler.removeMessages(MSG_HIDE_DYNLOADING);
            Message msg = mHandler.obtainMessage(MSG_SHOW_DYNLOADING);
            msg.sendToTarget();
            return;
        }

        // Lists other than GridView use the adapter footer: the view is inflated and set once, and
        // later calls only make it visible again.
        if(!(mListView instanceof GridView))
        {
            if(mDynLoadingIndicatorView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                mDynLoadingIndicatorView = inflater.inflate(R.layout.uif_dyn_loadingitem, null);

                View retrybtn = mDynLoadingIndicatorView.findViewById(R.id.imageButton_retry);
                if(retrybtn != null) {
                    // The footer's retry button hides the indicator and asks for the next page
                    // again.
                    retrybtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideDynloadingIndicator();
                            tryLoadNextPageContent();
                        }
                    });
                }

                mListAdapter.setFooterView(mDynLoadingIndicatorView);
            }
            else
            {
                mListAdapter.setFooterViewVisible(View.VISIBLE);
            }
        }
        else if(mFooterContainer != null)
        {
            // A GridView with a footer container hosts the indicator there, inflated once against
            // that container; without such a container nothing is added.
            if(mDynLoadingIndicatorView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                mDynLoadingIndicatorView = inflater.inflate(R.layout.uif_dyn_loadingitem, mFooterContainer, false);

                View retrybtn = mDynLoadingIndicatorView.findViewById(R.id.imageButton_retry);
                if(retrybtn != null ) {
                    retrybtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tryLoadNextPageContent();
                        }
                    });
                }
            }

            // The view is added only when it has no parent, so repeated calls don't add it twice.
            ViewParent vp = mDynLoadingIndicatorView.getParent();
            if(vp == null)
            {
                mFooterContainer.removeAllViews();
                mFooterContainer.addView(mDynLoadingIndicatorView);
            }
            mFooterContainer.setVisibility(View.VISIBLE);
        }

        // Switches to the loading half and records the time for the minimum display rule.
        showDynLoadingErrorView(true);
        mShowDynloadingStartTime = System.currentTimeMillis();
    }

    /**
     * Toggles the footer between its loading row and its error row with the retry button; missing
     * sub-views are skipped.
     */
    private void showDynLoadingErrorView(boolean showloading)
    {
        if(mDynLoadingIndicatorView != null)
        {
            View loadingView = mDynLoadingIndicatorView.findViewById(R.id.linearLayout_loadingitem);
            View errView = mDynLoadingIndicatorView.findViewById(R.id.linearLayout_loaderroritem);
            if(showloading)
            {
                if(errView != null) errView.setVisibility(View.GONE);
                if(loadingView != null) loadingView.setVisibility(View.VISIBLE);
            }
            else
            {
                if(errView != null) errView.setVisibility(View.VISIBLE);
                if(loadingView != null) loadingView.setVisibility(View.GONE); 
            }

            if(mListView instanceof GridView)
            {
                mListView.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        scrollToBottom();
                    }
                });
            }
        }
    }

    /**
     * Hides at once, without the minimum display time.
     */
    private void hideDynloadingIndicator()
    {
        hideDynloadingIndicator(true);
    }

    /**
     * Hides the footer indicator; with rightnow false it stays until MIN_DYNLOADING_TIME has
     * passed since it was shown. Example: hidden 1200 ms after being shown, dur is 1200, so a hide
     * is re-posted after 1800 ms; that message has arg1 0, and by then dur is at least 3000, so it
     * hides.
     */
    private void hideDynloadingIndicator(boolean rightnow)
    {
        if(mListAdapter == null) return;
        if(mDynLoadingIndicatorView == null) return;

        // Off the UI thread a pending show is removed and the hide posted with rightnow in arg1.
        if(!isUIThread())
        {
            mHandler.removeMessages(MSG_SHOW_DYNLOADING);
            Message msg = mHandler.obtainMessage(MSG_HIDE_DYNLOADING);
            msg.arg1=rightnow?1:0;
            msg.sendToTarget();
            return;
        }

        long dur=System.currentTimeMillis()-mShowDynloadingStartTime;
        // A non-positive duration, such as after a clock change, hides at once rather than
        // waiting.
        if(rightnow || dur >= MIN_DYNLOADING_TIME||dur<=0)
        {
            if(!(mListView instanceof GridView))
            {
                mListAdapter.setFooterViewVisible(View.GONE);
            }
            else
            {
                if(mFooterContainer != null)
                {
                    mFooterContainer.setVisibility(View.GONE);
                }
            }
        } else
        {
            // The pending show is removed so the footer cannot reappear before the delayed hide.
            mHandler.removeMessages(MSG_SHOW_DYNLOADING);
            Message msg = mHandler.obtainMessage(MSG_HIDE_DYNLOADING);

            dur=MIN_DYNLOADING_TIME-dur;
            mHandler.sendMessageDelayed(msg, dur);
            AspLog.w(TAG, "hideDynloadingIndicator will be executed again after "+dur+"ms");
        }
    }

    /**
     * True when the activity is neither paused nor finishing; decides whether timeout feedback is
     * shown.
     */
    protected boolean isVisible()
    {
        return !isInPause() && !isFinishing();
    }

    /**
     * Runs UI-side work posted by parsers, the loader listener, timeouts and off-thread callers;
     * binding and the page counter change here.
     */
    private final class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case MSG_SHOW_DYNLOADING:
                showDynloadingIndicator();
                break;
            case MSG_HIDE_DYNLOADING:
                hideDynloadingIndicator(msg.arg1 == 1);
                break;
            // Load timeout: the load is cancelled and the full-screen indicator hidden, and with
            // nothing bound a full error with code -103 is shown. A visible screen switches the
            // footer to its retry row for a next-page timeout, or hides the footer, shows a short
            // toast and ends any pull refresh as failed for a first-page timeout.
            case MSG_LOAD_FIRST:
            case MSG_LOAD_NEXT:
                cancel();
                AspLog.w(TAG, "loading timeout message="+msg.what+",pageno="+mCurrentPageNo);
                hideLoadingIndicator();
                if(mCurrentPageNo == 0)
                {
                    showErrorMsg( getString(R.string.text_networkerror1), -103, false);
                }

                if(isVisible())
                {
                    if(msg.what == MSG_LOAD_NEXT)
                    {
                        showDynLoadingErrorView(false);
                    }
                    else
                    {
                        hideDynloadingIndicator();

                        ToastUtil.showCommonToast(ListBrowserActivity.this, "抱歉！获取页面超时", Toast.LENGTH_SHORT);
                        if(mRefreshListener != null && (isRefreshingBackground() || mCurrentPageNo == 0)) {
                            mRefreshListener.onRefreshComplete(false);
                            mRefreshBackground = false;
                        }
                    }
                }
                else
                {
                    hideDynloadingIndicator();
                }
                break;
            case MSG_EMPTY_LISTVIEW:
                emptyListView();
                break;
            case MSG_ADD_LISTVIEW:
                addListView((List<AbstractListItemData>)msg.obj, msg.arg1 == 1);
                break;
            case MSG_DO_REFRESH:
                doRefresh();
                break;
            case MSG_DO_REFRESH_BACKGROUND:
                doRefreshBackground();
                break;
            case MSG_CHECK_IFLOAD_NEXTPAGE:
                tryLoadNextPageContent();
                break;
            case MSG_LISTDATA_READY:
            {
                // A null list in the map means the load failed; PARAM_FACTORY is absent for memory
                // and loader results.
                Map<String, Object> params=(Map<String, Object>)msg.obj;
                List<AbstractListItemData> listdata= (List<AbstractListItemData>)params.get(PARAM_LIST);
                Boolean bVal = (Boolean)params.get(PARAM_FROMCACHE);
                boolean fromcache = bVal != null ? bVal.booleanValue() : false;
                bVal = (Boolean)params.get(PARAM_REPLACE_CACHEITEMS);
                boolean replaceCachedItems = (bVal != null) ? bVal.booleanValue() : false;

                AbstractListDataFactory factory = (AbstractListDataFactory)params.get(PARAM_FACTORY);
                String failreason=(String)params.get(PARAM_REASON);
                // Normal result, not a replacement for cached rows.
                if(!replaceCachedItems)
                {
                    if(listdata != null)
                    {
                        // The timeout for the current page kind is removed since the result
                        // arrived.
                        mHandler.removeMessages(mCurrentPageNo > 0 ? MSG_LOAD_NEXT : MSG_LOAD_FIRST);
                        PageInfo newPageInfo = factory != null ? factory.getPageInfo() : null;
                        // No adapter means nothing is on screen, so the result is treated as the
                        // first page.
                        if(mListAdapter == null)
                        {
                            mCurrentPageNo = 0;
                        }

                        // A background refresh restarts at page 0 when the response is page 1 or
                        // carries no page info.
                        if(isRefreshingBackground() && 
                                (newPageInfo == null 
                                || (newPageInfo != null && newPageInfo.curPage == 1)))
                        {
                            mCurrentPageNo = 0; 
                        }

                        // Drops responses for pages already bound. Example: with two pages bound,
                        // a response with curPage 2 is thrown away and one with curPage 3 is
                        // bound.
                        if(newPageInfo != null 
                                && newPageInfo.curPage <= mCurrentPageNo)
                        {
                            AspLog.w(TAG, "Throw away wrong data.");
                        }
                        else
                        {
                            // Page info is taken while at most one page is bound, so both the
                            // first and the second response can set mFirstPage.
                            if(factory != null && mCurrentPageNo <= 1)
                            {
                                mFirstPage = newPageInfo;
                            }
                            // The page counter advances only after binding, so bindDataList and
                            // tryAddBottomHint see the count before this page.
                            bindDataList(listdata, fromcache, replaceCachedItems);
                            ++mCurrentPageNo;

                            if(factory != null)
                            {
                                boolean canReplaceCache = false;
                                if(factory instanceof AbstractJsonListDataFactory)
                                {
                                    canReplaceCache = ((AbstractJsonListDataFactory)factory).canReplaceCache();
                                }
                                else if(factory instanceof AbstractXMLListDataFactory)
                                {
                                    canReplaceCache = ((AbstractXMLListDataFactory)factory).canReplaceCache();
                                }

                                // A first page shown from cache by a factory that allows
                                // replacement, loaded from an HTTP URL, is copied into
                                // mCachedItems and reloaded from the network; the replace result
                                // later swaps these rows in place.
                                if(mCurrentPageNo <= 1 
                                        && fromcache&&!replaceCachedItems
                                        && canReplaceCache 
                                        && Utils.isHttpUrl(mLoadingUrl))
                                {
                                    mCachedItems = new CopyOnWriteArrayList<AbstractListItemData>(listdata);
                                    startLoadContentFromUrl(null, true);
                                }
                            }
                            else
                            {
                                // Results without a factory, from memory or the loader, keep a
                                // copy of their rows as the cached set.
                                mCachedItems = new CopyOnWriteArrayList<AbstractListItemData>(listdata);
                            }
                        }
                    }
                    else
                    {
                        // Failure: the error code defaults to -300. With nothing bound the
                        // full-screen error shows the reason; otherwise the footer switches to its
                        // retry row and the loaded pages stay.
                        hideLoadingIndicator();
                        Integer errorcode = (Integer)params.get(PARAM_ERRORCODE);
                        int errcode = (errorcode == null) ? -300 : errorcode.intValue();
                        if(mCurrentPageNo == 0)
                        {
                            hideDynloadingIndicator();
                            showErrorMsg(failreason, errcode, false);
                        }
                        else
                        {
                            showDynLoadingErrorView(false);
                        }
                    }

                    // Both outcomes end the normal load, which allows the next one.
                    mDataParser = null;
                    mLoading = false;
                }
                else
                {
                    // Replacement result: only a non-null list is bound, swapping the cached rows
                    // and updating mFirstPage; a failed replacement leaves the cached rows on
                    // screen and the replace parser set.
                    if(listdata != null)
                    {
                        PageInfo pageInfo = factory != null ? factory.getPageInfo() : null;
                        bindDataList(listdata, fromcache, replaceCachedItems);
                        if(pageInfo != null)
                            mFirstPage = pageInfo;
                        mReplaceDataParser=null;
                    }
                }


                // Pull-refresh completion is reported only during a background refresh or while no
                // page is bound; it counts as success when the list is non-empty.
                if(mRefreshListener != null && (isRefreshingBackground() || mCurrentPageNo == 0)) {
                    mRefreshListener.onRefreshComplete(listdata != null && listdata.size() > 0);
                    mRefreshBackground = false;
                }
                break;
            }
            // Row operations posted from other threads; arg1 carries the position.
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
     * Feeds JSON responses to one factory and reports the result to the handler. One instance may
     * be reused for retries, so mFailCount counts across them; mReplaceCachedItems marks the
     * parser of a reload that replaces cached first-page rows.
     */
    final class MyJsonDataParser extends JsonBaseParser
    {
        private AbstractJsonListDataFactory mFactory;
        private boolean mReplaceCachedItems;
        private int mFailCount = 0;

        public MyJsonDataParser(AbstractJsonListDataFactory factory, boolean replaceCachedItems)
        {
            super(ListBrowserActivity.this);
            mFactory=factory;
            mReplaceCachedItems = replaceCachedItems;
        }

        /**
         * The factory sees the raw response and whether it came from a POST before the body is
         * parsed.
         */
        @Override
        public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
            boolean ispost = false;
            HttpRequestBase req = getHttpRequest();
            if(req != null)
            {
                if("POST".equals(req.getMethod()))
                {
                    ispost = true;
                }
            }
            mFactory.onHttpResponse(httpresp, ispost);
            super.doParse(url, httpresp, is, postData);
        }

        /**
         * Reads items through the factory, decides whether an empty result means no data, a
         * factory error or a network error, retries some failures and posts MSG_LISTDATA_READY.
         * For a normal load the returned flag is true only when items were read and the response
         * is page 1 or has no page info; for a replace load it is true when any items were read.
         */
        @Override
        protected boolean parseJsonData(JsonObjectReader jsonReader, String reason, boolean fromcache) throws UniformErrorException
        {
            List<AbstractListItemData> datalist = null;
            int errcode = getErrorCode();
            boolean avail = false;
            boolean success = false;

            if(jsonReader != null)
            {
                try {
                    // The normal and the replace parser can wrap the same factory, so reads are
                    // serialized on it.
                    synchronized(mFactory)
                    {
                        datalist = mFactory.readItems(jsonReader, fromcache);
                    }
                    avail =  datalist != null && datalist.size() > 0;

                    // An empty page on page 0 with no reported error follows the factory's jump
                    // rule, or shows the no-match view, clears mLoading and the background-refresh
                    // flag and posts only the end of a pull refresh. On later pages it
                    // counts as a network error -300. A reported error with its own item is shown
                    // full screen on page 0. On later pages it sets the fail count to the limit so
                    // no retry follows.
                    if(!avail)
                    {
                        if(!mReplaceCachedItems)
                        {
                            ErrorInfo errInfo = mFactory.checkErrorIfOccured();
                            if(errInfo == null)//No error occured
                            {
                                if(mCurrentPageNo == 0)
                                {
                                    if(datalist == null) datalist = new ArrayList<AbstractListItemData>();
                                    if(datalist.size() == 0)
                                    {
                                        JumpRule nextJumpRule = mFactory.getNextJumpRuleIfNoData();
                                        if(nextJumpRule != null)
                                        {
                                            // jumpTo returns true for any non-null rule, so
                                            // parsing ends here and the jump's refresh reloads the
                                            // list.
                                            if(jumpTo(nextJumpRule))
                                                return false;
                                        }
                                        else
                                        {
                                            NoMatchListItemData noMatchItem = new NoMatchListItemData(ListBrowserActivity.this);
                                            removeMessages();
                                            hideLoadingIndicator();
                                            hideDynloadingIndicator();
                                            mLoading = false;
                                            mRefreshBackground = false;
                                            showErrorMsg(noMatchItem);
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(mRefreshListener != null)
                                                        mRefreshListener.onRefreshComplete(false);
                                                }
                                            });
                                            return false;
                                        }
                                    }
                                }
                                else
                                {
                                    reason=getString(R.string.text_networkerror2);
                                    datalist = null;
                                    if(errcode == 0) errcode = -300;
                                }
                            }
                            else
                            {
                                // A factory error that brings its own row replaces the whole
                                // screen on page 0.
                                if(errInfo.getErrorListItemData() != null)
                                {
                                    if(mCurrentPageNo == 0)
                                    {
                                        removeMessages();
                                        hideLoadingIndicator();
                                        hideDynloadingIndicator();
                                        showErrorMsg(errInfo.getErrorListItemData());
                                        return false;
                                    }
                                    else
                                    {
                                        // On later pages the fail count is set to the limit, so
                                        // the retry check below lets the error through.
                                        mFailCount = MAX_FAIL_COUNT;
                                        reason=getString(R.string.text_networkerror2);
                                        datalist = null;
                                        if(errcode == 0) errcode = -300;
                                    }
                                }
                                else
                                {
                                    // An error without its own row supplies the code and reason
                                    // shown by the handler.
                                    errcode = errInfo.getErrorCode();
                                    reason = errInfo.getReason();
                                }
                            }
                        } 
                        else
                        {
                            // An empty replace load is a network error with code -300, and the
                            // cached rows stay.
                            reason=getString(R.string.text_networkerror2);
                            datalist = null;
                            if(errcode == 0) errcode = -300;
                        }
                    }
                    success = avail;
                } catch (IOException e) {
                    // Read failures get code -301 unless the response already set one; the request
                    // headers are logged.
                    HttpRequestBase req = getHttpRequest();
                    URI uri = req != null ? req.getURI() : null;
                    AspLog.e(TAG, "readFromJson fail2:reason="+e+",uri="+uri);
                    if(req != null)
                    {
                        AspLog.h(TAG, "readFromJsonfail2", req.getAllHeaders());
                    }
                    reason=getString(R.string.text_networkerror2);
                    //Show error UI
                    datalist = null;
                    if(errcode == 0) errcode = -301;
                } catch(UniformErrorException e){
                    // Pending messages are removed and the exception is passed on to the caller of
                    // this method.
                    removeMessages();
                    throw e;
                } catch(Exception e)
                {
                    // With logging enabled the exception text is appended to the reason shown to
                    // the user.
                    reason=getString(R.string.text_networkerror2);
                    //Show error UI
                    if(AspLog.isPrintLog){
                        AspLog.e(TAG, "readFromJson fail3:reason="+e+",trace="+Log.getStackTraceString(e));
                        reason+="\n,"+e;
                    }
                    datalist = null;
                    if(errcode == 0) errcode = -301;
                }
            }

            //If load canceled,don't load next page.
            if(mBeCancel)
            {
                // Cancelled: the response code and mLoading are reset and nothing is posted, so
                // the handler binds nothing.
                mRespCode = 0;
                mLoading = false;
                return success;
            }

            // Retries failures with a negative code while under MAX_FAIL_COUNT, but only when the
            // data came from cache or the response code was not 200. Example: a cached read fails,
            // mFailCount becomes 1 and the same parser reloads; a second failure makes it 2, the
            // limit, and the error is reported. A 200 network response with bad content is
            // reported at once and resets the count.
            if(!avail && errcode < 0 && mFailCount < MAX_FAIL_COUNT)
            {
                if(fromcache || mRespCode != 200)
                {
                    ++mFailCount;
                    AspLog.w(TAG, "parseJsonData fail,count="+mFailCount+",try again.url="+mLoadingUrl
                            +",replacecacheditems="+mReplaceCachedItems
                            +",reason="+reason);
                    // Clearing mLoading first stops startLoadContentFromUrl from calling cancel,
                    // which would cancel this very parser through mDataParser.
                    if(!mReplaceCachedItems)
                    {
                        mLoading = false;
                    }
                    startLoadContentFromUrl(this, mReplaceCachedItems);
                    return success;
                }
                mFailCount = 0;
            }
            else
            {
                mFailCount = 0;
            }

            // A replace result builds its row views into the recycler on this parser's thread
            // before posting.
            if(mReplaceCachedItems)
            {
                if(datalist != null && datalist.size() > 0)
                {
                    preloadItems(datalist, fromcache, true);
                }
            }

            Map<String, Object> params=new HashMap<String, Object>();
            // An empty list is sent as null so the handler takes the failure path.
            params.put(PARAM_LIST, (datalist != null && datalist.size() > 0) ? datalist : null);
            params.put(PARAM_FACTORY, mFactory);
            params.put(PARAM_ERRORCODE, errcode);
            if(reason != null)
            {
                params.put(PARAM_REASON, reason);
            }
            params.put(PARAM_FROMCACHE, fromcache);
            params.put(PARAM_REPLACE_CACHEITEMS, mReplaceCachedItems);

            // Normal loads remove the timeouts here as well, since the handler may run later.
            if(!mReplaceCachedItems)
            {
                mHandler.removeMessages(MSG_LOAD_NEXT);
                mHandler.removeMessages(MSG_LOAD_FIRST);

                PageInfo pageInfo = mFactory.getPageInfo();
                success &= (pageInfo == null || pageInfo.curPage == 1);
            }

            Message msg=mHandler.obtainMessage(MSG_LISTDATA_READY, params);
            msg.sendToTarget();
            return success;
        }
    }

    /**
     * Same flow as MyJsonDataParser for XML factories, with a retry limit of 3 and no response
     * hook, no jump rule and no preloading; an empty first page gets a NoMatchListItemData row
     * bound as data instead of an error view.
     */
    final class MyXMLDataParser extends XMLBaseParser
    {

        /**
         * Hides the outer MAX_FAIL_COUNT within this parser.
         */
        final int MAX_FAIL_COUNT=3;
        private AbstractXMLListDataFactory mFactory;
        private boolean mReplaceCacheItems;
        private int mFailCount=0;

        public MyXMLDataParser(AbstractXMLListDataFactory factory, boolean replaceCachedItems)
        {
            super(ListBrowserActivity.this);
            mFactory=factory;
            mReplaceCacheItems = replaceCachedItems;
        }

        @Override
        protected boolean parseXMLData(String xmldata, String reason, boolean fromcache)
        {
            List<AbstractListItemData> datalist = null;
            int errcode = getErrorCode();
            boolean avail = false;
            boolean success = false;

            if(xmldata != null)
            {
                try {
                    if (AspLog.isPrintLog) {
                        AspLog.d(TAG, "parseXMLData:");
                        AspLog.d(TAG, xmldata.toString());
                    }
                    synchronized(mFactory)
                    {
                        datalist = mFactory.readItems(xmldata);
                    }
                    avail =  datalist != null && datalist.size() > 0;

                    if(!avail)
                    {
                        if(!mReplaceCacheItems)
                        {
                            ErrorInfo errInfo = mFactory.checkErrorIfOccured();
                            if(errInfo == null) {
                                if(mCurrentPageNo == 0)
                                {
                                    if (datalist == null) datalist = new ArrayList<AbstractListItemData>();
                                    if (datalist.size() == 0) {
                                        // The no-match row goes into the list, so the handler
                                        // binds it like data while avail stays false.
                                        datalist.add(new NoMatchListItemData(ListBrowserActivity.this));
                                    }
                                }
                                else
                                {
                                    reason=getString(R.string.text_networkerror3);
                                    datalist = null;
                                    if(errcode == 0) errcode = -300;
                                }
                            }
                            else
                            {
                                errcode = errInfo.getErrorCode();
                                reason = errInfo.getReason();
                            }
                        }
                        else
                        {
                            // An empty replace load is reported with code -301.
                            reason=getString(R.string.text_networkerror4);
                            datalist = null;
                            if (errcode == 0) errcode = -301;
                        }
                    }
                    success = avail;
                } catch (Exception e) {
                    AspLog.e(TAG, "parseXMLData fail:reason=" + e.getMessage());
                    reason=getString(R.string.text_networkerror3);
                    //Show error UI
                    datalist = null;
                    if(errcode == 0) errcode = -301;
                }
            }

            //If load canceled,don't load next page.
            if(mBeCancel)
            {
                // Cancelled loads post nothing and return false.
                mRespCode = 0;
                mLoading = false;
                return false;
            }

            // Same retry rule as the JSON parser, with up to three retries.
            if(!avail && errcode < 0 && mFailCount < MAX_FAIL_COUNT)
            {
                if(fromcache || mRespCode != 200)
                {
                    ++mFailCount;
                    AspLog.w(TAG, "parseXMLData fail,try again.url="+mLoadingUrl
                            +",replacecacheditems="+mReplaceCacheItems
                            +",reason="+reason);
                    if(!mReplaceCacheItems)
                    {
                        mLoading = false;
                    }
                    startLoadContentFromUrl(this, mReplaceCacheItems);
                    return false;
                }
                mFailCount = 0;
            }
            else
            {
                mFailCount = 0;
            }

            Map<String, Object> params=new HashMap<String, Object>();
            // Unlike the JSON parser the list is posted as is; only a null list takes the failure
            // path in the handler.
            params.put(PARAM_LIST, datalist);
            params.put(PARAM_FACTORY, mFactory);
            params.put(PARAM_ERRORCODE, errcode);
            if(reason != null)
            {
                params.put(PARAM_REASON, reason);
            }
            params.put(PARAM_FROMCACHE, fromcache);
            params.put(PARAM_REPLACE_CACHEITEMS, mReplaceCacheItems);


            if(!mReplaceCacheItems)
            {
                mHandler.removeMessages(MSG_LOAD_NEXT);
                mHandler.removeMessages(MSG_LOAD_FIRST);
                // Success also requires that no page was bound when parsing finished.
                success &= (mCurrentPageNo == 0);
            }

            Message msg=mHandler.obtainMessage(MSG_LISTDATA_READY, params);
            msg.sendToTarget();

            return success;
        }
    }

    /**
     * Forwards scroll events to the factory, or to the loader when there is no factory, and to
     * FlingObserver, and decides when scrolling should load the next page.
     */
    private final class MyOnScrollListener implements AbsListView.OnScrollListener
    {
        long mLastLoadTime = 0;
        /**
         * First visible position when the last scroll-triggered load started; doRefresh and
         * background binds reset it to 0.
         */
        int mLastFirstPosition = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if(mListDataFactory != null)
            {
                mListDataFactory.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            else if(mListDataLoader != null)
            {
                mListDataLoader.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(mListDataFactory != null)
            {
                mListDataFactory.onScrollStateChanged(view, scrollState);
            }
            else if(mListDataLoader != null)
            {
                mListDataLoader.onScrollStateChanged(view, scrollState);
            }

            FlingObserver.getInstance().onScrollStateChanged(view, scrollState);

            // Checks at most once every 2000 ms, and only when scrolling stops or a fling starts.
            if((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) 
                    && System.currentTimeMillis() - mLastLoadTime >= 2000) {

                int firstVPos = view.getFirstVisiblePosition();
                int lastVPos = view.getLastVisiblePosition();

                ListAdapter adapter = getListAdapter();
                // ListView positions count header and footer rows, so they are added to the
                // adapter count.
                int itemCount = adapter != null ? adapter.getCount() : 0;
                if(view instanceof ListView)
                {
                    int headerviewcount = ((ListView)view).getHeaderViewsCount();
                    int footerviewcount = ((ListView)view).getFooterViewsCount();
                    itemCount+=(headerviewcount + footerviewcount);
                }

                boolean isbottom = false;
                // Loads when the list has moved further down than at the last load, or when the
                // first row is visible and the last visible position reaches the end, meaning all
                // rows fit on screen. Example: last load at position 10 and now first visible 14,
                // so it checks; with positions 0 to 5 visible out of 6, isbottom is true.
                if(firstVPos > mLastFirstPosition || 
                        (firstVPos <= mLastFirstPosition && (isbottom = (firstVPos == 0 && lastVPos >= itemCount - 1))))
                {
                    boolean bRet = tryLoadNextPageContent();

                    if(bRet)
                    {
                        mLastLoadTime = System.currentTimeMillis();
                        // After an all-rows-visible trigger the next check waits 4000 ms instead
                        // of 2000 ms.
                        if(isbottom)
                            mLastLoadTime+=2000;
                        // Position and time are recorded only when a load actually started.
                        mLastFirstPosition = firstVPos; 
                    }
                }
            }
        }
    } 

    /**
     * Calls Utils.stopAnimationDrawable on each row view as it moves to the scrap heap.
     */
    final class MyRecyclerListener implements AbsListView.RecyclerListener
    {
        @Override
        public void onMovedToScrapHeap(View view) 
        {
            Utils.stopAnimationDrawable(view);
            if(view instanceof ViewGroup)
            {
            }
            else if(view instanceof ImageView)
            {
            }
        }
    }

    /**
     * Appends the factory's or loader's end-of-list hint row when the last page is reached. It
     * needs a non-GridView base list, more than two rows, no hint already last, and either no page
     * info or totalPage at most mCurrentPageNo + 1. Example: totalPage 3 while the third page is
     * bound, counter still 2, gives 3 <= 3, so the hint is added.
     */
    private void tryAddBottomHint()
    {
        if(mListAdapter != null)
        {
            int N = mListAdapter.getCount();
            if(!(mList instanceof GridView) && N > 2 
                    && (mFirstPage == null 
                    || (mFirstPage != null && mFirstPage.totalPage <= mCurrentPageNo + 1))
                    && !(mListAdapter.getItem(N - 1) instanceof ListDownToBottomHintItem))
            //add a line which represents the end of list
            {
                // A hint elsewhere in the list is removed first so only one remains, at the end.
                if(containBottomHintItem(null))
                {
                    removeBottomHintItem();
                }

                ListDownToBottomHintItem hintItem=null;
                if(mListDataFactory != null)
                    hintItem = mListDataFactory.createBottomHint();
                else if(mListDataLoader != null)
                    hintItem = mListDataLoader.createBottomHint();

                if(hintItem != null)
                {
                    addListItem(hintItem, N);
                }
            }
        }
    }

    /**
     * True when the adapter or the given list holds a ListDownToBottomHintItem; a null list checks
     * only the adapter.
     */
    private boolean containBottomHintItem(List<AbstractListItemData> list)
    {
        ListAdapter listAdapter = getListAdapter();
        if(listAdapter != null)
        {
            BaseAdapter adapter = (BaseAdapter)listAdapter;
            final int N = adapter.getCount();
            for(int k = 0; k < N; ++k)
            {
                if(adapter.getItem(k) instanceof ListDownToBottomHintItem) 
                {
                    return true;
                }
            }
        }

        if(list != null)
        {
            for(AbstractListItemData m : list)
            {
                if(m instanceof ListDownToBottomHintItem) return true;
            }
        }

        return false;
    }

    /**
     * Removes the first hint row found in the adapter.
     */
    private void removeBottomHintItem()
    {
        if(mListAdapter != null)
        {
            final int N = mListAdapter.getCount();
            for(int k = 0; k < N; ++k)
            {
                Object obj = mListAdapter.getItem(k);
                if(obj instanceof ListDownToBottomHintItem) 
                {
                    removeListItem((ListDownToBottomHintItem)obj);
                    break;
                }
            }
        }
    }

    /**
     * Binds a result to the adapter: a replacement swaps the cached rows, an empty or missing
     * adapter gets the list as its first content, and otherwise page 0 replaces the rows and later
     * pages append.
     */
    private void bindDataList(List<AbstractListItemData> datalist, boolean fromcache, boolean replaceCachedItems)
    {
        AspLog.i(TAG, "bindDataList replaceCachedItems="+replaceCachedItems);
        if(replaceCachedItems)
        {
            // Swaps the cached rows for the new list through replaceWith and clears the cached
            // copy; without cached rows nothing is swapped, but the indicator still hides.
            if(mListAdapter != null && mCachedItems != null)
            {
                mListAdapter.replaceWith(mCachedItems, datalist);
                mCachedItems = null;
                tryAddBottomHint();
            }
            hideLoadingIndicator();
            onDataBound(datalist, fromcache, true);
            return;
        }

        if(!(mListAdapter != null && mListAdapter.getCount() != 0))
        {
            int maxviewtypecount = -1;
            boolean changed = false;
            List<AbstractListItemData> list = datalist;

            // The view type count comes from the factory or loader and is set before
            // setListAdapter, since Android reads an adapter's view type count when the adapter is
            // attached.
            if(mListDataFactory != null)
            {
                maxviewtypecount =  mListDataFactory.getSupportedViewTypeCount();
            }
            else if(mListDataLoader != null)
            {
                maxviewtypecount = mListDataLoader.getSupportedViewTypeCount();
            }

            if(mListAdapter == null)
            {
                // The first bind creates the adapter over this list; a re-bind into an emptied
                // adapter adds the rows and notifies.
                mListAdapter = new SimpleListAdapter<AbstractListItemData>(list);
            }
            else
            {
                mListAdapter.addDataList(list, true);
                changed = true;
            }

            if(mListViewRecycler != null)
            {
                mListAdapter.setListViewRecycler(mListViewRecycler);
            }
            if(maxviewtypecount > 0)
            {
                mListAdapter.setViewTypeCount(maxviewtypecount); 
            }
            setListAdapter(mListAdapter);

            if(mListView instanceof GridView)
            {
            }

            if(changed)
            {
                mListAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            // A background refresh restarts at page 0 and resets the scroll tracker, so these rows
            // replace the old ones.
            if(isRefreshingBackground())
            {
                mCurrentPageNo = 0;
                ((MyOnScrollListener)mOnScrollListener).mLastFirstPosition = 0;
            }
            boolean clear = mCurrentPageNo == 0;
            List<AbstractListItemData> copylist;
            copylist= datalist;

            // Page 0 replaces all rows but keeps PreloadListItemData rows, merged back at their
            // current position; later pages are appended.
            if(clear) {
                List<PreloadListItemData> preloadItems = getPreloadListItemData();
                List<AbstractListItemData> nitems = mergeListItem(copylist, preloadItems);
                mListAdapter.addDataList(nitems, clear);
            }
            else
            {
                mListAdapter.addDataList(copylist, clear);
            }
            mListAdapter.notifyDataSetChanged();
        }

        tryAddBottomHint();

        hideLoadingIndicator();
        hideDynloadingIndicator();

        // After the first or second page a next-page check is scheduled 500 ms later, so short
        // pages that don't fill the screen keep loading without a scroll.
        if(mCurrentPageNo<2)
        {
            mHandler.removeMessages(MSG_CHECK_IFLOAD_NEXTPAGE);
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_IFLOAD_NEXTPAGE, 500);
        }

        onDataBound(datalist, fromcache, false);
    }

    /**
     * For each item with no scrap view stored at its index in this list, builds its view and
     * stores it in the list view recycler. An exception stops the loop and is only logged.
     */
    private void preloadItems(final List<AbstractListItemData> datalist, final boolean fromcache, final boolean updatedata)
    {
        if(datalist != null && mListViewRecycler != null)
        {
            int k = 0;
            try{
                for(AbstractListItemData m : datalist)
                {
                    if(mListViewRecycler.getScrapView(m, k) == null)
                    {
                        View v = m.getView(k, mListView);
                        mListViewRecycler.addScrapView(m, v, k);
                    }
                    ++k;
                }
            } catch(Exception e)
            {
                AspLog.e(TAG, "preloadItems error occured, reason="+e);
            }
        }
    }

    /**
     * Hook after each bind. Queues preloading of the new rows that are not among the adapter rows
     * before the last visible position. Example: 20 new rows on a first bind with last visible
     * position 8 exclude rows 0 to 7, so 12 are preloaded through ThreadUtil.queueWork.
     */
    protected void onDataBound(final List<AbstractListItemData> datalist, final boolean fromcache, final boolean updatedata)
    {
        int firstpos = mListView.getFirstVisiblePosition();
        int lastpos = mListView.getLastVisiblePosition();
        int vcount = mListView.getChildCount();
        int total = mListView.getCount();
        if(AspLog.isPrintLog)
        {
            AspLog.i(TAG, "onDataBound firstpos="+firstpos+",lastpos="+lastpos
                    +",viewcount="+vcount+",itemtotal="+total
                    +",datacout="+(datalist != null ? datalist.size() : 0)
                    +",updatedata="+updatedata);
        }

        int N = 0;
        if(mListAdapter != null) N=mListAdapter.getCount();
        // Needs a recycler, rows in the adapter and a positive last visible position.
        if(mListViewRecycler != null && N > 0 && lastpos > 0)
        {
            final List<AbstractListItemData> preloadlist = new ArrayList<AbstractListItemData>();
            preloadlist.addAll(datalist);

            for(int k = 0; k < lastpos && k < N; ++k)
            {
                Object obj = mListAdapter.getItem(k);
                if(datalist.contains(obj))
                {
                    preloadlist.remove((AbstractListItemData)obj);
                }
            }
            if(preloadlist.size() > 0)
            {
                Runnable action = new Runnable() {
                    public void run() {
                        preloadItems(preloadlist, fromcache, updatedata);
                    }
                };
                ThreadUtil.queueWork(action);
            }
        } 
    }

    /**
     * Clears everything bound: page count, first page info, cached rows and the adapter, recycling
     * images in the list. Off the UI thread it posts MSG_EMPTY_LISTVIEW.
     */
    public void emptyListView()
    {
        if(isUIThread())
        {
            mCurrentPageNo=0;
            mFirstPage=null;
            if(mCachedItems != null)
            {
                mCachedItems.clear();
            }
            if(mListAdapter!=null)
            {
                mListAdapter.clearDataList();
                mListAdapter=null;
            }

            if(mListView != null)
            {
                Utils.recycleAllImageView(mListView);
                setListAdapter(null);
            }
        } else
        {
            Message msg = mHandler.obtainMessage(MSG_EMPTY_LISTVIEW, null);
            msg.sendToTarget();
        }
    }

    /**
     * Binds a list as fresh data, first clearing the rows when clear is set; off the UI thread the
     * flag travels in arg1.
     */
    public void addListView(List<AbstractListItemData> datalist, boolean clear)
    {
        if(isUIThread())
        {
            if(clear && mListAdapter != null)
            {
                mListAdapter.clearDataList();
            }
            bindDataList(datalist, false, false);
        } else
        {
            Message msg = mHandler.obtainMessage(MSG_ADD_LISTVIEW, datalist);
            msg.arg1 = clear ? 1 : 0;
            msg.sendToTarget();
        }
    }

    /**
     * Inserts one row. With no adapter the item becomes the first content through bindDataList.
     */
    public void addListItem(AbstractListItemData item, int position)
    {
        if(!isUIThread())
        {
            Message msg = mHandler.obtainMessage(MSG_ADD_LISTITEM, item);
            msg.arg1 = position;
            msg.sendToTarget();
            return;
        }

        if(mListAdapter == null)
        {
            List<AbstractListItemData> list = new ArrayList<AbstractListItemData>();
            list.add(item);
            bindDataList(list, true, false);
        }
        else
        {
            // A PreloadListItemData position is a logical insert position compared with those of
            // the preload rows already present; the item goes right after the last preload row
            // whose insert position is not above it, or right before the first one above it.
            // Example: preload rows A at row 0 with insert 0 and B at row 6 with insert 5:
            // position 3 lands at row 6 before B, position 7 at row 7 after B.
            if(item instanceof PreloadListItemData)
            {
                List<PreloadListItemData> preitems = getPreloadListItemData();
                if(preitems != null && preitems.size() > 0)
                {
                    int k = 0;
                    int realPos = 0;
                    for(k = 0; k < preitems.size(); k++)
                    {
                        PreloadListItemData tmpitem = preitems.get(k);
                        if(position >= tmpitem.getInsertPosition())
                        {
                            realPos = indexOfListItem(tmpitem) + 1;
                        }
                        else
                        {
                            realPos = indexOfListItem(tmpitem);
                            break;
                        }
                    }
                    position = realPos;
                }else{
                    // With no preload rows present it goes to the top.
                    position = 0;
                }

                if(position < 0)
                    position = 0;
            }

            mListAdapter.addItem(item, position);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Notifies only when the removal changed the row count.
     */
    public void removeListItem(AbstractListItemData item)
    {
        if(!isUIThread())
        {
            Message msg = mHandler.obtainMessage(MSG_DEL_LISTITEM, item);
            msg.sendToTarget();
            return;
        }

        if(mListAdapter != null)
        {
            int count = mListAdapter.getCount();
            mListAdapter.removeItem(item);
            if(count != mListAdapter.getCount())
            {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Items may be nested; the top-level parent is looked up by identity. -1 when there is no
     * adapter, no rows or no match.
     */
    public int indexOfListItem(AbstractListItemData _item)
    {
        if(mListAdapter == null) return -1;

        int count = mListAdapter.getCount();
        if(count == 0) return -1;

        AbstractListItemData item = _item;
        while(item.getParent() != null)
        {
            item = item.getParent();
        }
        for(int k = 0; k < count; ++k)
        {
            if(mListAdapter.getItem(k) == item)
            {
                return k;
            }
        }

        return -1;
    }

    /**
     * Notifies on the UI thread; adapters other than BaseAdapter are skipped.
     */
    public void notifyDataSetChanged()
    {
        Runnable action = new Runnable()
        {
            @Override
            public void run() {
                ListAdapter listAdapter = getListAdapter();
                if(listAdapter == null || !(listAdapter instanceof BaseAdapter)) return;
                BaseAdapter adapter = (BaseAdapter)listAdapter;
                adapter.notifyDataSetChanged();
            }
        };

        if(!isUIThread())
        {
            runOnUiThread(action);
        }
        else
        {
            action.run();
        }
    }

    /**
     * Redraws one visible row in place through the item's updateView instead of rebinding the
     * whole list; off-screen or out-of-range positions are ignored.
     */
    public void notifyDataChanged(final int itemPosition)
    {
        if(!isUIThread())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    notifyDataChanged(itemPosition);
                }
            });
            return;
        }

        ListAdapter listAdapter = getListAdapter();
        if(listAdapter == null || itemPosition < 0) return;

        AbsListView listView = getAbsListView();
        int headerviewcount = 0;
        if(listView instanceof ListView)
        {
            ListView lsv = (ListView)listView;
            headerviewcount=lsv.getHeaderViewsCount();
        }
        int firstvpos = listView.getFirstVisiblePosition();
        int lastvpos = listView.getLastVisiblePosition();
        if(itemPosition < firstvpos || itemPosition > lastvpos) return;
        BaseAdapter adapter = (BaseAdapter)listAdapter;

        int N = adapter.getCount();
        if(itemPosition >= N) return;

        // Example: first visible position 10, item 12 and one header row give child index 3.
        int index = itemPosition - firstvpos + headerviewcount;
        int childcount = listView.getChildCount();
        if(index >= childcount || index < 0) return;
        try
        {
            Object item = adapter.getItem(itemPosition);
            if((item instanceof AbstractListItemData)) 
            {
                View childView = listView.getChildAt(index);
                ((AbstractListItemData)item).updateView(childView, itemPosition, listView);
            }
        } catch(Exception e)
        {
            AspLog.e(TAG, "notifyDataChanged error reason="+e);
        }
    }

    /**
     * Resolves the top-level parent, finds its row by identity and updates it; an item not in the
     * list gives -1, which the position overload ignores.
     */
    public void notifyDataChanged(final AbstractListItemData _item)
    {
        if(!isUIThread())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    notifyDataChanged(_item);
                }
            });
            return;
        }

        AbstractListItemData item = _item;
        while(item.getParent() != null)
        {
            item = item.getParent();
        }
        ListAdapter listAdapter = getListAdapter();
        if(listAdapter == null || item == null) return;

        BaseAdapter adapter = (BaseAdapter)listAdapter;

        int N = adapter.getCount();
        int pos = -1;
        for(int k = 0; k < N; ++k)
        {
            if(adapter.getItem(k) == item)
            {
                pos = k;
                break;
            }
        }

        notifyDataChanged(pos); 
    }

    /**
     * True when the item's top-level parent is in the adapter and its position lies between the
     * first and last visible positions.
     */
    public boolean isInViewPort(AbstractListItemData _item)
    {
        ListAdapter listAdapter = getListAdapter();
        if(listAdapter == null || _item == null) return false;

        AbstractListItemData item = _item;
        while(item.getParent() != null)
        {
            item = item.getParent();
        }
        BaseAdapter adapter = (BaseAdapter)listAdapter;

        int N = adapter.getCount();
        int pos = -1;
        for(int k = 0; k < N; ++k)
        {
            if(adapter.getItem(k) == item)
            {
                pos = k;
                break;
            }
        }
        if(pos < 0) return false;

        AbsListView listView = getAbsListView();

        int firstvpos = listView.getFirstVisiblePosition();
        int lastvpos = listView.getLastVisiblePosition();
        if(pos < firstvpos || pos > lastvpos) return false;

        return true;
    }

    /**
     * Identity search for the item's top-level parent in the adapter.
     */
    public boolean containItem(AbstractListItemData _item)
    {
        ListAdapter listAdapter = getListAdapter();
        if(listAdapter == null || _item == null) return false;

        AbstractListItemData item = _item;
        while(item.getParent() != null)
        {
            item = item.getParent();
        }

        BaseAdapter adapter = (BaseAdapter)listAdapter;

        int N = adapter.getCount();
        for(int k = 0; k < N; ++k)
        {
            if(adapter.getItem(k) == item)
            {
                return true;
            }
        }

        return false;  
    }

    /**
     * One more than the number of pages bound.
     */
    public int getPageCount() {
        return mCurrentPageNo+1;
    }

    public int getItemCount() {
        return (mListAdapter != null) ? mListAdapter.getCount() : 0;
    }

    /**
     * Null for negative or out-of-range positions and for rows that are not AbstractListItemData.
     */
    public AbstractListItemData getItem(int position)
    {
        AbstractListItemData data;
        if(mListAdapter == null || position < 0)
        {
            data=null;
        }
        else
        {
            final int N=mListAdapter.getCount();
            if(position >= N)
            {
                data=null;
            }
            else
            {
                Object obj = mListAdapter.getItem(position);
                data=(obj instanceof AbstractListItemData) ? (AbstractListItemData)obj : null;
            }
        }
        return data;
    }

    /**
     * PARENT leaves loading and error views to the base class; CONTENT puts the view in the list's
     * place in its parent; CUSTOM_CONTENT hides every child of the content view, remembering each
     * visibility in an R.id.visibility tag, and appends the view.
     */
    public static final int FILL_TYPE_PARENT = 0, FILL_TYPE_CONTENT = 1, FILL_TYPE_CUSTOM_CONTENT = 2; 

    /**
     * Detaches a view from its ViewGroup parent; nothing happens for null or unattached views.
     */
    void removeFromParent(View view)
    {
        if(view != null)
        {
            ViewParent vp = view.getParent();
            if(vp != null && (vp instanceof ViewGroup))
            {
                ((ViewGroup)vp).removeView(view);
            }
        }
    }

    /**
     * The intent may name a ViewGroup inside the layout to serve as content view; when absent or
     * not a ViewGroup the base class choice is used.
     */
    @Override
    protected View getContentView()
    {
        int override_content_id = IntentUtil.getContentViewId(getIntent());
        View view;
        if(override_content_id > 0)
        {
            view = findViewById(override_content_id);
            if(view != null && (view instanceof ViewGroup))
            {
                return view;
            }
        }

        view = super.getContentView();
        return view;
    }

    /**
     * With preload rows in the list nothing full-screen is shown, and a background refresh shows
     * nothing either. Content fill types build the view on the UI thread; other cases use the base
     * class.
     */
    @Override
    public void showLoadingIndicator() {
        AspLog.i(TAG, "showLoadingIndicator url="+mContentUrl);
        List<PreloadListItemData> preloadItems = getPreloadListItemData();
        if(preloadItems != null && preloadItems.size() > 0)
        {
            if(mRefreshListItemData != null)
            {
                int position = indexOfListItem(mRefreshListItemData);
            }
        }
        else if(!isRefreshingBackground())
        {
            if((mLoadingIndViewFillType == FILL_TYPE_CONTENT
                    || mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                    && isUIThread())
            {
                // The indicator view comes from the base class and is detached from any earlier
                // parent before reuse.
                ensureLoadingIndicatorView();
                hideErrorMsg();

                mLoadingIndicatorView = getLoadingIndicatorView();
                removeFromParent(mLoadingIndicatorView);

                final AbsListView listView = getAbsListView();
                if(mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                {
                    ViewGroup parent = (ViewGroup)getContentView();
                    int N = parent.getChildCount();
                    for(int k = 0; k < N; ++k)
                    {
                        View childView = parent.getChildAt(k);
                        // Each child's visibility is saved in a tag so hideLoadingIndicator can
                        // restore it.
                        childView.setTag(R.id.visibility, childView.getVisibility());
                        childView.setVisibility(View.GONE);
                    }
                    parent.addView(mLoadingIndicatorView, Utils.getChildLayoutParams(parent));
                }
                else
                {
                    ViewGroup parent = (ViewGroup)listView.getParent();
                    final ViewGroup.LayoutParams lp = listView.getLayoutParams();
                    int posAt = parent.indexOfChild(listView);
                    listView.setVisibility(View.GONE);
                    // Inserted at the list's index with the list's layout params so it takes the
                    // list's place.
                    parent.addView(mLoadingIndicatorView, posAt, lp);
                }
            }
            else
                super.showLoadingIndicator();
        }
    }

    /**
     * Removes the refresh row if one is set; otherwise hides the base indicator and undoes the
     * content fill placement on the UI thread.
     */
    @Override
    public void hideLoadingIndicator() {
        AspLog.i(TAG, "hideLoadingIndicator url="+mContentUrl);
        if(mRefreshListItemData != null)
        {
            removeListItem(mRefreshListItemData);
            mRefreshListItemData = null;
        }
        else
        {
            super.hideLoadingIndicator();

            if(mLoadingIndicatorView != null
                    && (mLoadingIndViewFillType == FILL_TYPE_CONTENT
                    || mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                    && isUIThread())
            {
                // Custom content: the view is removed and each child's saved visibility restored;
                // children without the tag keep their current visibility.
                if(mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                {
                    final ViewGroup parent = (ViewGroup)getContentView();
                    removeFromParent(mLoadingIndicatorView);
                    int N = parent.getChildCount();
                    for(int k = 0; k < N; ++k)
                    {
                        View childView = parent.getChildAt(k);
                        Object visibility = childView.getTag(R.id.visibility);
                        if(visibility != null &&  visibility instanceof Integer)
                            childView.setVisibility(((Integer)visibility).intValue());
                    }
                }
                else
                {
                    final AbsListView listView = getAbsListView();
                    removeFromParent(mLoadingIndicatorView);
                    mLoadingIndicatorView=null;
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * For content fill types the indicator counts as shown while it is attached to a parent.
     */
    @Override
    public boolean loadingIndicatorIsShown() {
        boolean shown;
        if(mLoadingIndViewFillType == FILL_TYPE_CONTENT 
                || mLoadingIndViewFillType == FILL_TYPE_CUSTOM_CONTENT)
        {
            shown = mLoadingIndicatorView != null && mLoadingIndicatorView.getParent() != null;
        }
        else
            shown=super.loadingIndicatorIsShown();
        return shown;
    }

    public void setIndicatorLoadingViewFillType(int fillType) {
        mLoadingIndViewFillType = fillType;
    }

    public int getIndicatorLoadingViewFillType() {
        return mLoadingIndViewFillType;
    }

    public void setErrorViewFillType(int fillType) {
        mErrorViewFillType = fillType;
    }

    public int getErrorViewFillType() {
        return mErrorViewFillType;
    }

    /**
     * Shows an error row or view. With preload rows present the error is added as a row, unless
     * the current error row is still in the list; a background refresh shows nothing.
     */
    @Override
    public void showErrorMsg(AbstractListItemData absView, ViewGroup.LayoutParams lp)
    {
        List<PreloadListItemData> preloadItems = getPreloadListItemData();
        if(preloadItems != null && preloadItems.size() > 0)
        {
            if(mErrorListItemData != null)
            {
                int position = indexOfListItem(mErrorListItemData);
                if(position < 0)
                {
                    mErrorListItemData = absView;
                    addListItem(mErrorListItemData, -1);
                }
            }
            else
            {
                mErrorListItemData = absView;
                addListItem(mErrorListItemData, -1);
            }
        }
        else if(!isRefreshingBackground())
        {
            if((mErrorViewFillType == FILL_TYPE_CONTENT 
                    || mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                    && isUIThread())
            {
                if(mErrorMsgView != null)
                {
                    removeFromParent(mErrorMsgView);
                }
                // A new error view is built from the item each time; the previous one is detached
                // first.
                mErrorMsgView = absView.getView(0, null);

                if(mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                {
                    ViewGroup parent = (ViewGroup)getContentView();
                    int N = parent.getChildCount();
                    for(int k = 0; k < N; ++k)
                    {
                        View childView = parent.getChildAt(k);
                        childView.setTag(R.id.visibility, childView.getVisibility());
                        childView.setVisibility(View.GONE);
                    }
                    parent.addView(mErrorMsgView, Utils.getChildLayoutParams(parent));
                }
                else
                {
                    final AbsListView listView = getAbsListView();
                    ViewGroup parent = (ViewGroup)listView.getParent();
                    // A given lp overrides the list's own layout params.
                    lp = lp != null ? lp : listView.getLayoutParams();
                    int posAt = parent.indexOfChild(listView);
                    listView.setVisibility(View.GONE);
                    parent.addView(mErrorMsgView, posAt, lp);
                }
            }
            else
                super.showErrorMsg(absView, lp);
        }
    }

    /**
     * Text version: builds the view with DefaultErrorViewBuild after hiding the loading indicator;
     * with preload rows or during a background refresh nothing is shown.
     */
    @Override
    public void showErrorMsg(String errmsg, int code, boolean btn_goback) 
    {
        List<PreloadListItemData> preloadItems = getPreloadListItemData();
        if(preloadItems != null && preloadItems.size() > 0)
        {
            if(mErrorListItemData != null)
            {
                int position = indexOfListItem(mErrorListItemData);
            }
        }
        else if(!isRefreshingBackground())
        {
            if((mErrorViewFillType == FILL_TYPE_CONTENT
                    || mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                    && isUIThread())
            {
                hideLoadingIndicator();
                if(mErrorMsgView != null)
                {
                    removeFromParent(mErrorMsgView);
                }

                mErrorMsgView=DefaultErrorViewBuild.buildErrorView(this, errmsg, code, btn_goback);
                if(mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                {
                    final ViewGroup parent = (ViewGroup)getContentView();
                    int N = parent.getChildCount();
                    for(int k = 0; k < N; ++k)
                    {
                        View childView = parent.getChildAt(k);
                        childView.setTag(R.id.visibility, childView.getVisibility());
                        childView.setVisibility(View.GONE);
                    }
                    parent.addView(mErrorMsgView, Utils.getChildLayoutParams(parent));
                }
                else
                {
                    final AbsListView listView = getAbsListView();
                    ViewGroup parent = (ViewGroup)listView.getParent();
                    final ViewGroup.LayoutParams lp = listView.getLayoutParams();
                    final int posAt = parent.indexOfChild(listView);
                    listView.setVisibility(View.GONE);
                    parent.addView(mErrorMsgView, posAt, lp);
                }
            }
            else
                super.showErrorMsg(errmsg, code, btn_goback);
        }
    }

    /**
     * Removes the error row if one is set; otherwise hides the base error view and undoes the
     * content fill placement on the UI thread.
     */
    @Override
    public void hideErrorMsg()
    {
        if(mErrorListItemData != null)
        {
            removeListItem(mErrorListItemData);
            mErrorListItemData = null;
        }
        else
        {
            super.hideErrorMsg();

            if(mErrorMsgView != null 
                    && (mErrorViewFillType == FILL_TYPE_CONTENT
                    || mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                    && isUIThread())
            {
                if(mErrorViewFillType == FILL_TYPE_CUSTOM_CONTENT)
                {
                    final ViewGroup parent = (ViewGroup)getContentView();
                    removeFromParent(mErrorMsgView);
                    int N = parent.getChildCount();
                    for(int k = 0; k < N; ++k)
                    {
                        View childView = parent.getChildAt(k);
                        Object visibility = childView.getTag(R.id.visibility);
                        if(visibility != null &&  visibility instanceof Integer)
                            childView.setVisibility(((Integer)visibility).intValue());
                    }
                }
                else
                {
                    final AbsListView listView = getAbsListView();
                    removeFromParent(mErrorMsgView);
                    mErrorMsgView=null;
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Starts the next page when no load is running, page info allows another page, a content URL
     * exists and few enough rows are left below the last visible one. Returns true when a load was
     * started.
     */
    private boolean tryLoadNextPageContent() 
    {
        boolean bRet = false;
        int lastvpos = mListView.getLastVisiblePosition();
        int N = 0;
        int TOTALPAGE;

        if(mListAdapter != null) N = mListAdapter.getCount();
        // Rows per page from the first page info, at least 8; a GridView uses 0, so it waits until
        // its last row is visible. Example: 100 rows in 5 pages gives 20.
        int ROWPERPAGE = 8;
        TOTALPAGE = 1;
        if(mFirstPage != null
                && mFirstPage.totalRows > 0 
                && mFirstPage.totalPage > 0)
        {
            ROWPERPAGE = mFirstPage.totalRows / mFirstPage.totalPage;
            TOTALPAGE = mFirstPage.totalPage;
        }
        ROWPERPAGE = ROWPERPAGE < 8 ? 8 : ROWPERPAGE;

        if(mListView instanceof GridView)
        {
            ROWPERPAGE=0;
        }

        // Rows below the last visible one. Example: 40 rows with last visible 22 gives 17, within
        // 20, so with two pages bound out of 5 the third is requested.
        int leftCount = N - lastvpos - 1;

        boolean canloadnext = !mLoading;
        // Without page info no further page is loaded.
        canloadnext &= mFirstPage != null && mCurrentPageNo + 1 <= mFirstPage.totalPage;
        canloadnext &= !TextUtils.isEmpty(mContentUrl);

        boolean loadnext = canloadnext && leftCount <= ROWPERPAGE;
        if(AspLog.isPrintLog && canloadnext)
        {
            AspLog.i(TAG, "tryLoadNextPageContent loadnext="+loadnext
                    +",leftCount="+leftCount+",rowperpage="+ROWPERPAGE
                    +",TOTALPAGE="+TOTALPAGE+",ItemCount="+N);
        }

        if(loadnext) {
            // A pending delayed check is dropped since the load has started.
            mHandler.removeMessages(MSG_CHECK_IFLOAD_NEXTPAGE);
            startLoadContentFromUrl();
            bRet = true;
        }

        return bRet;
    }

    /**
     * Builds and stores the item's view in the recycler when none is stored for that position.
     */
    private void preLoadListItem(AbstractListItemData item, int position)
    {
        if(item != null)
        {
            AspLog.i(TAG, "preLoadListItem item="+item.getClass().getSimpleName()+",position="+position);
            if(mListViewRecycler.getScrapView(item, position) == null)
            {
                View v = item.getView(position, mListView);
                mListViewRecycler.addScrapView(item, v, position);
            }
        }
    }

    /**
     * Switches the screen to another layout, factory and URL. It writes the rule into the intent,
     * calls doRefresh so updateInitData adopts it, then restores the original values in the
     * intent; the fields keep the jump target until the intent is read again. Off the UI thread it
     * posts itself and returns true.
     */
    private boolean jumpTo(final JumpRule jumpRule)
    {
        if(jumpRule == null) return false;
        if(!isUIThread())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    jumpTo(jumpRule);
                }
            });
            return true;
        }

        removeMessages();

        JumpRule origJumpRule = new JumpRule();
        origJumpRule.mAdvPlaceId = mAdvertPlaceId;
        origJumpRule.mLayoutId=mLayoutId;
        origJumpRule.mFactoryClassName=mContentFactoryClassName;
        origJumpRule.mRequestUrl=mContentUrl;

        Intent intent = getIntent();
        IntentUtil.setLayoutID(intent, jumpRule.mLayoutId);
        IntentUtil.setContentFactoryClass(intent, jumpRule.mFactoryClassName);
        IntentUtil.setContentUrl(intent, jumpRule.mRequestUrl);
        doRefresh();
        IntentUtil.setLayoutID(intent, origJumpRule.mLayoutId);
        IntentUtil.setContentFactoryClass(intent, origJumpRule.mFactoryClassName);
        IntentUtil.setContentUrl(intent, origJumpRule.mRequestUrl);

        return true;
    }

    /**
     * Null for an empty name, a failed instantiation or a class that is not an
     * AbstractListViewRecycler.
     */
    private AbstractListViewRecycler createListViewRecycler(String classname)
    {
        if(TextUtils.isEmpty(classname)) return null;
        Object obj = ReflectHelper.newInstance(classname, new Class[]{Activity.class}, new Object[]{this});
        if(obj == null || !(obj instanceof AbstractListViewRecycler)) return null;
        return (AbstractListViewRecycler)obj;
    }

    public AbstractListViewRecycler getListViewRecycler()
    {
        return mListViewRecycler;
    }

    /**
     * Both methods lock the activity, so creating the layout recycler lazily and using it are
     * serialized.
     */
    public synchronized void addScrapLayout(int layoutid, View scrapview)
    {
        if(mLayoutRecycler == null)
        {
            mLayoutRecycler = new LayoutRecycler();
        }

        mLayoutRecycler.addLayout(layoutid, scrapview);
    }

    /**
     * Null when nothing was ever stored.
     */
    public synchronized View getScrapView(int layoutid)
    {
        return mLayoutRecycler != null ? mLayoutRecycler.getViewFromScrap(layoutid) : null; 
    }

    /**
     * Removes timeouts, pending results, footer indicator and whole-list messages; refresh
     * requests, next-page checks and single-row operations stay queued.
     */
    private void removeMessages()
    {
        mHandler.removeMessages(MSG_LOAD_FIRST);
        mHandler.removeMessages(MSG_LOAD_NEXT);
        mHandler.removeMessages(MSG_LISTDATA_READY);
        mHandler.removeMessages(MSG_SHOW_DYNLOADING);
        mHandler.removeMessages(MSG_HIDE_DYNLOADING);
        mHandler.removeMessages(MSG_EMPTY_LISTVIEW);
        mHandler.removeMessages(MSG_ADD_LISTVIEW);
    }

    /**
     * Null when there is no adapter, otherwise the preload rows in adapter order, possibly empty.
     */
    private List<PreloadListItemData> getPreloadListItemData()
    {
        List<PreloadListItemData> list = null;
        if(mListAdapter == null) return list;

        list = new ArrayList<PreloadListItemData>();
        int N = mListAdapter.getCount();

        for(int k = 0; k < N; ++k)
        {
            Object obj = mListAdapter.getItem(k);
            if(obj instanceof PreloadListItemData)
            {
                list.add((PreloadListItemData)obj);
            }
        }

        return list;
    }

    /**
     * Inserts all preload rows as one block at the adapter index of the first of them, clamped to
     * the new list's size. Example: first preload row at index 2 with 10 new items puts them at 2;
     * at index 15 they go at 10. With no preload rows the list is returned as given.
     */
    private List<AbstractListItemData> mergeListItem(List<AbstractListItemData> items, List<PreloadListItemData> preloadItems)
    {
        List<AbstractListItemData> nitems = items;
        if(preloadItems == null || preloadItems.size() == 0) return nitems;

        nitems=items!=null ? new ArrayList<AbstractListItemData>(items) : new ArrayList<AbstractListItemData>();
        int pos = indexOfListItem(preloadItems.get(0));
        if(pos < 0)
            pos=0;
        else if(pos > nitems.size())
            pos = nitems.size();

        nitems.addAll(pos, preloadItems);

        return nitems;
    }

    /**
     * Smooth scrolling is used only on a ListView when AbsListView supports
     * smoothScrollToPosition; otherwise it jumps.
     */
    public void scrollToPosition(int pos, boolean smooth)
    {
        if(mListView instanceof ListView)
        {
            if(smooth && ReflectHelper.methodSupported(AbsListView.class.getName(), "smoothScrollToPosition", new Class[]{int.class}))
            {
                ReflectHelper.callMethod(mListView, "smoothScrollToPosition", new Class[]{int.class}, new Object[]{pos});
            }
            else
            {
                mListView.setSelection(pos);
            }
        }
        else
        {
            mListView.setSelection(pos);
        }
    }

    /**
     * When scrolled past the first screen it first jumps to row vcount - 1 and smooth-scrolls to 0
     * 100 ms later, so the animation covers one screen at most. Example: positions 40 to 49
     * visible out of 200 give vcount 10, a jump to 9, then a glide to 0.
     */
    public void scrollToTop()
    {
        if(mListView instanceof ListView)
        {
            if(ReflectHelper.methodSupported(AbsListView.class.getName(), "smoothScrollToPosition", new Class[]{int.class}))
            {
                int firstvpos = mListView.getFirstVisiblePosition();
                int lastvpos = mListView.getLastVisiblePosition();
                final int vcount = lastvpos - firstvpos + 1;
                int total = mListView.getCount();

                final Runnable act1 = new Runnable(){
                    public void run(){
                        mListView.setSelection(vcount - 1);
                    }
                };
                final Runnable act2 = new Runnable(){
                    public void run(){
                        ReflectHelper.callMethod(mListView, "smoothScrollToPosition", new Class[]{int.class}, new Object[]{0});
                    }
                };

                // Both steps run on the main looper, so the jump is done before the delayed smooth
                // scroll.
                Handler handler = new Handler(this.getMainLooper());
                if(total > vcount && firstvpos > 0)
                {
                    handler.post(act1);
                    handler.postDelayed(act2, 100);
                }
                else
                {
                    handler.post(act2);
                }
            }
            else
            {
                mListView.setSelection(0);
            }
        }
        else
        {
            mListView.setSelection(0);
        }
    }

    public void scrollToBottom()
    {
        // Acts only on a ListView with rows and at least one child. The last row is placed with
        // its top at the list height minus the first child's height.
        int height = mListView.getHeight();
        int count = mListView.getCount();
        if(mListView instanceof ListView && count > 0 && mListView.getChildCount() > 0)
        {
            ((ListView)mListView).setSelectionFromTop(count - 1, height - mListView.getChildAt(0).getHeight());
        }
    }

    public void setHttpHeaderMakder(IHttpHeaderMaker header_maker)
    {
        mHeaderMaker = header_maker;
    }

    /**
     * Returns the header maker already set, else builds one once by reflection with a Context,
     * from the class named in the intent or in the manifest meta-data key http.header.maker.class;
     * null when neither names a class implementing IHttpHeaderMaker.
     */
    public IHttpHeaderMaker getHttpHeaderMaker()
    {
        if(mHeaderMaker != null) return mHeaderMaker;
        Intent intent = getIntent();
        String headermaker_class = IntentUtil.getHttpHeaderMaker(intent);
        if(TextUtils.isEmpty(headermaker_class))
        {
            Bundle meta = Utils.getMetaData(this);
            headermaker_class = meta != null ? meta.getString("http.header.maker.class") : null;
        }
        if(!TextUtils.isEmpty(headermaker_class))
        {
            Object obj = ReflectHelper.newInstance(headermaker_class, new Class[]{Context.class}, new Object[]{this});
            if((obj instanceof IHttpHeaderMaker))
            {
                mHeaderMaker = (IHttpHeaderMaker)obj;
            }
        }
        return mHeaderMaker;
    }

    /**
     * Returns the loader when there is no factory; the loader is an AbstractListDataFactory too.
     */
    public AbstractListDataFactory getListDataFactory() {
        return (mListDataFactory != null?mListDataFactory:mListDataLoader);
    }

    /**
     * The factory or loader for the current source may consume touch events before normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        switch(mDataFromType)
        {
        case DATA_FROM_URL:
        case DATA_FROM_MEMORY:
        case DATA_FROM_LISTCREATOR:
            if(mListDataFactory != null)
            {
                ret = mListDataFactory.dispatchTouchEvent(ev);
            }
            break;
        case DATA_FROM_LOADER:
            if(mListDataLoader != null)
            {
                ret = mListDataLoader.dispatchTouchEvent(ev);
            }
            break;
        }

        return ret ? true : super.dispatchTouchEvent(ev);
    }

    /**
     * Forwards pull-refresh drag, refresh and completion events to the factory, or to the loader
     * when there is no factory.
     */
    private class MyRefreshListener implements PullRefreshLayout.RefreshListener
    {
        @Override
        public void dragDown(int diffY) {
            AbstractListDataFactory factory = null;
            if(mListDataFactory != null)
            {
                factory = mListDataFactory;
            }
            else if(mListDataLoader != null)
            {
                factory = mListDataLoader;
            }
            if(factory != null)
            {
                factory.dragDown(diffY);
            }
        }

        @Override
        public void dragUp(int diffY) {
            AbstractListDataFactory factory = null;
            if(mListDataFactory != null)
            {
                factory = mListDataFactory;
            }
            else if(mListDataLoader != null)
            {
                factory = mListDataLoader;
            }
            if(factory != null)
            {
                factory.dragUp(diffY);
            }
        }

        @Override
        public void onRefresh(PullRefreshLayout view) {
            AbstractListDataFactory factory = null;
            if(mListDataFactory != null)
            {
                factory = mListDataFactory;
            }
            else if(mListDataLoader != null)
            {
                factory = mListDataLoader;
            }
            if(factory != null)
            {
                factory.onRefresh(view);
            }
        }

        @Override
        public void onRefreshComplete(boolean refresh_success) {
            AbstractListDataFactory factory = null;
            if(mListDataFactory != null)
            {
                factory = mListDataFactory;
            }
            else if(mListDataLoader != null)
            {
                factory = mListDataLoader;
            }
            if(factory != null)
            {
                factory.onRefreshComplete(refresh_success);
            }
        }
    }
}
