/*
 * List row for one help project that shows its name and type. Tapping the project_layout area
 * opens the help_policy_project_detail route, carrying the residence id, the whole entity and the
 * house-type flag as extras.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.HelpProjectItemEntity;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

/**
 * 帮扶项目列表
 * <p/>
 */
public class HelpPolicyProjectItemData extends AbstractListItemData implements View.OnClickListener {


    private Activity mActivity;
    /**
     * Kept as the click target registered in updateView.
     */
    private View mItemLayout;
    private String mId;
    private HelpProjectItemEntity mEntity;
    /**
     * Not used for display here; it is only forwarded to the detail screen.
     */
    private boolean isHouseType;

    public HelpPolicyProjectItemData(Activity mActivity, String id, HelpProjectItemEntity entity, boolean isHouseType) {
        this.mActivity = mActivity;
        this.mId = id;
        this.mEntity = entity;
        this.isHouseType = isHouseType;
    }

    @Override
    public View getView(int position, ViewGroup parent) {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_help_policy_project,
                parent, false);

        updateView(view, position, parent);
        return view;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {

        TextView tvProjectName = (TextView) view.findViewById(R.id.tv_project_name);
        TextView tvProjectType = (TextView) view.findViewById(R.id.tv_project_type);
        mItemLayout = view.findViewById(R.id.project_layout);
        mItemLayout.setOnClickListener(this);

        // Empty values leave the layout's default text.
        if (!TextUtils.isEmpty(mEntity.getProjectName())) {
            tvProjectName.setText(mEntity.getProjectName());
        }

        if (!TextUtils.isEmpty(mEntity.getProjectTypeName())) {
            tvProjectType.setText(mEntity.getProjectTypeName());
        }
    }

    @Override
    public void onClick(View v) {
        // Only project_layout gets this listener, so the case below is the one that fires.
        switch (v.getId()) {

            case R.id.project_layout:
                LaunchUtil launch = new LaunchUtil(mActivity);
                // No Bundle is passed to LaunchUtil; the three extras are put on the returned
                // intent instead.
                Intent i = launch.getLaunchIntent("", "helpPoor://help_policy_project_detail", null, false);
                i.putExtra("key_intent_residence_id", mId);
                // Putting the entity as an extra compiles only because HelpProjectItemEntity is
                // Serializable or Parcelable.
                i.putExtra("key_intent_help_project_item", mEntity);
                i.putExtra("key_intent_help_project_is_residence_type", isHouseType);
                mActivity.startActivity(i);
                break;
        }

    }

}
