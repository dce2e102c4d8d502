/*
 * Switches an activity between its normal portrait layout and a full-screen landscape display of
 * one view, and back. When no ancestor of the view, counted from its original parent, is an
 * AdapterView, the view is enlarged in place. At each ancestor level the other children are
 * hidden, and the size, margins and padding along the view chain are saved in maps and stripped;
 * makeVisible later restores them. Otherwise toggle moves the view into a black FullscreenHolder
 * added to the window's decor view, hides the decor's other children, and puts everything back on
 * exit. Every switch also sets or clears FLAG_FULLSCREEN and changes the requested orientation,
 * which is also how the current state is read.
 */
package elmero.uiframe.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import elmero.util.Utils;

public class FullScreenToggle{
    /**
     * Saved state keyed by view: layout size, padding and margins for each view on the enlarged
     * chain, and visibility for each hidden sibling or, in the holder path, each decor child.
     */
    private Map<View, ViewGroup.LayoutParams> mSaveLayoutParams;
    private Map<View, Rect> mSaveViewPadding;
    private Map<View, Rect> mSaveViewMargin;
    private Map<View, Integer> mSaveViewVisibility;
    private View mToggleView;
    /**
     * Captured at construction, so the view can be put back and canDirectFull can judge it by its
     * original place even while it sits in the holder.
     */
    private ViewGroup mOldParentView;
    private ViewGroup.LayoutParams mOldLayoutParams;
    private FullscreenHolder mFullscreenHolder;
    private Activity mActivity;
    public FullScreenToggle(Activity activity, View toggleView){
        mSaveViewVisibility = new HashMap<View, Integer>();
        mSaveLayoutParams = new HashMap<View, ViewGroup.LayoutParams>();
        mSaveViewMargin = new HashMap<View, Rect>();
        mSaveViewPadding = new HashMap<View, Rect>();
        mToggleView = toggleView;
        mOldParentView = (ViewGroup)toggleView.getParent();
        mOldLayoutParams = mToggleView.getLayoutParams();
        // Window and orientation changes go to the activity returned by Utils.getRootActivity, not
        // necessarily the one passed in.
        mActivity = Utils.getRootActivity(activity);
    }

    /**
     * Walks every ancestor up to the root; one AdapterView anywhere rules out in-place
     * enlargement, and a view with no parent also returns false.
     */
    private boolean canDirectFull(View view){
        ViewParent parent = view.getParent();
        if(view == mToggleView){
            parent = mOldParentView;
        }
        if(parent != null)
        {
            boolean canDirectDull = true;
            for(; parent != null; parent = parent.getParent())
            {
                if(parent instanceof android.widget.AdapterView)
                {
                    canDirectDull = false;
                    break;
                }
            }
            return canDirectDull;
        }else{
            return false;
        }
    }
    
    public boolean canDirectFull(){
        return canDirectFull(mToggleView);
    }
    
    /**
     * Any requested orientation other than portrait (1) or reverse portrait counts as full, so an
     * unspecified request (-1) reports true.
     */
    public static boolean isFull(Activity activity){
        int requestedOrientation = activity.getRequestedOrientation();
        boolean currentFull = requestedOrientation != 1 && requestedOrientation != OrientationEventListener.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        return currentFull;
    }
    
    public void toggleTo(int orientation){
        if(canDirectFull(mToggleView)){
            toggleDirectFull(orientation);
        }else{
            toggleWithFullHolder(orientation);
        }
    }
    
    public void toggle(){
        if(canDirectFull(mToggleView)){
            toggleDirectFull();
        }else{
            toggleWithFullHolder();
        }
    }
    
    /**
     * Only landscape (0) or reverse landscape enters, and only portrait (1) or reverse portrait
     * exits; other values change nothing.
     */
    private void toggleDirectFull(int orientation){
	      WindowManager.LayoutParams winAttr =  mActivity.getWindow().getAttributes();
	      int requestedOrientation = mActivity.getRequestedOrientation();
	      ViewParent curParent = mToggleView.getParent();
	      curParent = (ViewGroup) curParent;
	      if(orientation == 0 || orientation == OrientationEventListener.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
              winAttr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
              mActivity.getWindow().setAttributes(winAttr);
              mActivity.setRequestedOrientation(orientation);
              // Saving and hiding happen only when coming from a portrait request, so a second
              // landscape request doesn't overwrite the saved state with already-stripped values.
              if(requestedOrientation == 1 || requestedOrientation == OrientationEventListener.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                  View currentView = mToggleView;
                  mSaveViewVisibility.clear();
                  mSaveLayoutParams.clear();
                  mSaveViewMargin.clear();
                  mSaveViewPadding.clear();
                  // Climbs from the view: at each ViewGroup level, siblings of the current view
                  // are hidden and the current view itself is stretched and stripped; the walk
                  // stops at the first parent that isn't a ViewGroup, such as the hierarchy's
                  // root.
                  for(; curParent != null && (curParent instanceof ViewGroup); curParent = curParent.getParent())
                  {
                      makeInvisible((ViewGroup)curParent, currentView);
                      currentView = (View)curParent;
                  }

              }
              if(mToggleView != null) {
                  mToggleView.requestLayout();
              }
          } else if(orientation == 1 || orientation == OrientationEventListener.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
              // Clears the same 0x400 bit that FLAG_FULLSCREEN sets.
              winAttr.flags &= 0xfffffbff;
              mActivity.getWindow().setAttributes(winAttr);
              mActivity.setRequestedOrientation(orientation);
              // Restores only when coming from a landscape request; clearing the maps afterwards
              // keeps a later exit from reapplying old values.
              if(requestedOrientation == 0 || requestedOrientation == OrientationEventListener.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                  makeVisible();
                  mSaveViewVisibility.clear();
                  mSaveLayoutParams.clear();
                  mSaveViewMargin.clear();
                  mSaveViewPadding.clear();
              }
              if(mToggleView != null) {
                  mToggleView.requestLayout();
              }
          }
	}
    /**
     * Picks the direction from the current request alone: anything but portrait or reverse
     * portrait switches to portrait (1) and restores, otherwise it goes landscape (0) and strips.
     */
    private void toggleDirectFull(){
      int requestedOrientation = mActivity.getRequestedOrientation();
      WindowManager.LayoutParams winAttr = mActivity.getWindow().getAttributes();
      ViewParent curParent = mToggleView.getParent();
      curParent = (ViewGroup) curParent;
      if(requestedOrientation != 1 && requestedOrientation != OrientationEventListener.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            winAttr.flags &= 0xfffffbff;
            mActivity.getWindow().setAttributes(winAttr);
            mActivity.setRequestedOrientation(1);
            makeVisible();
            mSaveViewVisibility.clear();
            mSaveLayoutParams.clear();
            mSaveViewMargin.clear();
            mSaveViewPadding.clear();
        } else {
            winAttr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            mActivity.getWindow().setAttributes(winAttr);
            mActivity.setRequestedOrientation(0);
            View currentView = mToggleView;
            mSaveViewVisibility.clear();
            mSaveLayoutParams.clear();
            mSaveViewMargin.clear();
            mSaveViewPadding.clear();
            if(curParent != null)
            {
                for(; curParent != null && (curParent instanceof ViewGroup); curParent = curParent.getParent())
                {
                    makeInvisible((ViewGroup)curParent, currentView);
                    currentView = (View)curParent;
                }

            }
        }
    }
    
    /**
     * The excluded child gets MATCH_PARENT (-1) width and height and zero margins and padding
     * after its old values are saved; every other child has its visibility recorded and, if
     * VISIBLE, is set to GONE.
     */
    private void makeInvisible(ViewGroup viewGroup, View exclude)
    {
        int count = viewGroup.getChildCount();
        for(int index = 0; index < count; index++)
        {
            View view = viewGroup.getChildAt(index);
            if(view == exclude)
            {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if(lp != null)
                {
                    // A copy, because lp is changed in place just below; the copy keeps only width
                    // and height, so margins go to their own map.
                    mSaveLayoutParams.put(view, new ViewGroup.LayoutParams(lp));
                    lp.width = -1;
                    lp.height = -1;
                    if(lp instanceof android.view.ViewGroup.MarginLayoutParams)
                    {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
                        Rect rect = new Rect(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                        mSaveViewMargin.put(view, rect);
                        mlp.setMargins(0, 0, 0, 0);
                    }
                }
                Rect rect = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                mSaveViewPadding.put(view, rect);
                view.setPadding(0, 0, 0, 0);
            } else
            {
                // Recorded even when already hidden, so makeVisible puts back exactly the old
                // value.
                mSaveViewVisibility.put(view, Integer.valueOf(view.getVisibility()));
                if(view.getVisibility() == View.VISIBLE)
                    view.setVisibility(View.GONE);
            }
        }

    }
    
    /**
     * Writes saved width and height into each view's current layout params object rather than
     * swapping the object, then restores visibility, margins and padding; it doesn't request
     * layout itself.
     */
    private void makeVisible()
    {
        Set<Entry<View, ViewGroup.LayoutParams>> set;
        if( (set = mSaveLayoutParams.entrySet()) != null){
           Iterator<Entry<View,ViewGroup.LayoutParams>> it = set.iterator();
           while(it.hasNext()){
               Entry<View,ViewGroup.LayoutParams> e = it.next();
               LayoutParams lp = e.getValue();
               View view = e.getKey();
               lp  = view.getLayoutParams();
               if(lp != null && e.getValue() != null)
               {
                   lp.height = (e.getValue()).height;
                   lp.width = (e.getValue()).width;
               }
           }
        }
        Set<Entry<View,Integer>> visiblis;
        if((visiblis = mSaveViewVisibility.entrySet()) != null){
            Iterator<Entry<View,Integer>> it = visiblis.iterator();
            while(it.hasNext()){
                Entry<View,Integer> e = it.next();
                View view = e.getKey();
                Integer visibility = e.getValue();
                if(visibility != null)
                {
                    view.setVisibility(visibility.intValue());
                }
            }
         }
        Set<Entry<View, Rect>> rects;
        if((rects = mSaveViewMargin.entrySet()) != null){
            Iterator<Entry<View,Rect>> it = rects.iterator();
            while(it.hasNext()){
                Entry<View,Rect> e = it.next();
                View view = e.getKey();
                Rect rect = e.getValue();
                LayoutParams clp = view.getLayoutParams();
                if(rect != null && (clp instanceof android.view.ViewGroup.MarginLayoutParams)){
                    ((ViewGroup.MarginLayoutParams)clp).setMargins(rect.left, rect.top, rect.right, rect.bottom);
                }
            }
        }
        
        if((rects = mSaveViewPadding.entrySet()) != null){
            Iterator<Entry<View,Rect>> it = rects.iterator();
            while(it.hasNext()){
                Entry<View,Rect> e = it.next();
                View view = e.getKey();
                Rect rect = e.getValue();
                if(rect != null)
                    view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }
    
    private void toggleWithFullHolder(int orientation){
    }
    /**
     * Exits when the request is not portrait or reverse portrait: the view goes back to its
     * original parent with its original params, decor children get their recorded visibility, and
     * the holder is removed.
     */
    private void toggleWithFullHolder(){
        int requestedOrientation = mActivity.getRequestedOrientation();
        WindowManager.LayoutParams winAttr = mActivity.getWindow().getAttributes();
        ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
        ViewGroup curParent = (ViewGroup)mToggleView.getParent();
        if(requestedOrientation != 1 && requestedOrientation != OrientationEventListener.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
            if(curParent != null)
                curParent.removeView(mToggleView);
            winAttr.flags &= 0xfffffbff;
            mActivity.getWindow().setAttributes(winAttr);
            mActivity.setRequestedOrientation(1);
            if(mOldParentView != null)
                mOldParentView.addView(mToggleView, mOldLayoutParams);
            // Restores only decor children with a recorded value; the holder itself has none,
            // since it was added after recording.
            for(int i = 0; i < decorView.getChildCount(); i++){
                View curChild = decorView.getChildAt(i);
                Integer visibility = mSaveViewVisibility.get(curChild);
                if(visibility != null)
                {
                    curChild.setVisibility(visibility.intValue());
                }
            }
           if(mFullscreenHolder != null){
                curParent = (ViewGroup)mFullscreenHolder.getParent();
                if(curParent != null){
                    curParent.removeView(mFullscreenHolder);
                    // The reference is dropped only when the holder had a parent, so a detached
                    // holder stays referenced.
                    mFullscreenHolder = null;
                }
            }
           return;
        }
        if(curParent != null)
            curParent.removeView(mToggleView);
        if(mFullscreenHolder != null){
            curParent = (ViewGroup)mFullscreenHolder.getParent();
            if(curParent != null){
                curParent.removeView(mFullscreenHolder);
                mFullscreenHolder = null;
            }
        }
        // A fresh holder each time; any earlier one was detached just above.
        mFullscreenHolder = new FullscreenHolder(mActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        mFullscreenHolder.addView(mToggleView, lp);
        // Records and hides (0 VISIBLE to 8 GONE) the decor's children before the holder is added,
        // so the holder itself is never hidden.
        for(int i = 0; i < decorView.getChildCount(); i++){
            View curChild = decorView.getChildAt(i);
            mSaveViewVisibility.put(curChild, Integer.valueOf(curChild.getVisibility()));
            if(curChild.getVisibility() == 0)
                curChild.setVisibility(8);
        }
        decorView.addView(mFullscreenHolder, lp);
        // 0x400 is FLAG_FULLSCREEN; then landscape (0) is requested.
        winAttr.flags |= 0x400;
        mActivity.getWindow().setAttributes(winAttr);
        mActivity.setRequestedOrientation(0);
    }
    
    /**
     * Black full-window container; returning true from onTouchEvent consumes touches that its
     * children leave unhandled, so they don't reach views behind it.
     */
    static class FullscreenHolder extends FrameLayout{
        public FullscreenHolder(Context context){
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt){
            return true;
        }
    }
}
