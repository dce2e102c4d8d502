/*
 * Base activity whose lifecycle overrides do their extra work only while
 * MIITAgreement.checkSignedContract(this) returns true; otherwise they mostly just call super. In
 * that case onCreate builds a main-looper handler and queues OnCreateAction, and onPostCreate
 * notifies registered IActivityObserver instances and starts a network connectivity listener.
 * onResume, onPause and onDestroy notify the observers again in lifecycle order. The listener
 * callback tracks availability in mNetworkAvailable, and for networks flagged by isCMCCNetwork
 * hands the decision to PollingCmccState, which checks CmccUtil through ThreadUtil and retries
 * every 2000 ms. On the first activity, the back key needs a second press within FINISH_LIMIT_TIME
 * to exit.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import elmero.agreement.MIITAgreement;
import elmero.uiframe.item.BaseMenuItemData;
import elmero.uiframe.util.CmccUtil;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.MenuPopWindowBuilder;
import elmero.util.AspLog;
import elmero.util.NetworkManager;
import elmero.util.ThreadUtil;
import elmero.util.Utils;

public class FrameActivity extends TitleBarActivity{

    protected static final String TAG_PRELOGIN = "pre_login";

    protected static final String TAG_POSTLOGIN = "post_login";

	public static final int DEFAULT_NAVLEVEL = 1;

	public static final String IS_ROOT_KEY = "elmero.uiframe.isrootactivity";

	public static final String NAVIGATE_LEVEL = "elmero.uiframe.applevel";

	public static final String SHOW_QUIT_DIALOG = "elmero.showquitdialog";

	public static final String SHOW_HISTORY = "elmero.uiframe.shohistory";

	/**
	 * Replaced in onCreate by the subclass name plus "(Frame)", so only log lines written before
	 * onCreate carry the base class name.
	 */
	private String TAG = FrameActivity.class.getSimpleName();

    private boolean mIsFirstActivity = false;

    private boolean mLoaderStarted = false;

    private boolean mInitialized = false;
    
	private boolean mClickStasticUploaded = false;

	/**
	 * Set true by the listener callback or by the runOnUiThread block in PollingCmccState, and set
	 * false when the listener reports no network; this keeps onNetworkAvailable and
	 * onNetworkUnavailable from firing twice in a row for the same state.
	 */
	private boolean mNetworkAvailable = false;
	
	/**
	 * Starts at 0, so the first back press always sees an elapsed time far above FINISH_LIMIT_TIME
	 * and shows the toast instead of exiting.
	 */
	private long mLastBackPressedTime = 0L;
	
	private NetworkManager.NetworkConnectivityListener mNetworkConnectivityListener = null;
	
	private Runnable mOnCreateAction = null;
	private Runnable mOnResumeAction = null;
	private Runnable mOnPauseAction = null;
	private MenuPopWindowBuilder mMenuPopWindowBuilder;
	private BaseMenuItemData[] mContextMenuItems = null;

	private View mAnimationView;
	private NetworkInfo mLastNetworkInfo;

	/**
	 * Only created in the branch of onCreate where the check passes; the network listener and
	 * PollingCmccState post to it, and they are only started under the same check in onPostCreate.
	 */
	private Handler mUiHandler;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	TAG = getClass().getSimpleName() + "(Frame)";
		// 检测签约状态
        if (!MIITAgreement.checkSignedContract(this)){
            super.onCreate(savedInstanceState);
        } else {
        	
        	/*一些共有的初始化应该尽量放在最早期的地方去执行*/
        	mIsFirstActivity = isFirstActivity();
        	
			super.onCreate(savedInstanceState);
			
			// Bound to the main looper so the network callbacks and the delayed polling runnables
			// posted to it run on the UI thread.
			mUiHandler = new Handler(getMainLooper());
			
			if (AspLog.isPrintLog){
				AspLog.d(TAG, " OnCreate savedInstanceState=" + savedInstanceState);
			}
			
			// Created once and reused if onCreate runs again on this instance, then handed to
			// ThreadUtil.queueWork instead of running inline.
			if(mOnCreateAction == null) {
				mOnCreateAction = new OnCreateAction();
			}
			
			ThreadUtil.queueWork(mOnCreateAction);
			
			onAfterCreate();
        }
	}

	@Override
	public boolean canUseNetwork() {
		return MIITAgreement.checkSignedContract(this);
	}
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Observers get onActivityCreate here, after onCreate has finished, so observers that a
		// subclass registers inside its own onCreate still receive the event.
		if(MIITAgreement.checkSignedContract(this)){
			dispatchActivityCreate();
			registerNetworkConnectivityListener();
		}
	}

	@Override
	protected void onResume() {
		// Called before super.onResume; in this class it does nothing and returns false.
		closeMMMenu();
		super.onResume();
		// Runs even when the contract check fails: a title passed in the intent replaces the title
		// bar text on every resume, and a null title leaves the current text alone.
		Intent intent = getIntent();
		String customtitle = IntentUtil.getTitleText(intent);
		if (customtitle != null) {
			setTitleBarText(customtitle);
		}
		// 检测签约状态
        if (!MIITAgreement.checkSignedContract(this)){
        	;
        } else {
			dispatchActivityResume();
			
			// Only an activity that is not embedded in a parent activity queues the resume and
			// pause actions.
			if (!isChild()){		
		    	if(mOnResumeAction == null) {
		    		mOnResumeAction = new OnResumeAction();
		    	}
		    	ThreadUtil.queueWork(mOnResumeAction);
			}
			
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (AspLog.isPrintLog){
			AspLog.d(TAG, getClass().getSimpleName() + " onNewIntent");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(AspLog.isPrintLog) {
			AspLog.d(TAG, getClass().getSimpleName() + " onRestart");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AspLog.isPrintLog){
			AspLog.d(TAG, getClass().getSimpleName() + " onStart");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (AspLog.isPrintLog){
			AspLog.d(TAG, getClass().getSimpleName() + " onStop");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 检测签约状态
        if (!MIITAgreement.checkSignedContract(this)){
        	;
        } else {
			// Observers are told about the pause after super.onPause has already run.
			dispatchActivityPause();
			if (AspLog.isPrintLog) {
				AspLog.d(TAG, getClass().getSimpleName() + " onPause");
			}
	
			if (!isChild()) {
				if (mOnPauseAction == null) {
					mOnPauseAction = new OnPauseAction();
				}
	
				ThreadUtil.queueWork(mOnPauseAction);
			}
        }
	}

	@Override
	protected void onDestroy() {
		// 检测签约状态
        if (!MIITAgreement.checkSignedContract(this)){
        	super.onDestroy();
        } else {
			// Null when onPostCreate never registered the listener, for example because the check
			// failed at that time.
			if(mNetworkConnectivityListener != null) {
				mNetworkConnectivityListener.stopListening();
			}
	
			dispatchActivityDestroy();
			super.onDestroy();
        }
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (AspLog.isPrintLog){
			AspLog.d(TAG, getClass().getSimpleName() + " onLowMemory");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 检测签约状态
        if (!MIITAgreement.checkSignedContract(this)){
            ;
        } else {
			// Only one listener is held; results are forwarded to it only while the contract check
			// passes.
			if(onActivityResultListener != null) {
				onActivityResultListener.onActivityResult(requestCode, resultCode, data);
			}
        }
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening.
		return false;
	}
	
	/**
	 * activity返回结果的监听器
	 */
	private PreferenceManager.OnActivityResultListener onActivityResultListener;
	
	/**
	 * Replaces any listener set before; there is no list of listeners.
	 */
	public void setOnActivityResultListener(PreferenceManager.OnActivityResultListener onActivityResultListener) {
		this.onActivityResultListener = onActivityResultListener;
	}
	
	public void removeOnActivityResultListener() {
		if (this.onActivityResultListener != null) {
			this.onActivityResultListener = null;
		}
	}
	
	private native void onAfterCreate();
	
	private void hideSoftInput(){
		View focusView = getCurrentFocus();
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(focusView!=null && imm!= null )
	    {
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	}
	
	protected boolean canShowQuitDialog(){
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try{
			if(keyCode == KeyEvent.KEYCODE_BACK){
				// Embedded activities do not consume back here and leave it to their parent.
				if (isChild()){
					return false;
				}
	            
				// The extra defaults to true; when it is false and this is the first activity,
				// back exits at once, without the second-press rule.
				boolean showquitdialog = getIntent().getBooleanExtra(SHOW_QUIT_DIALOG, true);
				getTitleBar();
				
				if (!showquitdialog && isFirstActivity()){
					doExit(false);
					return true;
				}
				// Example: a press at t=10000 with mLastBackPressedTime 0 gives 10000 > 3000, so
				// the toast shows and 10000 is stored; a press at t=11500 gives 1500, so doExit
				// runs; a press at t=14000 instead would give 4000 and show the toast again.
				if(isFirstActivity()) {
					// 在限定时间内再次按返回键才退出
					if(System.currentTimeMillis() - mLastBackPressedTime > FINISH_LIMIT_TIME) {
						Toast.makeText(this, "再按一次退出", Toast.LENGTH_LONG).show();
						mLastBackPressedTime = System.currentTimeMillis();
						return false;
					}
					else {
						doExit(false);
						return true;
					}						
				}				
			}
			else if (keyCode ==  KeyEvent.KEYCODE_SEARCH){
				// The search key is consumed so nothing else reacts to it.
				return true;
			} 

		} catch (Exception e){
			AspLog.w(TAG, Log.getStackTraceString(e));
		}
		// Reached for non-first activities, for other keys, and after an exception was caught and
		// logged.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis().
	 */
	static final int FINISH_LIMIT_TIME = 3000;

	@Override
	public void finish() {
		if (AspLog.isPrintLog){
			// Logs a stack trace so the caller of finish can be found in the log.
			AspLog.w(TAG, getClass().getSimpleName() + " call super.finish ,trace=" + android.util.Log.getStackTraceString(new Exception("dbg")));
		}
		super.finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(isChild()){
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (AspLog.isPrintLog){
			AspLog.d(TAG, getClass().getSimpleName() + " onSaveInstanceState ");
		}
		super.onSaveInstanceState(outState);
		if(isChild()){
		}
	}
	
	/**
	 * Embedded activities always count as not first; otherwise an ACTION_MAIN intent or this
	 * class's isTaskRoot, which also accepts IntentUtil.asTaskRoot, makes it first.
	 */
	protected boolean isFirstActivity(){
		boolean isRootActivity = false; 
		if (!isChild()){
			Intent intent = getIntent();
			String action = intent.getAction();
			isRootActivity = Intent.ACTION_MAIN.equals(action) || isTaskRoot();
		}
		return isRootActivity;
	}
	
	@SuppressWarnings("deprecation")
	public void doExit(boolean clearcache){
		if (AspLog.isPrintLog){
			AspLog.d(TAG, "doExit clearcache: " + clearcache);
		}
		// clearcache only shows up in the log; the exit itself is just finish().
		finish();
	}
	
	@Override
	public void doRefresh() {
	}
	
	public void doRefreshBackground() {
	}

	@Override
	public CharSequence getTitleBarText() {
		// Walks up the parent chain to the nearest FrameActivity and asks it for the text.
		// Example: a child inside a plain Activity that sits in a FrameActivity skips the plain
		// parent and returns the grandparent's text; with no FrameActivity ancestor it falls back
		// to its own.
		Activity activity = getParent();
		if (activity != null) {
			if (activity instanceof FrameActivity) {
				return ((FrameActivity) activity).getTitleBarText();
			}
			// 向上查找最近的FrameActivity父页面
			while ((activity = activity.getParent()) != null && !(activity instanceof FrameActivity)) {
			}
			if (activity == null) {
				return super.getTitleBarText();
			}
			return ((FrameActivity)activity).getTitleBarText();
		} else {
			return super.getTitleBarText();
		}
	}

	protected boolean isNetworkAvailable() {
		// True when a network is up and it is either not flagged by isCMCCNetwork or CmccUtil
		// reports a login.
		return NetworkManager.isNetworkAvailable(this)
				&& (!NetworkManager.isCMCCNetwork(this) || CmccUtil
						.isCmccLogged());
	}
	
	protected void onNetworkAvailable(NetworkInfo ni){
		if(AspLog.isPrintLog){
			AspLog.i(TAG, "call onNetworkAvailable ");
		}
	}
	
	/**
	 * Both the listener callback and PollingCmccState come through here, so onNetworkAvailable,
	 * the hook subclasses override, is always reached the same way.
	 */
	private void onNetworkAvailableInner(NetworkInfo ni){
		if (!isChild() && canUseNetwork()) {
			NetworkManager.getActiveNetworkInfo(this);
		}
		onNetworkAvailable(ni);
	}
	
	protected void onNetworkUnavailable(){
		
	}
	
	private class OnPauseAction implements Runnable{
		
		@Override
		public void run() {
		}
	}
	
	private class OnCreateAction implements Runnable{

		@Override
		public void run() {
			// Uses this class's isTaskRoot, so an intent marked by IntentUtil.asTaskRoot also
			// counts.
			if (isTaskRoot()) {
				if (AspLog.isPrintLog){
					AspLog.w(TAG, "This is the first activity, reset all data!");
				}
			}
		}
	}
	
	private class OnResumeAction implements Runnable{
		
		@Override
		public void run() {
		}
	}
	
	@Override
	protected Activity getRootActivity(){
		return Utils.getRootActivity(this);
	}

	public void logout() {
		
	}
	
	private List<IActivityObserver> mActivityObservers;
	
	/**
	 * 注册Activity可见性监听器
	 * @param observer
	 */
	public void registerActivityObserver(IActivityObserver observer){
		// The list is created on first use, and an observer that is already registered is not
		// added again.
		synchronized (this){
			if (mActivityObservers == null){
				mActivityObservers = new ArrayList<IActivityObserver>();
			}
			if (!mActivityObservers.contains(observer)){
				mActivityObservers.add(observer);
			}
		}
	}
	
	/**
	 * 反注册Activity可见性监听器
	 * @param observer
	 */
	public void unregisterActivityObserver(IActivityObserver observer){
		// The list goes back to null when its last observer is removed, so the dispatch methods
		// see null and skip copying.
		synchronized (this){
			if (mActivityObservers != null){
				mActivityObservers.remove(observer);
				if (mActivityObservers.size() == 0){
					mActivityObservers = null;
				}
			}
		}
	}
	
	/**
	 * 主动抛出onCreate事件
	 */
	private void dispatchActivityCreate(){
		// Observers are copied under the lock and called outside it, so a callback can register or
		// unregister observers without breaking the loop; each call has its own try block, so one
		// failing observer doesn't stop the rest.
		List<IActivityObserver> observers = null;
        synchronized (this){
        	if (mActivityObservers != null){
        		observers = new ArrayList<IActivityObserver>();
        		for (IActivityObserver o : mActivityObservers){
        			observers.add(o);
        		}
        	} 
        }
        if (observers != null){
        	for (IActivityObserver o : observers){
				try {
					o.onActivityCreate(this);
				} catch (Exception e) {
					AspLog.w(TAG, "call ActivityObserver.onActivityCreate fail," + "reason="+e);
				}
			}
        }
	}
	
	/**
	 * 主动抛出onResume事件
	 */
	private void dispatchActivityResume(){
		// Same copy-then-notify pattern as dispatchActivityCreate, for resume.
		List<IActivityObserver> observers = null;
        synchronized (this){
        	if (mActivityObservers != null){
        		observers = new ArrayList<IActivityObserver>();
        		for (IActivityObserver o : mActivityObservers){
        			observers.add(o);
        		}
        	} 
        }
        if (observers != null){
        	for (IActivityObserver o : observers){
				try {
					o.onActivityResume(this);
				} catch (Exception e) {
					AspLog.w(TAG, "call ActivityObserver.onActivityResume fail," + "reason="+e);
				}
			}
        }
	}
	
	/**
	 * 主动抛出onPause事件
	 */
	private void dispatchActivityPause(){
		List<IActivityObserver> observers = null;
        synchronized (this){
        	if (mActivityObservers != null){
        		observers = new ArrayList<IActivityObserver>();
        		for (IActivityObserver o : mActivityObservers){
        			observers.add(o);
        		}
        	} 
        }
        if (observers != null){
        	for (IActivityObserver o : observers){
				try {
					o.onActivityPause(this);
				} catch (Exception e) {
					AspLog.w(TAG, "call ActivityObserver.onActivityPause fail," + "reason="+e);
				}
			}
        }
	}
	
	/**
	 * 主动抛出onDestroy事件
	 */
	private void dispatchActivityDestroy(){
		List<IActivityObserver> observers = null;
        synchronized (this){
        	if (mActivityObservers != null){
        		observers = new ArrayList<IActivityObserver>();
        		for (IActivityObserver o : mActivityObservers){
        			observers.add(o);
        		}
        	} 
        }
        if (observers != null){
        	for (IActivityObserver o : observers){
				try {
					o.onActivityDestroy(this);
				} catch (Exception e) {
					AspLog.w(TAG, "call ActivityObserver.onActivityDestroy fail," + "reason="+e);
				}
			}
        }
	}
	
	@Override
	public boolean isTaskRoot() {
		// Falls back to IntentUtil.asTaskRoot(getIntent()) when the system does not see this
		// activity as the task root.
		boolean taskroot = super.isTaskRoot();
		if(!taskroot) {
			taskroot = IntentUtil.asTaskRoot(getIntent());
		}
		return taskroot;
	}
	
	/**
	 * 判断是否是需要跳转需要登陆的页面
	 *
	 */
	public boolean needLogin(){
		
		// The "needlogin" extra defaults to false when absent.
		return getIntent().getBooleanExtra("needlogin", false);
	}
	
	private void registerNetworkConnectivityListener() {
		// Guarded so each activity creates and starts at most one listener.
		if (mNetworkConnectivityListener == null) {
			if (AspLog.isPrintLog) {
				AspLog.i(TAG, "registerNetworkConnectivityListener class="+ getClass().getSimpleName());
			}
			mNetworkConnectivityListener = new NetworkManager.NetworkConnectivityListener(
					this);
			mNetworkConnectivityListener.registerHandler(mUiHandler,
					new NetworkManager.NetworkChangedNotifier() {
						@Override
						public void onNetworkChanged(
								NetworkManager.NetworkConnectivityListener sender,
								NetworkInfo ni) {
							if (AspLog.isPrintLog) {
								AspLog.i(TAG, "call onNetworkChanged class="+ FrameActivity.this.getClass().getSimpleName() +",avail="+mNetworkAvailable+",ni="+ni);
							}
							// The state only changes on transitions. Not available to available on
							// a normal network marks it and notifies at once; on a network flagged
							// by isCMCCNetwork it polls after 500 ms instead. Available to lost
							// resets the flag and CmccUtil state and calls onNetworkUnavailable.
							if (mNetworkConnectivityListener
									.isNetworkAvailable()) {
								if (!mNetworkAvailable) {
									if (!NetworkManager
											.isCMCCNetwork(FrameActivity.this)) {
										mNetworkAvailable = true;
										if (AspLog.isPrintLog) {
											AspLog.i(TAG,"call onNetworkAvailable class="+ FrameActivity.this.getClass().getSimpleName());
										}

										onNetworkAvailableInner(NetworkManager
												.getActiveNetworkInfo(FrameActivity.this));
									} else {
										if (AspLog.isPrintLog) {
											AspLog.i(TAG, "Detected CMCC,start to polling CMCC state");
										}
										// Created once and reused; a repeated post while a check
										// is still queued is dropped through mInQueue.
										if(mPollingCmccState == null) {
											mPollingCmccState = new PollingCmccState();
										}
										mUiHandler.postDelayed(mPollingCmccState, 500L);
									}
								}
							} else {
								if (mNetworkAvailable) {
									mNetworkAvailable = false;
									CmccUtil.setCmccState(false);
									onNetworkUnavailable();
								}
							}
						}

						@Override
						public void onAnyDataConnectionChanged(
								NetworkManager.NetworkConnectivityListener sender,
								int networkType) {
						}
					});
			
			mNetworkConnectivityListener.startListening();
		}
	}
	
	private PollingCmccState mPollingCmccState;
	private class PollingCmccState implements Runnable{

		/**
		 * Guarded by this poller instance's own monitor, not the activity's, so it does not
		 * contend with the observer list lock.
		 */
		boolean mInQueue = false;
		
		void setInQueue(boolean inQueue){
			synchronized (this){
				mInQueue = inQueue;
			}
		}
		
		@Override
		public void run() {
			// Example: a flagged network is seen at t=0, so run() fires at 500 ms and queues this
			// task; if the check fails it reposts the poller for about 2500 ms and clears
			// mInQueue, and the cycle repeats until the check passes, the network is no longer
			// flagged, or the activity is finishing.
			Runnable task = new Runnable(){
				public void run(){
					if (!isFinishing()){
						if (NetworkManager.isCMCCNetwork(FrameActivity.this)){
							if(CmccUtil.isCmccLogged() || CmccUtil.checkCmcc()){
								if (AspLog.isPrintLog) {
									AspLog.i(TAG, "Detected CMCC connected,call onNetworkAvailable()");
								}
								CmccUtil.setCmccState(true);
								// mNetworkAvailable and the subclass hook are only touched on the
								// UI thread, matching the listener callback.
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										mNetworkAvailable = true;
										onNetworkAvailableInner(NetworkManager
												.getActiveNetworkInfo(FrameActivity.this));
									}});
								
							} else {
								if (AspLog.isPrintLog) {
									AspLog.i(TAG, "Polling cmcc state (still not connected)");
								}
								CmccUtil.setCmccState(false);
								mUiHandler.postDelayed(PollingCmccState.this, 2000L); //2000ms
							}
						} else {
							CmccUtil.setCmccState(false);
							if (AspLog.isPrintLog) {
								AspLog.i(TAG, "Polling cmcc state (current network is not cmcc)");
							}
						}
						
						setInQueue(false);
					}
				}
			};
			boolean inQueue;
			synchronized (this){
				inQueue = mInQueue;
			}
			
			// Queues at most one check at a time and stops scheduling once the activity is
			// finishing.
			if (!inQueue && !isFinishing()){
				setInQueue(true);
				ThreadUtil.queueWork(task);
			}
		}
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AspLog.v(TAG, "onCreateOptionsMenu_isChild="+isChild());
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean closeMMMenu() {
		return false;
	}
	
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false keeps the options menu panel from opening.
		return false;
	}

	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	public void setContextMenuItems(BaseMenuItemData[] contextMenuItems) {

	}
}
