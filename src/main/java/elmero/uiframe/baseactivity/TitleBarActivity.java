/*
 * Hosts a pluggable title bar in the window's custom title area, keeps a shared list of top-level
 * instances, and trims that list by finishing an older entry through a handler once it grows past
 * its cap. The title bar is built in onCreate, the activity joins the list in onPostCreate, and it
 * leaves the list in onDestroy. Request codes from hosted child activities carry the child's id in
 * their top byte, so onActivityResult can send each result back to the child that asked for it.
 * Calls to show or hide loading and error views from other threads are passed to the main thread
 * through the handler.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import elmero.imageloader.BitmapReference;
import elmero.uiframe.R;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.NormalTitleBar;
import elmero.util.AndroidVersion;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public class TitleBarActivity extends ActivityV11{
	/**
	 * Stays null for activities hosted inside a parent, because onCreate builds it only when the
	 * custom title feature is used and setTitleBar refuses child activities.
	 */
	protected ITitleBar mTitleBar = null;
	/**
	 * Created lazily on the first pause and then reused for every later call to
	 * Utils.setProcessForeground.
	 */
	private IBinder mForegroundToken = null;
	/**
	 * Handler() binds to the looper of the thread that runs the field initializer, which is the
	 * main thread for an activity, so queued work runs on the UI thread.
	 */
	private Handler mHandler = new MyHandler(this);
	/**
	 * Set when onUserLeaveHint stops cookie sync; onResume clears it once a non-root activity
	 * restarts sync.
	 */
	private boolean mCookieSyncStopped = false;
	private View mCustomTitleView;
	/**
	 * Either the custom title view's parent or, when that parent is the decor view, the title view
	 * itself; null for child activities.
	 */
	private ViewGroup mCustomTitleViewContainer;	
	/**
	 * True between onPause and onResume; while set, finish skips its exit animation.
	 */
	private boolean mInPause = false;
	private ThirdCallTitleDecorator mThirdCallTitleDecorator;
	/**
	 * Whether FLAG_FULLSCREEN was set before the third-call decorator was set up; the start paths
	 * clear the flag only when this is false.
	 */
	private boolean mOldFullScreen = false;
	
	/**
	 * Message codes dispatched by MyHandler; off-thread callers use them to reach the UI methods
	 * below.
	 */
	private static final int MSG_REMOVE_ACTIVITY = 1;
	private static final int MSG_SHOW_LOADING = 2;
	private static final int MSG_HIDE_LOADING = 3;
	private static final int MSG_SHOW_ERRORMSG = 4;
	private static final int MSG_HIDE_ERRORMSG = 5;
	private static final int MSG_SHOW_ERRORMSG2 = 6;
	private Thread mUiThread;
	private View mErrorView;
	/**
	 * Delay in milliseconds before the first trim of the shared list runs.
	 */
	private static final int MAX_DELAY_DELTIME = 1000;
	private static final int MAX_RUNNING_ACTIVITIES = 5;	
	/**
	 * Shared by all instances. Masked to 0..127 so that, shifted left by 24, it keeps the request
	 * code positive; after 127 the byte overflows to -128 and the mask wraps it to 0.
	 */
	private static byte gActivityRequestId = 0;
	/**
	 * Top-level activities in push order, with the oldest first; null whenever it becomes empty.
	 */
	private static LinkedList<Activity> gRunningActivities = null;
	/**
	 * Maps each id packed into a request code to the child activity that made the request.
	 */
	private Map<Byte,Activity> mRequestActivitiesMap;
	
	/**
	 * Last title set; onResume applies it again.
	 */
	protected String mTitleText;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		//先根据配置来判断是否跟随系统硬件加速
		Intent intent = getIntent();
		// Hardware acceleration is applied only on API 11 and above and only when the intent asks
		// for it. The flag is read by reflection and set on the root activity's window.
		if (AndroidVersion.getVersion() >= 11) {
			if (IntentUtil.getHardwareAccelerate(intent)) {
				Object obj = ReflectHelper.getStaticFieldValue("android.view.WindowManager$LayoutParams", "FLAG_HARDWARE_ACCELERATED");
				if(obj != null && obj instanceof Integer){
					int flag = (Integer)obj;
					Activity rootActivity = Utils.getRootActivity(this);
					rootActivity.getWindow().setFlags(flag, flag);
				}
			}
		}
		
		// A theme from the intent wins. Otherwise only a top-level activity gets the default
		// theme, and a hosted child keeps its own. This runs before super.onCreate so the theme is
		// in place before any view is inflated.
		int themeid = IntentUtil.getTheme(intent);
		BitmapReference.recycleCaches();
		if (themeid != 0) {
			setTheme(themeid);
        }else{
        	if(!isChild()){
        		setTheme(R.style.Theme);
        	}
        }
        super.onCreate(savedInstanceState);
        // Saved for isUIThread; any call to that method before this line runs would have no thread
        // to compare against.
        mUiThread = Looper.getMainLooper().getThread();		
		boolean customtitle = false;
        // requestWindowFeature must come before setContentView. Hosted children get no title,
        // while top-level activities get a custom title slot.
        if(getParent() != null){
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }else{
        	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        	customtitle = true;
        }
		super.setContentView(R.layout.uif_titlebar_activity);
        View decor = getWindow().getDecorView();
		if(customtitle){
			// Installs the custom title layout; the title bar view is then added into the
			// container found inside it.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.uif_custom_title);
			mCustomTitleView = findViewById(R.id.CustomTitleView);
			if(mCustomTitleView != null){
				mCustomTitleViewContainer = (ViewGroup)mCustomTitleView.getParent();
				// If the title view sits directly in the decor view and is a group, it becomes the
				// container itself. Otherwise its parent is stretched to full width with wrapped
				// height so the bar spans the window.
				if(mCustomTitleViewContainer == decor && (mCustomTitleView instanceof ViewGroup)){
					mCustomTitleViewContainer = (ViewGroup)mCustomTitleView;
				}else{
					ViewGroup.LayoutParams lp = mCustomTitleViewContainer.getLayoutParams();
					lp.height = LayoutParams.WRAP_CONTENT;
					lp.width = LayoutParams.FILL_PARENT;
				}
				mCustomTitleViewContainer.setPadding(0, 0, 0, 0);
		         intent.getCategories();
		         // The bar gets android.R.id.title as its id. If no bar view is produced, the
		         // whole container is hidden.
		         mTitleBar = onCreateTitleBar();
		         View titlebar = null;
		         if(mTitleBar  != null){
		        	 mTitleBar.setViewId(android.R.id.title);
		        	 titlebar = mTitleBar.getTitleBar();
		         }
		         if(titlebar != null){
			         ViewGroup.LayoutParams lp = titlebar.getLayoutParams();
		        	 // The bar view has no layout params of its own, so it gets full width and
		        	 // wrapped height.
		        	 if(lp == null)
		        		 lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	        		 mCustomTitleViewContainer.addView(titlebar, lp);
		         }else{
	        		 mCustomTitleViewContainer.setVisibility(View.GONE);

		         }
			}
		}
		
		if(super.isTaskRoot()){
			canUseNetwork();
		}
    }
    
    
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Joins the shared list only after onCreate has built the title bar, which
		// popOldestFromStack later inspects.
		pushMeToStack();
		BaseAppCallParams baseAppCallParams = BaseAppCallParams.fromIntent(getIntent());
		if(baseAppCallParams != null&& !TextUtils.isEmpty(baseAppCallParams.getCallerId())){
			WindowManager.LayoutParams winattr = getWindow().getAttributes();
			// Recorded before the decorator runs, so the start paths can tell whether fullscreen
			// was already on at this point.
			mOldFullScreen = (winattr.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mThirdCallTitleDecorator = new ThirdCallTitleDecorator(baseAppCallParams);
			mThirdCallTitleDecorator.setup(this);
		}
    }



	public boolean canUseNetwork(){
    	return true;
    }
    
    /**
     * Reads a class name from the intent, or from the meta-data key "titlebar.class" when the
     * intent has none, and builds it through a (Context) constructor. It falls back to
     * NormalTitleBar when the name is empty, the object is null, or the object is not an
     * ITitleBar.
     */
    protected ITitleBar onCreateTitleBar(){
    	ITitleBar ret = null;
    	Intent intent = getIntent();
    	String titlebar_class = IntentUtil.getTitleBarClass(intent);
    	if(TextUtils.isEmpty(titlebar_class)){
        	Bundle meta = Utils.getMetaData(this);
        	if(meta != null){
        		titlebar_class = meta.getString("titlebar.class");
        	}
    	}
    	if(!TextUtils.isEmpty(titlebar_class)){
    		Object obj = ReflectHelper.newInstance(titlebar_class, new Class[]{Context.class},new Object[]{this});
    		if(obj instanceof ITitleBar){
    			ret = (ITitleBar)obj;
    		}
    	}
    	if(ret == null)
    		ret =  new NormalTitleBar(this);
    	return ret;
    }
    
    /**
     * Static nested class that holds the activity explicitly. It runs the UI action for each code
     * only while the root activity is not finishing; otherwise every message goes to the default
     * handling.
     */
    private static class MyHandler extends Handler{
    	TitleBarActivity mThisActivity;
    	MyHandler(TitleBarActivity activity){
    		mThisActivity = activity;
    	}
		@Override
		public void handleMessage(Message msg) {
			if(!mThisActivity.getRootActivity().isFinishing()){
				switch(msg.what){
					case MSG_REMOVE_ACTIVITY:
						mThisActivity.popOldestFromStack();
						break;
					case MSG_SHOW_LOADING:
						mThisActivity.showLoadingIndicator();
						break;
					case MSG_HIDE_LOADING:
						mThisActivity.hideLoadingIndicator();
						break;
					case MSG_SHOW_ERRORMSG:
						// Matches how showErrorMsg packs its arguments: code in arg1, goBack as 1
						// or 0 in arg2, and the text in obj.
						mThisActivity.showErrorMsg((String)msg.obj, msg.arg1, (msg.arg2 == 1));
						break;
					case MSG_HIDE_ERRORMSG:
						mThisActivity.hideErrorMsg();
						break;
					case MSG_SHOW_ERRORMSG2:
						mThisActivity.showErrorMsg((AbstractListItemData)msg.obj);
						break;
					default:
						super.handleMessage(msg);
				}
			}else{
				super.handleMessage(msg);
			}
		}
    }
    
    protected void onPause(){
    	// Set before super.onPause, so a finish called during or after the pause skips the exit
    	// animation.
    	mInPause = true;
    	if(mTitleBar != null)
    		mTitleBar.onActivityPause();
        super.onPause();
        // Runs on every pause of a top-level activity, so the process is marked foreground as the
        // activity leaves view.
        increaseAdj();
    	
    }
    
    protected void onStop(){
    	super.onStop();

    	
    }
	
    protected void onResume(){
    	mInPause = false;
    	if(mTitleBar != null)
    		mTitleBar.onActivityResume();
    	super.onResume();
    	
    	// Applies the stored title again, because the root's shared title bar may have been
    	// changed by another activity in the meantime.
    	if(!TextUtils.isEmpty(mTitleText))
    		setTitle(mTitleText);
    	try{
    		CookieSyncManager csm = CookieSyncManager.createInstance(this);
    		if(csm != null){
    			// The task root always restarts cookie sync. Other activities restart it only if
    			// their own onUserLeaveHint stopped it.
    			if(isTaskRoot()){
    				csm.startSync();
    			}else{
    				if(mCookieSyncStopped){
    					csm.startSync();
    					mCookieSyncStopped = false;
    				}
    			}
    		}
    	}catch(Exception e){
    		AspLog.e(getClass().getSimpleName(), "onResume call createInstance fail,reason="+e);
    	}
    }
    
    protected void onDestroy(){
    	restoreAdj();
        super.onDestroy();
        // Removal from the shared list happens after super.onDestroy, and then the image views
        // under the decor view are recycled.
        popMeFromStack();
        recycleAllImageView();
    }
    
	protected void onUserLeaveHint(){
		try{
			// Stops cookie sync, and also removes pending messages with code 101 from
			// WebSyncManager's private handler, read by reflection. A failure there is logged on
			// its own, and the stopped flag is still set.
			CookieSyncManager csm = CookieSyncManager.getInstance();
			if(csm != null){
				csm.stopSync();
				try{
					Handler handler = 
								(Handler) ReflectHelper.getDeclaredFieldValue(csm,"android.webkit.WebSyncManager","mHandler");
					if(handler != null)
						handler.removeMessages(101);
				}catch(Exception e){
					AspLog.e(getClass().getSimpleName(), "onUserLeaveHint call WebSyncManager fail,reason="+e);					
				}
				mCookieSyncStopped = true;
			}
    	}catch(Exception e){
    		AspLog.e(getClass().getSimpleName(), "onUserLeaveHint call  CookieSyncManager.getInstance fail,reason="+e);
    	}
	}
	
    /**
     * Each setContentView overload calls onContentChanged again after the superclass has installed
     * the view.
     */
    public void setContentView(View view) {
    	super.setContentView(view);
    	onContentChanged();
    }

    public void setContentView(int layoutResID) {
    	super.setContentView(layoutResID);
    	onContentChanged();
    }

    public void setContentView(View view,ViewGroup.LayoutParams params) {
    	super.setContentView(view, params);
    	onContentChanged();
    }
    
    public ITitleBar getTitleBar(){
    	return mTitleBar; 
    }
    
    public void hideTitleBar(){
    	// Does nothing for child activities, which have no container.
    	if(mCustomTitleViewContainer != null){
    		mCustomTitleViewContainer.setVisibility(View.GONE);
    	}
    }
    
    public boolean titleBarIsShown(){
    	return (mCustomTitleViewContainer != null && mCustomTitleViewContainer.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Only a top-level activity with a container can swap its bar. The old bar view is removed
     * without a layout pass, and the new one takes its index and layout params. For example, an
     * old bar at index 0 with wrap-height params is replaced at index 0 with those same params.
     * Passing null hides the container instead.
     */
    public void setTitleBar(ITitleBar titlebar){
    	if(!isChild())
    	if(mCustomTitleViewContainer != null){
    		ViewGroup parent = null;
    		int index = 0;
    		ViewGroup.LayoutParams lp = null;
    		if(mTitleBar != null){
    			View titlebarview = mTitleBar.getTitleBar();
    			parent = (ViewGroup)titlebarview.getParent();
    			if(parent != null){
    				index = parent.indexOfChild(titlebarview);
    				lp = titlebarview.getLayoutParams();
    				parent.removeViewInLayout(titlebarview);
    			}
    		}
    		mTitleBar = titlebar;
    		if(mTitleBar == null){
    			mCustomTitleViewContainer.setVisibility(View.GONE);
    		}else{
    			if(lp == null)
    				lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    			mTitleBar.setViewId(android.R.id.title);
        		mCustomTitleViewContainer.addView(mTitleBar.getTitleBar(), index, lp);
    		}
    	}
    }
    
    public void showTitleBar(){
    	if(mCustomTitleViewContainer != null)	
    	mCustomTitleViewContainer.setVisibility(View.VISIBLE);
    }
    public CharSequence getTitleBarText(){
    	if(mTitleBar == null)
    	return null;
    	else return mTitleBar.getTitleText();
    }
    
 	public void setTitle(CharSequence text){
		Activity root = Utils.getRootActivity(this);
		// A null title becomes "". The title is stored on this activity so onResume can apply it
		// again, and it is then forwarded to the root, which may be this activity itself.
		mTitleText = (text!=null)?text.toString():"";
 		if(root instanceof TitleBarActivity){
 			((TitleBarActivity)root).setTitleBarText(mTitleText);
 		}else{
 			//Forward the title to the root activity
 			root.setTitle(mTitleText);
 		}
    }
 	
 	protected void setTitleBarText(CharSequence text){
    	// Does nothing if there is no bar or the text is null; hosted children therefore rely on
    	// their root's bar.
    	if(mTitleBar != null && text != null){
    		mTitleText = (text!=null)?text.toString():"";
    		mTitleBar.setTitleText(text.toString());
    	}
    }
    
    /**
     * Reverses the packing done in startActivityFromChild. For example, 0x05000007 splits into id
     * 5 and code 7. If id 5 is mapped, the entry is removed and that child's onActivityResult is
     * called reflectively with 7. Otherwise super receives the low 24 bits.
     */
    protected  void  onActivityResult(int requestCode, int resultCode, Intent data){
    	int reqOffset = requestCode >> 24;
    	requestCode &= 0xffffff;
    	Activity childActivity = null;
    	Byte reqActivityId = (byte)reqOffset;
    	if(mRequestActivitiesMap != null){
    		childActivity = mRequestActivitiesMap.get(reqActivityId);	
    	}
    	if(childActivity != null){
    		mRequestActivitiesMap.remove(reqActivityId);
			ReflectHelper.callDeclaredMethod(childActivity, 
					"android.app.Activity", 
					"onActivityResult", 
					new Class[]{int.class,int.class,Intent.class},
					new Object[]{requestCode,resultCode,data});
    	}else{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
	public void onBackPressed() {
    	// An exception from the default back handling is logged and swallowed, so the key press
    	// never crashes the activity.
    	try{
    		super.onBackPressed();
    	}catch(Exception e){
			AspLog.e(getClass().getSimpleName(), "onBackPressed fail,reason=" + e);
    	}
	}



	public void startActivityFromChild(Activity child, Intent intent, int requestCode)
    {
		Activity parent = getParent();
		// The decorator's top bar is hidden on the parent, or on the child when there is no
		// parent. Fullscreen is cleared only if it was turned on after onPostCreate.
		if(mThirdCallTitleDecorator != null){
			mThirdCallTitleDecorator.hideTopBar(parent == null?child:parent);
			
			WindowManager.LayoutParams winattr = getWindow().getAttributes();
			if(!mOldFullScreen && (winattr.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
				winattr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(winattr);
			}
		}

    	getIntent();

		// A nested host passes the request up, so only the top-level activity packs ids and
		// receives results.
		if(parent != null){
			parent.startActivityFromChild(child, intent, requestCode);
		}else{
			// Encode the child's id into the top byte of a request code that fits in 24 bits
			if(requestCode >= 0 && ((~0xffffff)&requestCode) == 0){
				gActivityRequestId ++;
				gActivityRequestId &= 0x7f;
				if(mRequestActivitiesMap == null)
					mRequestActivitiesMap = new HashMap<Byte,Activity>();
				mRequestActivitiesMap.put(gActivityRequestId, child);
				int reqOffset = 0;
				reqOffset = gActivityRequestId;
				requestCode &= 0xffffff;
				requestCode |= (reqOffset<<24);			
			}
			// Calls the superclass directly, so this class's override and its animation and
			// decorator steps are not run a second time.
			super.startActivityForResult(intent, requestCode);
		}
    }
    
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
		if(mThirdCallTitleDecorator != null){
			mThirdCallTitleDecorator.hideTopBar(this);
			
			WindowManager.LayoutParams winattr = getWindow().getAttributes();
			if(!mOldFullScreen && (winattr.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
				winattr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setAttributes(winattr);
			}
		}
    	getIntent();
    	try{
    		super.startActivityForResult(intent, requestCode);
    		// Uses the start animation pair from the intent, or slides from the left by default.
    		// Any exception, including one from the start itself, is only logged, so the caller
    		// sees no error.
    		int[] anims = IntentUtil.getStartAnim(intent);
    		if(anims == null)
    			Utils.animateActivity(this,R.anim.uif_enter_from_left,R.anim.uif_leave_to_left);
    		else
    			Utils.animateActivity(this,anims[0],anims[1]);
    	}catch(Exception e){
    		AspLog.e(getClass().getSimpleName(), "startActivityForResult exception,reason="+e);
    	}
    }
    
    public void finish(){
    	super.finish();
    	// Plays an exit animation only when not paused. It uses the pair from the intent, or
    	// slides to the right by default.
    	if(!mInPause){
    		int[] anims = IntentUtil.getFinishAnim(getIntent());
    		if(anims == null)
    			Utils.animateActivity(this,R.anim.uif_enter_from_right,R.anim.uif_leave_to_right);
    		else
    			Utils.animateActivity(this,anims[0],anims[1]);
    	}
    	
    }

	public boolean isInPause() {
		// Reports false once the activity is finishing, even while it is paused.
		return mInPause && !isFinishing();
	}
	
	public boolean bindService(Intent service, ServiceConnection conn,
			int flags) {
		Activity act = this;
		Activity parent;
		// Walks up the getParent chain to the outermost activity and binds there. Bindings made by
		// hosted children therefore belong to the top-level context, and unbindService walks the
		// same chain.
		while((parent = act.getParent())!=null){
			act = parent;
		}
		if(act != this)
			return act.bindService(service, conn, flags);
		else
			return super.bindService(service, conn, flags);
	}

	public void unbindService(ServiceConnection conn) {
		try{
			Activity act = this;
			Activity parent;
			while((parent = act.getParent())!=null){
				act = parent;
			}
			if(act != this)
				act.unbindService(conn);
			else
				super.unbindService(conn);
		}catch(Exception e){
			// A failed unbind, for example for a connection that was never bound, is logged as a
			// warning instead of being thrown.
			AspLog.w(getClass().getSimpleName(), "unbindService fail,reason="+e);
		}
	}

	public boolean isUIThread(){
		Thread curthread = Thread.currentThread();
		return (mUiThread.getId() == curthread.getId());
	}
	
	/**
	 * Only top-level activities change the process foreground state.
	 */
	private boolean needIncreaseAdj(){
		if(isChild())
			return false;
		else
			return true;
	}
	
	private void increaseAdj(){
		if(needIncreaseAdj()){
			if(mForegroundToken == null)
			mForegroundToken = new Binder();
			// Uses the same token each time for this activity, with the current process id.
			Utils.setProcessForeground(mForegroundToken, 
					android.os.Process.myPid(), true);
		}
	}
	
	private void restoreAdj(){
		if(!needIncreaseAdj()){
		}
	}
	
	public static int getRunningActivitieCount(){
		// Returns 0 while the list is null, meaning no top-level activity is alive.
		int ret = (gRunningActivities != null)?gRunningActivities.size():0;
		return ret;
	}
	
	public static Activity getRunningActivity(int index){
		Activity ret = null;
		int runningcount = (gRunningActivities != null)?gRunningActivities.size():0;
		// Index 0 is the oldest activity; an index out of range returns null.
		if(index >=0 && index < runningcount)
			ret = gRunningActivities.get(index);
		return ret;
	}
	
	/**
	 * Returns the oldest tracked activity that is an instance of the class, including subclasses,
	 * or null if there is none.
	 */
	public static Activity findActivity(Class<?> activityclass){
		Activity ret = null;
		int runningcount = (gRunningActivities != null)?gRunningActivities.size():0;
		if(runningcount > 0){
			for(int index=0;index<runningcount;++index){
				Activity activity = gRunningActivities.get(index);
				if(activityclass.isInstance(activity)){
					ret = activity;
					break;
				}
			}
		}
		return ret;
	}
	
	
	private void pushMeToStack(){
		if(!isChild()){
			// The class lock guards the shared list against other instances.
			synchronized (TitleBarActivity.class) {
				if(gRunningActivities == null)
					gRunningActivities = new LinkedList<Activity>();
				gRunningActivities.add(this);
				String TAG = getClass().getSimpleName();
				AspLog.i(TAG, "Activity Manager: push me "+this+",total="+gRunningActivities.size());
				//Schedule removal of the oldest activity through the message loop once the limit is exceeded
				if(gRunningActivities.size() > MAX_RUNNING_ACTIVITIES){
					mHandler.removeMessages(MSG_REMOVE_ACTIVITY);
					Message msg = mHandler.obtainMessage(MSG_REMOVE_ACTIVITY);
					mHandler.sendMessageDelayed(msg, MAX_DELAY_DELTIME);
				}
			}
		
		}
	}
	
	private void popMeFromStack(){
		if(!isChild()){
			synchronized (TitleBarActivity.class) {
				if(gRunningActivities != null){
					gRunningActivities.remove(this);
					String TAG = getClass().getSimpleName();
					AspLog.i(TAG, "Activity Manager: pop me "+this+",total="+gRunningActivities.size());
					// When the last activity leaves, this activity's pending trim is cancelled and
					// the list is set to null, so the next push creates it again.
					if(gRunningActivities.isEmpty()){
						if(mHandler != null)
							mHandler.removeMessages(MSG_REMOVE_ACTIVITY);
						gRunningActivities = null;
					}
				}
			}
		}
	}
	
	private void popOldestFromStack(){
		synchronized (TitleBarActivity.class) {
			if (gRunningActivities != null
					&& gRunningActivities.size() > MAX_RUNNING_ACTIVITIES) {
				// The candidate starts at index 2, leaving the two oldest entries alone. If the
				// candidate is a task root or its bar holds a TitleBarHolder, the list is scanned
				// from index 0 for an entry that is neither. In [A(root), B, C(holder), D, E, F],
				// C is rejected, A is skipped, and B is finished. After five checks, the entry at
				// index 4 is taken anyway.
				Activity act = gRunningActivities.get(2);
				int index = 0;
				TitleBarHolder holder = null;
				if(act instanceof TitleBarActivity){
					ITitleBar titlebar = ((TitleBarActivity)act).getTitleBar();
					holder = (titlebar !=null)?titlebar.peekTitleBarHolder():null;
				}
				while ((act.isTaskRoot() || holder != null) && index < MAX_RUNNING_ACTIVITIES) {
					act = gRunningActivities.get(index++);
					if(act instanceof TitleBarActivity){
						ITitleBar titlebar = ((TitleBarActivity)act).getTitleBar();
						holder = (titlebar != null) ? titlebar.peekTitleBarHolder() : null;
					}
				}
				gRunningActivities.remove(act);
				String TAG = getClass().getSimpleName();
				AspLog.i(TAG, "Activity Manager: finish oldest Activity="+this
						+",finishing="+act.isFinishing());
				if (!act.isFinishing())
					act.finish();
				// If the list is still over the cap, another trim is sent with no delay, so the
				// list shrinks one entry per message.
				if (gRunningActivities.size() > MAX_RUNNING_ACTIVITIES) {
					mHandler.removeMessages(MSG_REMOVE_ACTIVITY);
					Message msg = mHandler.obtainMessage(MSG_REMOVE_ACTIVITY);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	public void doRefresh(){
		
	}

	/**
	 * Subclasses must override this and ensureLoadingIndicatorView; the loading methods below
	 * throw without them.
	 */
	protected View getLoadingIndicatorView(){
		throw new IllegalStateException("you must implement getLoadingIndicatorView");
	}
	
	protected View getContentView(){
		// Returns the first child of the content frame, which is the view passed to
		// setContentView, or the frame itself when it is empty.
		ViewGroup content = (ViewGroup)findViewById(android.R.id.content);
		if(content != null && content.getChildCount() > 0)
			return content.getChildAt(0);
		return content;
	}
	
	
	protected void ensureLoadingIndicatorView(){
		throw new IllegalStateException("you must implement ensureLoadingIndicatorView");
	}
	
	public void showLoadingIndicator(){
		// Off the UI thread, the call is passed to MyHandler, which calls this method again on the
		// main thread.
		if(!isUIThread()){
			Message msg = mHandler.obtainMessage(MSG_SHOW_LOADING);
			msg.sendToTarget();
		}else{
			ensureLoadingIndicatorView();
			View loading = getLoadingIndicatorView();
			View content_view = getContentView();
			// The content is hidden only when a loading view exists, so a null loading view leaves
			// the content visible.
			if(loading != null){
				loading.setVisibility(View.VISIBLE);
				if(content_view != null)
					content_view.setVisibility(View.GONE);
			}
		}
	}
	
	public void hideLoadingIndicator(){
		if(!isUIThread()){
			Message msg = mHandler.obtainMessage(MSG_HIDE_LOADING);
			msg.sendToTarget();
		}else{
			View loading = getLoadingIndicatorView();
			View content_view = getContentView();
			if(loading != null){
				// Detaches the loading view instead of hiding it, so it must be attached when this
				// runs; ensureLoadingIndicatorView is expected to re-add it on the next show.
				ViewGroup viewgroup = (ViewGroup)loading.getParent();
				viewgroup.removeView(loading);
			}
			
			if(content_view != null){
				if(content_view.getVisibility() != View.VISIBLE){
					content_view.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public boolean loadingIndicatorIsShown(){
		View loadingView = getLoadingIndicatorView();
		return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
	}
	
	public void showErrorMsg(String errmsg, int code, boolean btn_goback){
		if(!isUIThread()){
			// Packs code into arg1, goBack into arg2 as 1 or 0, and the text into obj, in the form
			// MyHandler unpacks.
			Message msg = mHandler.obtainMessage(MSG_SHOW_ERRORMSG,code,btn_goback?1:0,errmsg);
			msg.sendToTarget();
		}else{
			// Only one error view is kept; any earlier one is detached before the new one is
			// built.
			if(mErrorView != null){
				ViewGroup vg = (ViewGroup)mErrorView.getParent();
				if(vg != null)
					vg.removeView(mErrorView);
			}
			View v = DefaultErrorViewBuild.buildErrorView(this, errmsg,code, btn_goback);
			View contentView = getContentView();
			contentView.setVisibility(View.GONE);
			ViewGroup vp = (ViewGroup)contentView.getParent();
			ViewGroup.LayoutParams lp = null;
			// The error view fills the parent of the hidden content. FrameLayout and
			// RelativeLayout parents get matching fill params, and any other parent uses its
			// default params.
			if(vp instanceof FrameLayout){
				lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			}else if(vp instanceof RelativeLayout){
				lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			}
			if(lp != null)
				vp.addView(v, lp);
			else
				vp.addView(v);
			mErrorView = v;			
		}
	}
	
	public void showErrorMsg(final AbstractListItemData absView,final LayoutParams lp){
		if(!isUIThread()){
			final LayoutParams temp = lp;
			// Posts a Runnable instead of a message, because the layout params cannot travel in
			// MSG_SHOW_ERRORMSG2.
			mHandler.post(new Runnable() {				
				@Override
				public void run() {
					showErrorMsg(absView,temp);
				}
			});
		}else{
			if(mErrorView != null){
				ViewGroup vg = (ViewGroup)mErrorView.getParent();
				if(vg != null)
					vg.removeView(mErrorView);
			}
			View contentView = getContentView();
			contentView.setVisibility(View.GONE);
			ViewGroup vp = (ViewGroup)contentView.getParent();
			// The list item data builds the error view as position 0 with no view to reuse.
			mErrorView = absView.getView(0, null);
			ViewGroup.LayoutParams temp = null;
			if(vp instanceof FrameLayout){
				// The caller's params are used only for a FrameLayout parent, and only when they
				// are FrameLayout params. A RelativeLayout parent always gets fill params aligned
				// to the top.
				if (lp != null && lp instanceof FrameLayout.LayoutParams) {
					temp = lp;
				}else{
					temp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				}
				vp.addView(mErrorView, temp);
			}else if(vp instanceof RelativeLayout){
				temp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				((RelativeLayout.LayoutParams)temp).addRule(RelativeLayout.ALIGN_PARENT_TOP);
				vp.addView(mErrorView, temp);
			}else{
				temp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				vp.addView(mErrorView, temp);
			}
		}
	}
	
	public void showErrorMsg(AbstractListItemData absView){
		// Also the target of MSG_SHOW_ERRORMSG2, which carries no layout params.
		showErrorMsg(absView,null);
	}
	public void hideErrorMsg(){
		if(!isUIThread()){
			Message msg = mHandler.obtainMessage(MSG_HIDE_ERRORMSG);
			msg.sendToTarget();
		}else{
			// Does nothing when no error view is showing; otherwise the content is shown again and
			// the error view is released.
			if(mErrorView != null){
				View contentView = getContentView();
				contentView.setVisibility(View.VISIBLE);
				ViewGroup vp = (ViewGroup)contentView.getParent();
				vp.removeView(mErrorView);
				mErrorView = null;
			}
		}
	}
	
	
	protected  Activity getRootActivity(){
		return Utils.getRootActivity(this);
	}
	
	private void recycleAllImageView(){
		// Only the top-level window is walked; hosted children share their root's decor view.
		if(!isChild()){
			View v = getWindow().getDecorView();
			if(v instanceof ViewGroup){
				Utils.recycleAllImageView((ViewGroup)v);		
				BitmapReference.recycleCaches();
			}
		}
	}

    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean ret = true;
    	try{
    		// An exception during dispatch is swallowed and true is returned, so the key counts as
    		// handled.
    		ret = super.dispatchKeyEvent(event);
    	}catch(Exception e){
    	}
    	return ret;
    }
    /**
     * The same guard as dispatchKeyEvent, applied to trackball events.
     */
    public boolean dispatchTrackballEvent(MotionEvent ev){
    	boolean ret = true;
    	try{
    		ret =  super.dispatchTrackballEvent(ev);
    	}catch(Exception e){
    	}
    	return ret;
    }
    
    /**
     * Calls finish on every tracked activity. Each one leaves the list later in its own onDestroy,
     * not during this loop.
     */
    public static void finishAll(){
    	if(gRunningActivities != null){
			for(Activity activity:gRunningActivities){
				activity.finish();
			}
    	}
    }

}
