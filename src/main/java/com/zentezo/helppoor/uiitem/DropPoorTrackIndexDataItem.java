/*
 * A row in the poverty-exit indicator list, built from one TrajectoryEntiry. It shows a two-digit
 * index, the indicator name, the real and goal values and the weight. A pass/fail marker is chosen
 * by one of two constructor modes: the first sets pass, and the second leaves pass at -1 and sets
 * isStandard. In updateView, pass 0 or 1 overrides the result and target text with fixed labels;
 * otherwise isStandard picks only the colours and keeps the data text.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.TrajectoryEntiry;
import com.zentezo.helppoor.utils.StringUtils;

import elmero.uiframe.item.AbstractListItemData;

/**
 * 脱贫指标 item
 * 
 */

public class DropPoorTrackIndexDataItem extends AbstractListItemData {

	private Activity mActivity;
	private TrajectoryEntiry entiry;
	private int position;
	/**
	 * -1 means "not given"; only 0 and 1 take effect in updateView.
	 */
	private int pass = -1;
	/**
	 * Consulted only when pass is neither 0 nor 1; the first constructor leaves it false.
	 */
	private boolean isStandard;

	/**
	 * 创建一个新的实例 DropPoorTrackIndexDataItem.
	 * 
	 */
	public DropPoorTrackIndexDataItem(Activity activity,
			TrajectoryEntiry trajectory, int i,int pass) {
		super();
		mActivity = activity;
		entiry = trajectory;
		position = i;
		this.pass = pass;
	}
	public DropPoorTrackIndexDataItem(Activity activity,
			TrajectoryEntiry trajectory, int i,boolean isStandard) {
		super();
		mActivity = activity;
		entiry = trajectory;
		position = i;
		this.isStandard=isStandard;
	}

	@Override
	public View getView(int index, ViewGroup viewGroup) {
		View v = LayoutInflater.from(mActivity).inflate(
				R.layout.tab_droppoortrack_item, viewGroup, false);
		updateView(v, index, viewGroup);
		return v;
	}

	@Override
	public void updateView(View v, int position, ViewGroup parent) {
		// A null entity leaves the inflated layout unfilled.
		if (entiry != null) {
			TextView textTv = (TextView) v
					.findViewById(R.id.track_project_number_tv);
			// The position comes from the updateView parameter, not the field. It is zero-padded
			// below 10, so 3 shows as "03" and 12 as "12".
			if (position < 10) {
				textTv.setText("0" + position);
			} else {
				textTv.setText("" + position);
			}

			TextView textTvName = (TextView) v
					.findViewById(R.id.track_project_name_tv);
			textTvName.setText(entiry.getName());

			TextView textTvResult = (TextView) v
					.findViewById(R.id.track_project_result);
			// Only this indicator name gets decimalFormat2 formatting and the 元 suffix; every
			// other real value is shown as given.
			if(TextUtils.equals(entiry.getName(), "家庭人均可支配收入")){
				String realStr = StringUtils.decimalFormat2(entiry.getReal());
				textTvResult.setText(realStr+"元");
			}else{
				textTvResult.setText(entiry.getReal());
			}

			TextView textTvTarget = (TextView) v
					.findViewById(R.id.track_project_target_value);
			textTvTarget.setText(entiry.getGoal());

			TextView textTvWeight = (TextView) v
					.findViewById(R.id.track_project_rateWeight_tv);
			textTvWeight.setText("权重  " + entiry.getWeight());

			TextView isFinishTv = (TextView) v
					.findViewById(R.id.track_project_isFinish_tv);
			int weight = 0;
			if (!TextUtils.isEmpty(entiry.getWeight()) && TextUtils.isDigitsOnly(entiry.getWeight())) {
				weight = Integer.valueOf(entiry.getWeight());
			}

			// Both pass branches replace the result text set above, including the formatted
			// income, and replace the goal with 达标.
			if (pass == 0) {
				isFinishTv.setBackgroundResource(R.drawable.tab_droppoor_track_belowgrade);
				textTvResult.setTextColor(mActivity.getResources().getColor(R.color.droppoor_track_result_value));
				textTvTarget.setText("达标");
				textTvResult.setText("未达标");
			} else if (pass == 1) {
				isFinishTv.setBackgroundResource(R.drawable.tab_droppoor_track_abovegrade);
				textTvResult.setTextColor(mActivity.getResources().getColor(R.color.droppoor_track_result_value_pass));
				textTvTarget.setText("达标");
				textTvResult.setText("达标");
			}else if (isStandard){
				isFinishTv.setBackgroundResource(R.drawable.tab_droppoor_track_abovegrade);
				textTvResult.setTextColor(mActivity.getResources().getColor(R.color.droppoor_track_result_value_pass));
			}else {
				isFinishTv.setBackgroundResource(R.drawable.tab_droppoor_track_belowgrade);
				textTvResult.setTextColor(mActivity.getResources().getColor(R.color.droppoor_track_result_value));
			}

		}

	}
}
