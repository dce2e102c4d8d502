/*
 * Supplies a fixed tag row for the village basic-info list: getView only inflates the layout and
 * updateView binds nothing, so the row shows just what the layout holds.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class VillageTagItemData extends AbstractListItemData {
    private Activity mActivity;

    public VillageTagItemData(Activity a) {
        this.mActivity = a;
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mActivity).inflate(
                R.layout.view_village_baisic_info_tag, parent, false);

        return v;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {

    }

}
