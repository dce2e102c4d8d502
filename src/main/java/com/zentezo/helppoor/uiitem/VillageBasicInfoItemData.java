/*
 * Shows one row of village basic information: the title is taken from the string array resource at
 * the index fixed by the constructor, and the content is the single value string passed in.
 * getView inflates the layout and passes it to updateView, which reads the array on every bind and
 * fills both text views.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class VillageBasicInfoItemData extends AbstractListItemData {
    private Activity mActivity;
    /**
     * Index into the title array, set once by the constructor and independent of the adapter's
     * position argument; it must lie within the array's bounds, or setTtitleData throws
     * ArrayIndexOutOfBoundsException.
     */
    private int mPosition;
    private TextView tvTitle;
    private TextView tvContent;
    private String[] arrTitle;
    private String mData;

    public VillageBasicInfoItemData(Activity activity, String valueDatas, int positon) {
        mActivity = activity;
        mData = valueDatas;
        mPosition = positon;
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.view_village_basic_info_item,
                parent, false);
        updateView(view, position, parent);
        return view;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {
        arrTitle = mActivity.getResources().getStringArray(R.array.village_basic_info_item);
        tvTitle = (TextView) view.findViewById(R.id.tv_village_basic_info_title);
        tvContent = (TextView) view.findViewById(R.id.tv_village_basic_info_content);
        setTtitleData(arrTitle);
        setContentData(mData);
    }

    private void setContentData(String valueDatas) {
        // A null value is shown as an empty string, so the content view is cleared rather than
        // keeping the layout's text.
        if (valueDatas != null) {
            tvContent.setText(valueDatas);
        }else{
            tvContent.setText("");
        }
    }

    private void setTtitleData(String[] titleArr) {
        String title = titleArr[mPosition];
        tvTitle.setText(title);
    }

}
