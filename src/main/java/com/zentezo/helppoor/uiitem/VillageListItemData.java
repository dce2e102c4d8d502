/*
 * Shows a village name in a list row and, when the row is tapped, opens the poor list screen
 * titled with that name. getView inflates the layout and calls updateView, which sets the click
 * listener and the name. onClick reads the same entity to build the launch intent.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.VillageListItemEntity;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

public class VillageListItemData extends AbstractListItemData implements
        View.OnClickListener {
    private Activity mActivity;
    private VillageListItemEntity.VillageItems mEntity;
    /**
     * Reassigned on every updateView, so it refers to the TextView of the most recently bound
     * view.
     */
    private TextView villageName;

    public VillageListItemData(Activity activity, VillageListItemEntity.VillageItems mEntity) {
        this.mActivity = activity;
        this.mEntity = mEntity;
        initView();
    }

    @Override
    public View getView(int position, ViewGroup parent) {
        View v = LayoutInflater.from(mActivity).inflate(
                R.layout.view_village_list_item, parent, false);
        updateView(v, position, parent);

        return v;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {
        View layout = view.findViewById(R.id.village_list_item_layout);
        layout.setOnClickListener(this);
        // 村名
        villageName = (TextView) view.findViewById(R.id.tv_villagename);
        // A null entity leaves the name text as the layout defines it.
        if (mEntity != null) {
            villageName.setText(mEntity.getVillageName());
        }
    }

    private void initView() {

    }

    @Override
    public void onClick(View v) {
        LaunchUtil launch = new LaunchUtil(mActivity);
        Intent intent = null;
        switch (v.getId()) {
        case R.id.village_list_item_layout:
            // With no entity there is no title to launch with, so the tap does nothing.
            if (mEntity == null) {
                break;
            }
            intent = launch.getLaunchIntent(mEntity.getVillageName(),
                    "helpPoor://poor_list", null, false);
            mActivity.startActivity(intent);
            break;
        }
    }

}
