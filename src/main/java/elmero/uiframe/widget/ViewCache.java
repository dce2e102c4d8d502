package elmero.uiframe.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Caches child views by id.
 *
 */
public final class ViewCache {
    /**
     * Keyed by view id; entries may hold null.
     */
    private final SparseArray<View> mViews;

    public ViewCache() {
        mViews = new SparseArray<View>();
    }

    public ViewCache(int size) {
        mViews = new SparseArray<View>(size);
    }

    /**
     * Create ViewCache from parent view and its child ids. Views that are not found are stored
     * as null.
     * 
     * @param parent View
     * @param ids view ids
     * @return cache
     */
    public static ViewCache create(View parent, int... ids) {
        // Duplicate ids leave one entry.
        ViewCache vc = new ViewCache(ids.length);
        for (int i = 0; i < ids.length; i++) {
            final int id = ids[i];
            // findViewById returns null for ids outside parent's tree, and get then returns null
            // just as for an id never stored.
            vc.put(id, parent.findViewById(id));
        }
        return vc;
    }

    public void put(int id, View val) {
        mViews.put(id, val);
    }

    /**
     * Retrieve view of given id, auto unchecked cast. Returns null if id does not exist.
     * 
     * @param id view id
     * @return specified view type
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T get(int id) {
        // The cast is unchecked here, so a wrong T throws ClassCastException where the caller uses
        // the result.
        return (T) mViews.get(id);
    }

    /**
     * Retrieve TextView of given id. Returns null if id does not exist.
     * 
     * @param id view id
     * @return TextView
     */
    public TextView getTextView(int id) {
        // This and the other typed getters throw ClassCastException if the stored view is of
        // another type.
        return (TextView) mViews.get(id);
    }

    /**
     * Retrieve ImageView of given id. Returns null if id does not exist.
     * 
     * @param id view id
     * @return ImageView
     */
    public ImageView getImageView(int id) {
        return (ImageView) mViews.get(id);
    }

    /**
     * Retrieve Button of given id. Returns null if id does not exist.
     * 
     * @param id view id
     * @return Button
     */
    public Button getButton(int id) {
        return (Button) mViews.get(id);
    }

    /**
     * Retrieve EditText of given id. Returns null if id does not exist.
     * 
     * @param id view id
     * @return EditText
     */
    public EditText getEditText(int id) {
        return (EditText) mViews.get(id);
    }

    /**
     * Retrieve CheckBox of given id. Returns null if id does not exist.
     * 
     * @param id view id
     * @return CheckBox
     */
    public CheckBox getCheckBox(int id) {
        return (CheckBox) mViews.get(id);
    }

    /**
     * Retrieve RadioButton of given id. Returns null if id does not exist.
     * 
     * @param id view id
     * @return RadioButton
     */
    public RadioButton getRadioButton(int id) {
        return (RadioButton) mViews.get(id);
    }

    /**
     * Retrieve ViewStub of given id. Returns null if id does not exist.
     * 
     * @param id view id
     * @return ViewStub
     */
    public ViewStub getViewStub(int id) {
        return (ViewStub) mViews.get(id);
    }

    /**
     * Remove one entry.
     * 
     * @param id view id
     */
    public void remove(int id) {
        mViews.remove(id);
    }

    /**
     * clear all.
     */
    public void clear() {
        mViews.clear();
    }

    /**
     * Retrieve ViewCache from view.
     * 
     * @param view view param
     * @return ViewCache
     */
    public static ViewCache getFromViewTag(View view) {
        // Expects the tag to be a ViewCache or null; any other tag object throws
        // ClassCastException.
        return view != null ? (ViewCache) view.getTag() : null;
    }

    /**
     * Retrieve View from view tag.
     * 
     * @param rootView root view
     * @param id target id
     * @return View from view tag
     */
    public static <T extends View> T getFromRootViewTag(View rootView, int id) {
        // Null when rootView is null or carries no cache.
        ViewCache vc = getFromViewTag(rootView);
        return vc == null ? null : vc.<T> get(id);
    }

}
