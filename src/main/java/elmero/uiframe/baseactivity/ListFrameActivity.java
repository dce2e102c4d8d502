package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import elmero.uiframe.R;
import elmero.util.AspLog;

public class ListFrameActivity extends ListFrameBaseActivity {
    
	/**
	 * Empty until onCreate sets it to the runtime class name.
	 */
	protected String TAG = "";
	
    protected View mContentView;
    protected View mLoadingIndicatorView;
    
    /* 装载内容视图的进度条布局 */
	protected ViewStub mViewStub;
	protected ViewGroup mFrameView;
    protected boolean mViewOverrided;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        // The superclass call is needed because this class's setContentView puts views into
        // mFrameView, which is not yet set.
        super.setContentView(R.layout.uif_frame_activity);
        mViewStub = (ViewStub) findViewById(R.id.loadingindicator_stub);
        
        ViewParent parentView = mViewStub.getParent();
        // Embedded in a parent activity, the decor view is cleared and the stub is moved into it.
        // The stub must leave its old parent before addView, or addView throws.
        if (getParent() == null && (parentView instanceof ViewGroup)) {
        	mFrameView = (ViewGroup) parentView;
        } else {
        	/* NOTE: 
        	 * 如果在TabGroup里作为Tab，mViewStub的界面将被冗余，需要去掉。 
        	 * */
        	mFrameView = (ViewGroup) getWindow().getDecorView();
        	mFrameView.removeAllViews();
        	((ViewGroup) parentView).removeView(mViewStub);
        	mFrameView.addView(mViewStub);
        }
        
        setBackgroundColor(getResources().getColor(android.R.color.white));
    }
    
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
        // The indicator stays up until the network becomes available or the activity is destroyed.
        showLoadingIndicator();
    }

    protected void onResume() {
    	super.onResume();
    }

    protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
        hideLoadingIndicator();
        super.onDestroy();
    }

	/**
     * When embedded in a parent activity, back closes the menu and reports
     * whether it was closed. Repeated search key events are consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	AspLog.v(TAG, "dispatchKeyEvent onKeyDown");
    	boolean ret = false;
    	Activity parent = getParent();
		if (parent != null) {
			// When embedded, the first BACK press only closes the menu and reports that result; it
			// never reaches the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					event.getRepeatCount() == 0) {
				boolean isclose = closeMMMenu();
				return isclose;
			}
		}
		// Repeated SEARCH events are consumed.
		if (keyCode ==KeyEvent.KEYCODE_SEARCH
		        && event.getRepeatCount() > 0) {
			return true;
		}
	
    	ret = super.onKeyDown(keyCode, event);
    	return ret;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	Activity parent = getParent();
		if (parent != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					event.getRepeatCount() == 0) {
				// When embedded, the first BACK release is left unhandled.
				return false;
			}
		}
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onContentChanged() {
    	// Forwarded only once content is set through setContentView(View, LayoutParams), not for
    	// the frame layout set in onCreate.
    	if (mViewOverrided) {
    		super.onContentChanged();
    	}
    }
    
    /**
     *  分隔真正的progressview在什么位置，重新布局 处理不能加入的问题
     * */
    protected void overrideIndicatorLayout(ViewStub viewstub) {
		if (viewstub != null) {
			// Inflating detaches the stub, so it is re-attached before it is inflated again after
			// the indicator was dropped.
			if (viewstub.getParent() == null) {
				mFrameView.addView(viewstub);
			}
			viewstub.setLayoutResource(R.layout.uif_default_loadingpage);
			viewstub.inflate();
		}
	}

	/**
     * when net work available, hide loadingindicatior
     * 
     * @param ni for network information.
     * 
     * */
    @Override
    protected void onNetworkAvailable(NetworkInfo ni) {
    	hideLoadingIndicator();
    }
    
    /**
     * Set the activity content from a layout resource.  The resource will be
     * inflated, adding all top-level views to the activity.
     * @param layoutResID Resource ID to be inflated.
     */
    @Override
    public void setContentView(int layoutResID) {
    	// A null root drops the layout's own top-level params; setContentView(View) applies
    	// MATCH_PARENT instead.
    	View v = LayoutInflater.from(this).inflate(layoutResID, null);
    	setContentView(v);
    }

    /**
     * Set the activity content to an explicit view.  This view is placed
     * directly into the activity's view hierarchy.  It can itself be a complex
     * view hierarchy.
     * @param view The desired content to display.
     */
    @Override
    public void setContentView(View view) {
    	ViewGroup.LayoutParams params;
    	// The params class matches mFrameView's class.
    	if (mFrameView instanceof FrameLayout) {
    		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	} else if (mFrameView instanceof LinearLayout) {
    		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	} else {
    		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	}
    	setContentView(view, params);
    }

    /**
     * Set the activity content to an explicit view.  This view is placed
     * directly into the activity's view hierarchy.  It can itself be a complex
     * view hierarchy.
     * @param view The desired content to display.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Passing the current view again does nothing; a different view replaces the previous
		// content.
		if (mContentView != view) {
			if (mContentView != null) {
				mFrameView.removeView(mContentView);
			}
			mContentView = view;
			// add content view as first one.
			mFrameView.addView(view, 0, params);
			// Index 0 keeps the content below the indicator; it stays hidden while the indicator
			// shows.
			if (loadingIndicatorIsShown()) {
				mContentView.setVisibility(View.GONE);
			}
			mViewOverrided = true;
			onContentChanged(); 
		}
    }
    
    /**
     * set background color
     * 
     * @param color int value
     * 
     * */
    public void setBackgroundColor(int color) {
    	if (mFrameView != null) {
    		mFrameView.setBackgroundColor(color);
    	}
    }
    
    public void setBackgroundDrawable(Drawable d) {
        if (mFrameView != null) {
        	mFrameView.setBackgroundDrawable(d);
    	}
    }
    
    /**
     * set background resource
     * 
     * @param resid resource id
     * 
     * */
    public void setBackgroundResource(int resid) {
    	if (mFrameView != null) {
    		mFrameView.setBackgroundResource(resid);
    	}
    }

	protected View getLoadingIndicatorView() {
		return mLoadingIndicatorView;
	}
	
	protected View getContentView() {
		return mContentView;
	}
	
	protected void ensureLoadingIndicatorView() {
		if (mLoadingIndicatorView == null) {
			overrideIndicatorLayout(mViewStub);
			mLoadingIndicatorView = findViewById(R.id.loadingindicatorview);
			if (mLoadingIndicatorView != null) {
				// Consumes all touches so views under the indicator get none.
				mLoadingIndicatorView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			AspLog.i(TAG, "frameview=" + mFrameView + ",indview=" + mLoadingIndicatorView);
		}
	}

	public void hideLoadingIndicator() {
		super.hideLoadingIndicator();
		// The reference is cleared only on the UI thread; the next ensureLoadingIndicatorView then
		// inflates the indicator again.
		if (mLoadingIndicatorView != null && isUIThread()) {
			mLoadingIndicatorView = null;
		}
	}

}
