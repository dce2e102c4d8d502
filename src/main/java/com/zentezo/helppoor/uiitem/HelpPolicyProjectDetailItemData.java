/*
 * Detail block for one help project. updateView fills type, schedule, three money amounts, start
 * time, status and planning flag from the entity. It hides the start-time and schedule rows when
 * their values are empty. isHouseType swaps the text of one label.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.HelpProjectItemEntity;
import com.zentezo.helppoor.utils.CalculateUtil;

import elmero.uiframe.item.AbstractListItemData;

/**
 * 帮扶项目详情
 */
public class HelpPolicyProjectDetailItemData extends AbstractListItemData {


    private Activity mActivity;
    private HelpProjectItemEntity mEntity;
    private boolean isHouseType;

    public HelpPolicyProjectDetailItemData(Activity mActivity, HelpProjectItemEntity entity, boolean isHouseType) {
        this.mActivity = mActivity;
        this.mEntity = entity;
        this.isHouseType = isHouseType;
    }

    @Override
    public View getView(int position, ViewGroup parent) {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_help_policy_project_detail,
                parent, false);

        updateView(view, position, parent);
        return view;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {

        TextView tvProjectType = (TextView) view.findViewById(R.id.tv_type);
        TextView tvScale = (TextView) view.findViewById(R.id.tv_scale);
        TextView tvExpectSum = (TextView) view.findViewById(R.id.tv_expect_sum);
        TextView tvRealSum = (TextView) view.findViewById(R.id.tv_real_sum);
        TextView tvStartTime =  (TextView) view.findViewById(R.id.tv_start_time);
        RelativeLayout tvStartTimeRly = (RelativeLayout) view.findViewById(R.id.tv_start_time_rl);
        TextView realBenefitTv = (TextView) view.findViewById(R.id.tv_real_benefit);
        TextView benefitTv = (TextView) view.findViewById(R.id.tv_status);
        TextView planTv = (TextView) view.findViewById(R.id.tv_plan);
        // Each string is set only when non-empty, so a null or "" value leaves the layout's
        // default text showing.
        if (!TextUtils.isEmpty(mEntity.getProjectTypeName())) {
            tvProjectType.setText(mEntity.getProjectTypeName());
        }

        if (!TextUtils.isEmpty(mEntity.getSchedulePercent())) {
            tvScale.setText(mEntity.getSchedulePercent());
        }
        // One try covers all three amounts, so a value that fails Double.parseDouble stops the
        // rest: a non-numeric expectInvested such as "abc" leaves applyInvested and benefit unset
        // as well.
        try {
            if (!TextUtils.isEmpty(mEntity.getExpectInvested())) {
                // Each amount is parsed as a double and formatted by
                // CalculateUtil.changeTotenthousand before display.
                tvExpectSum.setText(CalculateUtil.changeTotenthousand(Double
                        .parseDouble(mEntity.getExpectInvested())));
            }
            if (!TextUtils.isEmpty(mEntity.getApplyInvested())) {
                tvRealSum.setText(CalculateUtil.changeTotenthousand(Double
                        .parseDouble(mEntity.getApplyInvested())));
            }
            if (!TextUtils.isEmpty(mEntity.getBenefit())){
                realBenefitTv.setText(CalculateUtil.changeTotenthousand(Double
                        .parseDouble(mEntity.getBenefit())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Three cases: an empty value hides the whole start-time row; a value containing "-" is
        // shown; a non-empty value without "-" keeps the row visible with its default text.
        if (!TextUtils.isEmpty(mEntity.getExpBeginAt())) {
            if (mEntity.getExpBeginAt().contains("-"))
                tvStartTime.setText(mEntity.getExpBeginAt());
        } else {
            tvStartTimeRly.setVisibility(View.GONE);
        }

        // An empty schedule hides the whole scal_layout block, not just the text set above.
        if (TextUtils.isEmpty(mEntity.getSchedulePercent())) {
            view.findViewById(R.id.scal_layout)
                    .setVisibility(View.GONE);
        }

        // House-type projects relabel tv_pre_input_text; other projects keep the layout text.
        if (isHouseType) {
            ((TextView) view.findViewById(R.id.tv_pre_input_text)).setText("扶持资金");
        }
        // 项目状态
        if (mEntity.getStatus() == 0){
            // Status codes 0 to 3 map to four labels; any other value leaves tv_status with its
            // layout text.
            benefitTv.setText("未确定");
        }else if (mEntity.getStatus() == 1){
            benefitTv.setText("进行中");
        }else if (mEntity.getStatus() == 2){
            benefitTv.setText("终止");
        }else if (mEntity.getStatus() == 3){
            benefitTv.setText("完成");
        }
        // 是否列入计划 1是 0 否
        if (mEntity.getIsPlanning() == 0){
            // Only 0 and 1 are mapped, so any other isPlanning value leaves tv_plan unchanged.
            planTv.setText("计划外");
        }else if (mEntity.getIsPlanning() == 1){
            planTv.setText("计划内");
        }
    }

}
