/*
 * Inflates one village collection row, looks up its type, time, backup container, text input and
 * grid views into fields, and shows or hides the backup container according to a flag set by the
 * constructor. getView runs init before updateView, so the fields are set by the time the row is
 * bound. updateView makes no changes to the views, so the row shows the inflated layout content
 * apart from the backup container's visibility.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import elmero.uiframe.item.AbstractListItemData;

/**
 * 村级收集 item
 * 
 */
public class VillageCollectItem extends AbstractListItemData {

    private Activity mActivity;
    private ViewDrawableLoader mImgLoader;
    private TextView type;
    private TextView time;
    private LinearLayout ll;
    private EditText et;
    private GridView gridview;
    /**
     * Defaults to false, so the two-argument constructor produces rows with the backup container
     * hidden.
     */
    boolean isdisplaybackups=false;
    private Button next;
    public VillageCollectItem(Activity activity, ViewDrawableLoader mImgLoader){
        mActivity = activity;
        this.mImgLoader = mImgLoader;
    }
    public VillageCollectItem(Activity activity, ViewDrawableLoader mImgLoader,boolean isdisplaybackups){
        mActivity = activity;
        this.mImgLoader = mImgLoader;
        this.isdisplaybackups = isdisplaybackups;
    }
    
    @Override
    public View getView(int position, ViewGroup parent) {
        View mView = mActivity.getLayoutInflater().inflate(
                R.layout.villagecollectitem, parent, false);
        // init runs only here, on a freshly inflated view, so it sets the fields and the container
        // visibility once per inflation.
        init(mView);
        updateView(mView, position, parent);
        return mView;
    }

    private void init(View mView) {
        type = (TextView) mView.findViewById(R.id.type);
        time= (TextView) mView.findViewById(R.id.time);
        ll= (LinearLayout) mView.findViewById(R.id.ll);
        et= (EditText) mView.findViewById(R.id.et);
        // GONE rather than INVISIBLE, so a hidden backup container takes no space in the row.
        if (isdisplaybackups) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.GONE);
        }
        gridview= (GridView) mView.findViewById(R.id.gridview);
    }



    /**
     * Intentionally performs no per-position binding; nothing in the row changes with position.
     */
    @Override
    public void updateView(View view, int position, ViewGroup parent) {
    }

}
