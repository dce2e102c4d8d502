/*
 * Hosts child activities inside this activity's own window through a LocalActivityManager and
 * keeps them as a stack in which the last entry is the top child. launchActivityInUI starts a
 * child under an id built from its intent, moves it to the top of the stack, and puts its decor
 * view in front inside a container view. Back presses, trimming and bringContentToFront take
 * children off the stack again, detaching their views and possibly destroying them. Lifecycle
 * callbacks and saved state are forwarded to the manager, while menu and focus events go to the
 * top child.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import elmero.uiframe.util.IntentUtil;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

/**
 * Adds the ability to create multiple instances of a given activity class that will be embedded 
 * inside the same top-level window.
 * 
 * 这个类使得同顶级窗口同步的多个activity变得可能，这个类保存了一个表面上像Map的Activity对象，其实Activity的窗口被嵌入到融合窗口中。
 * 
 * */
public class FrameActivityGroup extends FrameActivity {
	/**
	 * Reset in the constructor to the runtime subclass name, so log lines name the concrete group.
	 */
	protected String TAG = FrameActivityGroup.class.getSimpleName();
	
    /**
     * Key under which the manager's saved child states are stored in onSaveInstanceState and read
     * back in onCreate; both sides must use the same key.
     */
    private static final String STATES_KEY = "android:states";
    
    @SuppressWarnings("deprecation")
    protected LocalActivityManager mLocalActivityManager;
    
    /* This list to remember ChildActivities */
    private List<Activity> mChildActivities;
    /**
     * Maps each child on the stack to the id it was started under, which destroyActivity and
     * startActivity need later; entries are removed together with stack entries.
     */
    private Map<Activity, String> mChildActivityTags;
    /**
     * Number of children kept below the top one; the default of -1 turns trimming off.
     */
    private int mOffscreenPageLimit = -1;
    
    /* share info */
    private String share_msg;
    private String share_iconurl;
    private String share_jumpurl;
    private String share_desc;
    
    /**
     * The flag is handed to the manager as its single-activity mode; the no-argument constructor
     * passes true.
     */
    public FrameActivityGroup(boolean singleActivityMode) {
    	TAG = getClass().getSimpleName(); 
        mLocalActivityManager = new LocalActivityManagerBugFixed(this, singleActivityMode);
    }
    
    /* 默认单Activity模式 */
    public FrameActivityGroup() {
    	this(true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Restores child states only when the group itself is being recreated; dispatchCreate has
        // to run before any child is started.
        Bundle state = savedInstanceState != null
			? savedInstanceState.getBundle(STATES_KEY) 
			: null;
        mLocalActivityManager.dispatchCreate(state);
        
        getIntent();
    }

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
        mLocalActivityManager.dispatchResume();
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when the manager returns no state, so onCreate then passes null to
        // dispatchCreate.
        Bundle state = mLocalActivityManager.saveInstanceState();
        if (state != null) {
        	outState.putBundle(STATES_KEY, state);
        }
    }

    @Override
	protected void onPause() {
    	super.onPause();
        // Passes isFinishing so the manager can tell children whether they are being paused for
        // good.
        mLocalActivityManager.dispatchPause(isFinishing());
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AspLog.d(TAG, "call onDestroy isFinishing =" + isFinishing());
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }

    /**
     * Returns a HashMap mapping from child activity ids to the return object
     * of their {@link Activity#onRetainNonConfigurationInstance()
     * Activity.onRetainNonConfigurationInstance()} methods, obtained by
     * reflection from the {@code LocalActivityManager}.
     * 
     * @return Returns a HashMap mapping child activity ids to Object.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String,Object> onRetainNonConfigurationChildInstances() {
    	// Calls the manager's non-public dispatchRetainNonConfigurationInstance by reflection and
    	// casts its result to a map from child id to retained object.
    	HashMap<String,Object> retained = (HashMap<String,Object>) ReflectHelper.callDeclaredMethod(mLocalActivityManager, "dispatchRetainNonConfigurationInstance", null, null);
        return retained;
    }

    /**
     * @return The {@code Activity} corresponding to the last call to
     * {@link LocalActivityManager#startActivity LocalActivityManager.startActivity()}.
     */
    public Activity getCurrentActivity() {
        return mLocalActivityManager.getCurrentActivity();
    }

    /**
     * Provides access to the {@code LocalActivityManager} used by the group.
     * 
     * @return The {@code LocalActivityManager} used by the group.
     */
    @SuppressWarnings("deprecation")
	public final LocalActivityManager getLocalActivityManager() {
        return mLocalActivityManager;
    }

    /**
     * On back, finishes the current child activity in group and returns to the previous one;
     * if no child activity was finished, the key is handled by the default implementation.
     * 
     * 返回前一个子Activity。
     * 
     * @return true if a child activity was finished, otherwise the result of the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first back event is handled, so a held key does not pop several children.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
    		if (finishChildActivity()) return true;
    	} 
    	
    	return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Uses the top of the stack, falling back to the manager's current child when no child was
		// launched through launchActivityInUI.
		Activity topchild = null;
		if (mChildActivities != null && mChildActivities.size() > 0) {
			topchild = mChildActivities.get(mChildActivities.size() - 1);
		} else {
			topchild = getCurrentActivity();
		}
		
		if (topchild != null) {
			return topchild.onMenuOpened(featureId, menu);
		} else {
			return super.onMenuOpened(featureId, menu);
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		Activity topchild = null;
		if (mChildActivities != null && mChildActivities.size() > 0) {
			topchild = mChildActivities.get(mChildActivities.size() - 1);
		} else {
			topchild = getCurrentActivity();
		}
		
		if (topchild != null) {
			topchild.onOptionsMenuClosed(menu);
		} else {
			super.onOptionsMenuClosed(menu);
		}
	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return super.onKeyUp(keyCode, event);
    }

    /**
     * @return   child activity container layout position for 
     * */
    protected ViewGroup getChildActivityContainer() {
    	// A RelativeLayout content view is used directly; otherwise the search climbs from the
    	// content view until it finds a FrameLayout, and without one it falls back to the window's
    	// decor view.
    	View contentView = getContentView();
    	ViewGroup vp = null;
    	if (contentView instanceof RelativeLayout) {
    		vp = (ViewGroup) contentView;
    	} else {
	    	while ((contentView != null) && !(contentView instanceof FrameLayout)) {
	    		contentView = (View) contentView.getParent();
	    	}
	    	if (contentView != null && contentView instanceof FrameLayout) {
	    		vp = (ViewGroup) contentView;
	    	} else {
	    		vp = (ViewGroup) getWindow().getDecorView(); // root view
	    	}
    	}
    	return vp;
    }
    
    /**
     * @return  child activity container layout position 
     * 
     * */
    protected ViewGroup.LayoutParams getChildActivityLayoutParams(ViewGroup vg) {
    	ViewGroup.LayoutParams vp = Utils.getChildLayoutParams(vg);
    	
    	// Pins the child to the top of a RelativeLayout container so that it does not take a
    	// default position.
    	if (vg instanceof RelativeLayout) {
    		((RelativeLayout.LayoutParams) vp).addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	}
    	
    	return vp;
    }
	
	public void setOffscreenPageLimit(int limit) {
		// Trims at once, so lowering the limit finishes extra children immediately.
		mOffscreenPageLimit = limit;
		trimOffscreenActivity();
	}
	
	private void trimOffscreenActivity() {
		int offscreenlimit = mOffscreenPageLimit;
		if (offscreenlimit >= 0) {
			int childcount = mChildActivities != null ? mChildActivities.size() : 0;
			// Counts how many children sit beyond the top one plus the limit, for example 4
			// children with limit 1 gives k = 4 - 1 - 1 = 2, so the two oldest are removed.
			int k = childcount - 1 -offscreenlimit;
			if (k > 0) {
				while (k > 0) {
					// Takes from index 0, the oldest child, which is destroyed without showing
					// another child since the top one stays visible.
					Activity acc = mChildActivities.remove(0);
					k--;
					if (acc != null) {
						finishChildActivity(acc, true, false);
					}
				}
			}
		}
	}
	
    public void launchActivityInUI(Intent intent) {
        LocalActivityManager lam = getLocalActivityManager();
        // The id comes from the intent, so starting an equal intent again makes the manager reuse
        // the existing child instead of creating a new one.
        String tag = generateTag(intent);
        Window window = lam.startActivity(tag, intent);
        
        View wd = window != null ? window.getDecorView() : null;
        if (wd != null) {
            Activity activity = lam.getCurrentActivity();
            if (mChildActivities == null) {
                mChildActivities = new ArrayList<Activity>();
            }
            
            if (mChildActivityTags == null) {
            	mChildActivityTags = new HashMap<Activity, String>();
            }
            
            // Moves an activity the manager already holds to the end instead of adding a duplicate.
            mChildActivities.remove(activity);
            // Adding at the end makes the activity the top of the stack.
            mChildActivities.add(activity);
            mChildActivityTags.put(activity, tag);
            
            wd.setVisibility(View.VISIBLE);
            // Lets the child's decor view take focus so key events reach the child rather than the
            // group.
            wd.setFocusableInTouchMode(true);
            ((ViewGroup) wd).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            
            // A decor view that already has a parent is a child started before, so it only needs
            // to be raised, not added a second time.
            ViewGroup vg = (ViewGroup) wd.getParent();
            
            /* 已在容器中则提到最前，否则加入容器 */ 
            if (vg != null) {
            	vg.bringChildToFront(wd);
            	wd.requestLayout();
            	wd.requestFocus();
            } else {
            	ViewGroup vp = getChildActivityContainer();
            	ViewGroup.LayoutParams lp = getChildActivityLayoutParams(vp);
            	vp.addView(wd, lp);
            	wd.requestFocus();
            }
            // Runs after the new child is on the stack, so the limit counts it as the top child.
            trimOffscreenActivity();
        }
    }
    
    /**
     * Finish all child activities so that the group's own content is shown
     * */
    public void bringContentToFront() {
    	if (mChildActivities != null) {
    		while (mChildActivities.size() > 0) {
		    	// Always takes the top child; finishChildActivity removes it from the stack, so
		    	// the loop moves down one entry each pass.
		    	Activity acc = mChildActivities.get(mChildActivities.size() - 1);
		    	if (acc != null) {
		    		// Only AbstractBrowserActivity children are destroyed; the others are just
		    		// detached and dropped from the stack.
		    		boolean destroy = false;
		    		if( acc instanceof AbstractBrowserActivity)
		    			destroy = true;
		    		finishChildActivity(acc, destroy, false);
		    	} else {
		    		// A null entry is removed directly, since finishChildActivity would do nothing
		    		// and the loop would never end.
		    		mChildActivities.remove(mChildActivities.size() - 1);
		    	}
    		}
    	}
    }

    /**
     * finish the top child activity, if no child activity is finished, then false be returned.
     * 
     * @return true if finished one child, otherwise false
     * 
     * */
    public boolean finishChildActivity() {
    	boolean  hasFinish = false;
        Intent intent = getIntent();
        // Back only pops children when the group's own intent carries the go-back-finish-child
        // setting, checked through IntentUtil; otherwise onKeyDown falls through to the default
        // handling.
        boolean gobackfinishchild = IntentUtil.isGoBackFinishChild(intent);
    	if (gobackfinishchild && mChildActivities != null && mChildActivities.size() != 0) {
        	Activity acc = mChildActivities.remove(mChildActivities.size() - 1);
        	hasFinish = finishChildActivity(acc, true, true);
        }
    	
    	return hasFinish;
    }
    
    /**
     * Detaches the child's view, destroys it through the manager when asked and its id is known,
     * drops it from the stack and id map, and can restart the new top child; it returns true for
     * any non-null child.
     */
    private boolean finishChildActivity(Activity acc, boolean destoryIt, boolean shownextactivity) {
    	boolean hasfinish = false;
		if (acc != null) {
			LocalActivityManager lam = getLocalActivityManager();
			String tag = mChildActivityTags.get(acc);
			
	    	View view = acc.getWindow().getDecorView();
	    	ViewParent parent = view.getParent();
	    	if (parent!= null){
	    		((ViewGroup) parent).removeView(view);
	    	}
	    	// Without a recorded id the manager cannot be told, so the child is only detached.
	    	if (tag != null && destoryIt) {
	    		lam.destroyActivity(tag, true);
	    	}
	    	
	    	if (mChildActivities != null) {
	    		mChildActivities.remove(acc);
	    		mChildActivityTags.remove(acc);
		    	if (mChildActivities.size() > 0 && shownextactivity) { 
		    		acc = mChildActivities.get(mChildActivities.size() - 1);
		    		tag = null;
		    		if (mChildActivityTags != null) {
		    			tag = mChildActivityTags.get(acc);
		    		}
			        Intent intent = acc.getIntent();
			        // Starting under the stored id with the child's own intent makes that child
			        // the manager's current activity again rather than creating a new one.
			        Window window = mLocalActivityManager.startActivity(tag, intent);
			        View wd = window != null ? window.getDecorView() : null;
			        if (wd != null) {
			        	 wd.requestFocus();
			        }
		    	}
	    	}
	    	hasfinish = true;
			
		}
		
		return hasfinish;
	}

	/**
     * pass window focus changes on to the top child activity's decor view
     * 
     * */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	 AspLog.d(TAG, "onWindowFocusChanged ");
    	 super.onWindowFocusChanged(hasFocus);
    	// Passes the group's focus change to the top child's decor view, since the embedded window
    	// does not get its own focus callback.
    	if (mChildActivities != null && mChildActivities.size() > 0) {
    		Activity acc = mChildActivities.get(mChildActivities.size() - 1);
    		if (acc != null) {
    			Window w  = acc.getWindow();
    			if (w != null) {
		    		View v = w.getDecorView();
		    		if (v != null && v instanceof ViewGroup) {
		    			ViewGroup vg = (ViewGroup) v;
			    		if (!hasFocus) {
			    			
			    			vg.clearFocus();
			    		} else {
			    			vg.requestFocus();
			    		}
		    		}
    			}
    		}
    	}
    }

	/**
	 * 获取子Actiity的数目
	 * 
	 * @return child activity count in activity.
	 */
	public int getChildActivityCount() {
		return mChildActivities != null ? mChildActivities.size() : 0;
	}

	protected Activity getChildActivityAt(int index) {
		Activity acc = null;
		if (mChildActivities != null) {
			int N = getChildActivityCount();
			// Out-of-range indexes, including negative ones, give null instead of throwing.
			if (index >= 0 && index < N) {
				acc = mChildActivities.get(index);
			}
		}
		return acc;
	}
	
	private String generateTag(Intent intent) {
		if (intent == null) {
			// A null intent always maps to this same fixed id, so such launches all share one
			// child.
			return Intent.class.getName();
		}
		StringBuilder sb = new StringBuilder();
		int hashkey = 0;
		
		Bundle extras = intent.getExtras();
		String extrastr = null;
		if (extras != null) {
			Set<String> set = extras.keySet();
			if (set != null) {
				for (String k : set) {
					// Only String, Boolean and integral number extras are folded into the key;
					// other types are left out.
					Object obj = extras.get(k);
					if (obj != null && 
							(obj instanceof String || obj instanceof Boolean ||
							 obj instanceof Long   || obj instanceof Integer ||
							 obj instanceof Short  || obj instanceof Byte)) 
					{
						if (sb.length() > 0) {
							sb.append(',');
						}
						sb.append(k).append("=").append(obj);
					}
					
				}
				extrastr = sb.toString();
				// Hashes entries such as "id=5,type=2" to a single number, so the same component
				// started with different simple extras normally gets a different id.
				hashkey = extrastr.hashCode();
			}
		} 
		sb.setLength(0);
		// The id is the intent's string form plus ",hk=" and the hash, with 0 when the intent has
		// no extras.
		sb.append(intent.toString());
		sb.append(",hk=").append(hashkey);
		
		AspLog.i(TAG, "generateTag tag=" + sb.toString()
				+ ",extras=" + extrastr);
		
		return sb.toString();
	}
	public void setShareInfo(String iconurl, String msg, String jumpurl, String desc) {
		share_iconurl = iconurl;
		share_msg = msg;
		share_jumpurl = jumpurl;
		share_desc = desc;
	}
	public String getShareIconUrl() {
		return share_iconurl;
	}
	public String getShareMsg() {
		return share_msg;
	}
	public String getShareJumpUrl() {
		return share_jumpurl;
	}
    public String getShareDesc() {
    	return share_desc;
    }
}
