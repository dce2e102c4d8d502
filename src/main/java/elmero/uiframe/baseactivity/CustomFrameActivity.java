/*
 * Hosts a subclass's content inside a shared frame that also holds a loading-indicator stub.
 * onCreate installs the base layout and picks the frame container. It then shows the indicator and
 * sets a white background. All setContentView overloads funnel into setContentView(View,
 * LayoutParams), which puts the content at index 0 of that frame and hides it while the indicator
 * is shown. The superclass asks for the indicator through ensureLoadingIndicatorView, which
 * inflates it lazily from the stub. hideLoadingIndicator drops the reference so the next request
 * inflates a new one.
 */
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

/**
 * 可以自定义内容视图的Activity
 */
public class CustomFrameActivity extends FrameActivity {
	/**
	 * Empty until onCreate sets it to the runtime simple class name, so log lines are tagged with
	 * the concrete subclass.
	 */
	protected String 		TAG						= "";
	protected ViewStub	    mViewStub;
	protected ViewGroup     mFrameView;
    protected View          mLoadingIndicatorView;
    protected View          mContentView;
    /**
     * Stays false until setContentView(View, LayoutParams) first installs content, so
     * onContentChanged is muted while the base layout is being set up.
     */
    private boolean             mViewOverrided;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        // Calls the superclass version directly, because this class's own overloads insert into
        // mFrameView, which is not yet assigned.
        super.setContentView(R.layout.uif_frame_activity);
        mViewStub = (ViewStub)findViewById(R.id.loadingindicator_stub);
        ViewParent parentView = mViewStub.getParent();
        // When embedded in a parent activity, the decor view is emptied and the stub moved into
        // it, so the decor becomes the frame; otherwise the stub's parent from the base layout is
        // used.
        if(getParent() != null || !(parentView instanceof ViewGroup)) {
            mFrameView = (ViewGroup)getWindow().getDecorView();
            mFrameView.removeAllViews();
            ((ViewGroup)parentView).removeView(mViewStub);
            mFrameView.addView(mViewStub);
        }else {
            mFrameView = (ViewGroup)parentView;
        }
        // Shown before any subclass content exists, so content added later is set to GONE by
        // setContentView until the indicator is hidden.
        showLoadingIndicator();
        setBackgroundColor(getResources().getColor(android.R.color.white));
	}
	
	
	@Override
	protected void onDestroy() {

        hideLoadingIndicator();
        
		super.onDestroy();
	}


	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AspLog.v(TAG,"dispatchKeyEvent onKeyDown");
		Activity parent = getParent();

		// For an embedded activity the first back press returns false, leaving the event
		// unconsumed for the parent; repeated search-key events are swallowed.
		if(parent != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() > 0) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Activity parent = getParent();
		if(parent != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
			 
		}
		return super.onKeyUp(keyCode, event);
	}
	
    @Override
    public void onContentChanged() {
        // The framework calls this after the super.setContentView in onCreate; it is forwarded
        // only once real content has been installed here.
        if(mViewOverrided)
            super.onContentChanged();
    }    

    
    protected void overrideIndicatorLayout(ViewStub viewstub) {
        if(viewstub != null) {
            if(viewstub.getParent() == null) {
                // An inflated stub removes itself from its parent, so a stub with no parent is
                // re-attached to the frame before it is inflated again.
                mFrameView.addView(viewstub);
            }
            
            viewstub.setLayoutResource(R.layout.uif_default_loadingpage);
            viewstub.inflate();
        }
    }
    
    protected void onNetworkAvailable(NetworkInfo ni) {
    	hideLoadingIndicator();
    }
	@Override
	public void setContentView(int layoutResID) {
		View v = LayoutInflater.from(this).inflate(layoutResID, null);
		// Inflated without a parent, so any root layout params in the XML are not applied;
		// fill-parent params from setContentView(View) are used instead.
		setContentView(v);
	}
	@Override
	public void setContentView(View view) {
		    ViewGroup.LayoutParams lp;
		    // The LayoutParams class matches the frame's type, e.g. a FrameLayout frame gets
		    // FrameLayout.LayoutParams.
		    if(mFrameView instanceof FrameLayout) {
		    	lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		    }
		    else if(mFrameView instanceof LinearLayout) {
		    	lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		    }
		    else {
		    	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		    }
		    setContentView(view, lp);
	}
	

    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Passing the current view again does nothing, and a new view replaces the old one; index
        // 0 draws the content beneath the indicator.
        if(mContentView != view) {
            if(mContentView != null) {
                mFrameView.removeView(mContentView);
            }
            mContentView = view;
            mFrameView.addView(view, 0, params);
            if(loadingIndicatorIsShown()) {
                mContentView.setVisibility(View.GONE);
            }
            mViewOverrided = true;
            onContentChanged();
        }
    }

    public void setBackgroundColor(int color) {
        if(mFrameView != null)
            mFrameView.setBackgroundColor(color);
    }
    
    public void setBackgroundDrawable(Drawable d) {
        if(mFrameView != null)
            mFrameView.setBackgroundDrawable(d);        
    }
    
    public void setBackgroundResource(int resid) {
        if(mFrameView != null)
            mFrameView.setBackgroundResource(resid);        
    }
    
    @Override
    protected View getLoadingIndicatorView() {
        return mLoadingIndicatorView;
    }

    @Override
    protected View getContentView() {
        return mContentView;
    }

    @Override
    protected void ensureLoadingIndicatorView() {
        if(mLoadingIndicatorView == null) {
            overrideIndicatorLayout(mViewStub);
            mLoadingIndicatorView = findViewById(R.id.loadingindicatorview);
            if(mLoadingIndicatorView != null)
                mLoadingIndicatorView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return true; 
                    }
                });
            AspLog.i(TAG, "frameview=" + mFrameView +",indview=" + mLoadingIndicatorView);
        }
    }
    
    @Override
	public void hideLoadingIndicator() {
		super.hideLoadingIndicator();
		// The reference is cleared only when isUIThread() is true, so the next
		// ensureLoadingIndicatorView inflates a fresh indicator from the stub.
		if(mLoadingIndicatorView != null && isUIThread())
			mLoadingIndicatorView = null;
	}
}
