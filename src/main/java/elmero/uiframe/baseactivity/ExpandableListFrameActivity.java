/*
 * Gives an expandable-list activity the same content frame and loading indicator as
 * CustomFrameActivity. onCreate installs the base layout, picks the frame and sets a white
 * background, but the indicator is first shown in onPostCreate. All setContentView overloads end
 * in setContentView(View, LayoutParams), which places content at index 0 of the frame and hides it
 * while the indicator is up. The superclass's indicator hook calls ensureLoadingIndicatorView,
 * which inflates the indicator lazily from the stub. hideLoadingIndicator and onNetworkAvailable
 * release it. When embedded, the back key first tries closeMMMenu.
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
 * 可以自定义内容视图的ExpandableListActivity
 */
public class ExpandableListFrameActivity extends ExpandableListFrameBaseActivity {
    protected ViewStub		mViewStub;
    protected ViewGroup     mFrameView;
    protected View          mLoadingIndicatorView;
    protected View          mContentView;

    /**
     * False until content is installed through setContentView(View, LayoutParams), which keeps
     * onContentChanged silent during base layout setup.
     */
    private boolean         mViewOverrided;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is inherited here, not declared in this class, and is set to the concrete subclass's
        // simple name.
        TAG       = getClass().getSimpleName();
        // Uses the superclass setContentView because this class's overloads need mFrameView, which
        // is assigned only below.
        super.setContentView(R.layout.uif_frame_activity);
        mViewStub = (ViewStub)findViewById(R.id.loadingindicator_stub);
        ViewParent parentView = mViewStub.getParent();
        // When embedded in a parent activity, the decor view is emptied and becomes the frame,
        // holding the relocated stub; otherwise the stub's parent in the base layout is the frame.
        if(getParent() != null || !(parentView instanceof ViewGroup)) {
            mFrameView = (ViewGroup)getWindow().getDecorView();
            mFrameView.removeAllViews();
            ((ViewGroup)parentView).removeView(mViewStub);
            mFrameView.addView(mViewStub);
        }else {
            mFrameView = (ViewGroup)parentView;
        }
        setBackgroundColor(getResources().getColor(android.R.color.white));
    }



  	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
  	    super.onPostCreate(savedInstanceState);
  	    // Deferred to onPostCreate, so content a subclass sets in its onCreate is added before the
  	    // indicator appears and is not set to GONE by setContentView.
  	    showLoadingIndicator();
	}

  	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onPause() {

		super.onPause();
	}
    @Override
    protected void onDestroy() {

        hideLoadingIndicator();
        
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        AspLog.v(TAG,"dispatchKeyEvent onKeyDown");
        Activity parent = getParent();
        // Embedded first back press: consumed only if closeMMMenu reports it closed something,
        // otherwise left unconsumed so the parent handles it.
        if(parent != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean isclose = closeMMMenu();
            if (!isclose) {
                consumed = false;
            } else {
                consumed = true;
            }
        }else if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() > 0) {
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Activity parent = getParent();
        // Back key-up in an embedded activity is never consumed here, matching the key-down path.
        if(parent != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
            
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onContentChanged() {
        // Called by the framework after the base layout is installed; forwarded only after real
        // content exists.
        if(mViewOverrided)
            super.onContentChanged();
    }	


    @Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	}
    
    
    protected void overrideIndicatorLayout(ViewStub viewstub) {
        if(viewstub != null) {
            // A stub removes itself from its parent when inflated, so it is re-attached to the
            // frame before any later inflate.
            if(viewstub.getParent() == null) {
                mFrameView.addView(viewstub);
            }
            
            viewstub.setLayoutResource(R.layout.uif_default_loadingpage);
            viewstub.inflate();
        }
    }
    
	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null parent discards root layout params from the XML;
		// setContentView(View) supplies fill-parent params instead.
		View v = LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(v);
	}
	@Override
	public void setContentView(View view) {
		    ViewGroup.LayoutParams lp;
		    // The LayoutParams subclass follows the frame's class, e.g. LinearLayout.LayoutParams
		    // for a LinearLayout frame.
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
        // The same view again is a no-op; a new view replaces the previous one at index 0, below
        // the indicator in drawing order.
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
		// Dropped only when isUIThread() is true, so a later ensureLoadingIndicatorView inflates a
		// new indicator.
		if(mLoadingIndicatorView != null && isUIThread())
			mLoadingIndicatorView = null;
	}

	@Override
	protected void onNetworkAvailable(NetworkInfo ni) {
			// Network becoming available ends the loading state by hiding the indicator.
			hideLoadingIndicator();
	}
}
