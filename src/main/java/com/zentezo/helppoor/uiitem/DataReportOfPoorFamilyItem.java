/*
 * A report row that compares a household's targets with its actual values. getView inflates
 * data_report_poor_family_item, and updateView fills it from one ResidenceOverviewBean. Income and
 * education each show target and real text and a wave progress computed by caculateProgress.
 * Social protection is treated as a ratio against a target of 1. The house value picks a danger
 * label and background, and a total score is shown.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.view.WaveProgressView;
import com.zentezo.helppoor.entity.ResidenceOverviewBean;
import com.zentezo.helppoor.utils.CalculateUtil;

import elmero.uiframe.item.AbstractListItemData;

// 模块二 ：（数据报告） 现驻留家户综合统计 +贫困 模块
public class DataReportOfPoorFamilyItem extends AbstractListItemData {

	private Activity mActivity;
	/**
	 * Single data source for every label and gauge in the row.
	 */
	private ResidenceOverviewBean mResidleOverviewBean;

	public DataReportOfPoorFamilyItem(Activity activity,
			ResidenceOverviewBean residenceOverviewBean) {
		super();
		mActivity = activity;
		mResidleOverviewBean = residenceOverviewBean;
	}

	@Override
	public View getView(int index, ViewGroup viewGroup) {
		View v = LayoutInflater.from(mActivity).inflate(
				R.layout.data_report_poor_family_item, viewGroup, false);
		updateView(v, index, viewGroup);
		return v;
	}

	@Override
	public void updateView(View v, int position, ViewGroup parent) {
		TextView averageIncomeTargetValue = (TextView) v
				.findViewById(R.id.average_income_target_value1);
		TextView averageIncomeRealValue = (TextView) v
				.findViewById(R.id.average_income_real_value1);
		TextView freeEduTargetValue = (TextView) v
				.findViewById(R.id.free_edu_target_value);
		TextView freeEduRealValue = (TextView) v
				.findViewById(R.id.free_edu_real_value);
		TextView socialProtectTargetValue = (TextView) v
				.findViewById(R.id.social_protect_target_value);
		TextView socialProtectRealValue = (TextView) v
				.findViewById(R.id.social_protect_real_value);
		TextView totalScore = (TextView) v
				.findViewById(R.id.total_score_value);

		WaveProgressView averageIncomeWaveProgressTv = (WaveProgressView) v
				.findViewById(R.id.average_income_waveProgress);
		// Progress is real income relative to the income target, scaled to a percentage.
		averageIncomeWaveProgressTv.setProgress(caculateProgress(
				mResidleOverviewBean.getFamDpiTarget(),
				mResidleOverviewBean.getFamDpi()));

		WaveProgressView freeEduWaveProgressTv = (WaveProgressView) v
				.findViewById(R.id.free_edu_pieChart);
		freeEduWaveProgressTv.setProgress(caculateProgress(
				mResidleOverviewBean.getEducationTarget(),
				mResidleOverviewBean.getEducation()));

		WaveProgressView socialWaveProgressTv = (WaveProgressView) v
				.findViewById(R.id.social_protect_pieChart);
		// Target 1 means the social value is used directly as the ratio, so a value of 1 fills the
		// gauge to 100.
		socialWaveProgressTv
				.setProgress(caculateProgress(1, mResidleOverviewBean.getSocial()));

		TextView houseDanerLevelTv = (TextView) v
				.findViewById(R.id.houseDanger_Level_pieChart);
		TextView houseDanger_Level_real_value = (TextView) v
				.findViewById(R.id.houseDanger_Level_real_value);
		// 0 gives the red danger label and 1 the oval "not dangerous" label; any other value
		// leaves both views as the layout defines them.
		if (mResidleOverviewBean.getHouse() == 0) {
			houseDanger_Level_real_value.setText("危房X级");
			houseDanerLevelTv.setText("危房X级");
			houseDanerLevelTv.setBackgroundResource(R.drawable.pie_red);
		} else if (mResidleOverviewBean.getHouse() == 1) {
			houseDanger_Level_real_value.setText("非危房");
			houseDanerLevelTv.setText("非危房");
			houseDanerLevelTv.setBackgroundResource(R.drawable.oval);
		}

		averageIncomeTargetValue.setText(CalculateUtil
				.changeTotenthousand(mResidleOverviewBean.getFamDpiTarget()));
		averageIncomeRealValue.setText(CalculateUtil
				.changeTotenthousand(mResidleOverviewBean.getFamDpi()));
		freeEduTargetValue.setText(String.valueOf(mResidleOverviewBean
				.getEducationTarget()));
		freeEduRealValue.setText(String.valueOf(mResidleOverviewBean
				.getEducation()));
		// A nonzero scaled value gets a percent sign; zero is shown as the bare number.
		if (mResidleOverviewBean
				.getSocial() * 100 != 0) {
			socialProtectRealValue.setText(String
					.valueOf(mResidleOverviewBean
							.getSocial() * 100)
					+ "%");
		} else {
			socialProtectRealValue.setText(String.valueOf(mResidleOverviewBean
					.getSocial() * 100));
		}

		totalScore.setText(String.valueOf(mResidleOverviewBean.getTotalScore()));

	}

	/**
	 * Divides real by target, passes the ratio to CalculateUtil.round with 1, casts to float and
	 * multiplies by 100, so real equal to target gives 100. A target of 0 does not throw, because
	 * double division yields infinity or NaN.
	 */
	private float caculateProgress(double target, double real) {
		float value = (float) CalculateUtil.round((real / target), 1) * 100;
		return value;
	}

}
